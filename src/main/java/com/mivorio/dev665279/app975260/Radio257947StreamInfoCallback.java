/*
 * Passes the outcome of a stream info lookup for one item to Radio257947.showTrackInfo. Both
 * outcomes end there with the same item: success passes the received info through, and an error
 * passes StreamInfo.empty() instead.
 */
package com.mivorio.dev665279.app975260;

final class Radio257947StreamInfoCallback implements TrackInfoCallback {
	final Radio257947 radio;
	final AudioItem item;

	Radio257947StreamInfoCallback(final Radio257947 outer, final AudioItem item) {
		this.radio = outer;
		this.item = item;
	}

	@Override
	public final void onError(final String error) {
		// A failed lookup records the item's address in lastBadHtml, so it is not queried again,
		// and shows the item without stream info.
		radio.lastBadHtml = item.uri;
		radio.showTrackInfo(item, StreamInfo.empty());
	}

	@Override
	public final void onInfoReady(final StreamInfo info) {
		radio.showTrackInfo(item, info);
	}
}
