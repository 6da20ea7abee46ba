/*
 * Receives the outcome of a stream-info download for one AudioItem on behalf of the Radio257922
 * activity. Stream info goes straight to showTrackInfo with that item. Status reports never show
 * anything to the user; at most they update lastBadUrl.
 */
package com.mivorio.dev665279.app975260;

final class Radio257922StreamInfoDownloadListener implements StreamInfoFetcher.DownloadListener {
	final Radio257922			activity;
	final AudioItem				item;
	Radio257922StreamInfoDownloadListener(final Radio257922 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		activity.showTrackInfo(item, streamInfo);
	}
	@Override
	public final void onStatus(String url, int resultCode) {
		// Only result codes -3 and -1 mark the URL as bad; all other codes are ignored.
		switch (resultCode) {
			case -3:
			case -1:
				activity.lastBadUrl = url;
				break;
			default:
				break;
		}
	}
}
