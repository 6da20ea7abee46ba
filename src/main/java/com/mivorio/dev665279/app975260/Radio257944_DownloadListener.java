package com.mivorio.dev665279.app975260;

final class Radio257944_DownloadListener implements StreamInfoTask.DownloadListener {
	final Radio257944 radio;
	final AudioItem item;

	Radio257944_DownloadListener(Radio257944 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	/**
	 * Only reasons -3 and -1 keep the HTML in radio.lastBadHtml; other reasons are ignored.
	 */
	@Override
	public final void onError(String html, int reason) {
		switch (reason) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;

		default:
			break;
		}
	}
}
