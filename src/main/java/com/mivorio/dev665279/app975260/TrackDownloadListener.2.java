/*
 * Passes the stream info fetched for one audio item to the radio's showTrackInfo; errors of any
 * other type are ignored.
 */
package com.mivorio.dev665279.app975260;

final class TrackDownloadListener implements StreamInfoTask.DownloadListener {

	final Radio257911 radio;
	final AudioItem item;

	TrackDownloadListener(Radio257911 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int errorType) {
		// only these two error types mark the URL as bad
		if ((errorType == -3)
		|| (errorType == -1)) {
			radio.lastBadUrl = url;
		}
	}

}
