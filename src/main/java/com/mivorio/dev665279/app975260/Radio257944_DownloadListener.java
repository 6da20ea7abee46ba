package com.mivorio.dev665279.app975260;

final class Radio257944_DownloadListener implements TrackInfoCallback {
	final Radio257944 radio;
	final AudioItem item;

	Radio257944_DownloadListener(Radio257944 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoReady(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	/**
	 * A failed lookup keeps the item's address in radio.lastBadHtml, so it is not queried again,
	 * and shows the item without stream info.
	 */
	@Override
	public final void onError(String error) {
		radio.lastBadHtml = item.uri;
		radio.showTrackInfo(item, StreamInfo.empty());
	}
}
