/*
 * Receives the result of a stream info lookup for one item and passes it to radio.showTrackInfo.
 * On success that is the fetched StreamInfo; on failure it is StreamInfo.empty(), and the error
 * description is ignored.
 */
package com.mivorio.dev665279.app975260;

/**
 * Download callbacks for one item's stream info.
 */
final class Radio257951StreamInfoCallback implements TrackInfoCallback {
	final Radio257951 radio;
	
	final AudioItem item;

	// +++++++++++++++++++++++++++++++ constructors ++++++++++++++++++++++++++++++

	Radio257951StreamInfoCallback(Radio257951 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoReady(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String description) {
		// A failed lookup keeps the item's address in lastBadHtml, so it is not queried again,
		// and shows the item without stream info.
		radio.lastBadHtml = item.uri;
		radio.showTrackInfo(item, StreamInfo.empty());
	}

}
