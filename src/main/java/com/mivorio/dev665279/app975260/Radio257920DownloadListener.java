/*
 * Passes a stream-info download for one item back to Radio257920: stream info goes to
 * showTrackInfo, and for errors -1 and -3 the returned data is kept in lastBadHtml.
 */
package com.mivorio.dev665279.app975260;

final class Radio257920DownloadListener implements StreamInfoDownloader.DownloadListener {
	final Radio257920 outer;
    final AudioItem item;
	
	Radio257920DownloadListener(Radio257920 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		Radio257920.showTrackInfo(outer, item, streamInfo);
	}

	@Override
	public final void onDownloadError(String data, int errorCode) {
		// Any other error code is ignored.
		switch (errorCode) {
		case -1:
		case -3:
			outer.lastBadHtml = data;
			break;
		}
	}
}
