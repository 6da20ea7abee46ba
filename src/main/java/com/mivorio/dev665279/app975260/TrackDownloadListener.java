/*
 * Passes a stream-info download result for one item to its owner: loaded info goes to
 * showTrackInfo. For error status -3 or -1 the response HTML is stored in lastBadHtml, and any
 * other status is ignored.
 */
package com.mivorio.dev665279.app975260;

final class TrackDownloadListener implements StreamInfoTask.DownloadListener {
	final AudioItem item;
	final Radio257896 owner;

	TrackDownloadListener(final Radio257896 radio, final AudioItem item) {
		owner = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfoLoaded(final StreamInfo streamInfo) {
		owner
			.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onDownloadError(final String html, final int status) {
		// Keep the response of a failed request
		if (status == -3 ||
			status == -1) {
			owner.lastBadHtml = html;
		}
	}
}
