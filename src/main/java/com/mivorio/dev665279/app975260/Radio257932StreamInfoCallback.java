/*
 * Callback bound to one item that hands the lookup result to radio.showTrackInfo. On error it
 * records the item's uri in radio.lastBadHtml and passes StreamInfo.empty() instead, so
 * showTrackInfo is reached on both success and failure.
 */
package com.mivorio.dev665279.app975260;

/**
 * Receives the stream-info result for one item.
 */
final class Radio257932StreamInfoCallback implements TrackInfoCallback
{

	final Radio257932 radio;
	final AudioItem item;

	Radio257932StreamInfoCallback(Radio257932 radio,
					  AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoReady(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String s) {
		// A failed lookup keeps the item's uri in lastBadHtml, so the next request for it skips
		// the network, and shows the item without stream info.
		radio.lastBadHtml = item.uri;
		radio.showTrackInfo(item, StreamInfo.empty());
	}

}
