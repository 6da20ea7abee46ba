/*
 * Routes a stream info lookup for one item back to Radio257893's showTrackInfo. Success passes the
 * lookup's StreamInfo and failure passes StreamInfo.empty(), so showTrackInfo runs with the
 * captured item on both paths.
 */
package com.mivorio.dev665279.app975260;

final class Radio257893StreamInfoCallback implements TrackInfoCallback {
	final Radio257893 outer;
	final AudioItem item;
	
	Radio257893StreamInfoCallback(Radio257893 radio, AudioItem item)
	{
		this.outer = radio;
		this.item = item;
	}
	
	/**
	 * The info is shown for the item captured when this listener was made.
	 */
	@Override
	public final void onInfoReady(StreamInfo info)
	{
		// Show the info.
		outer.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String message)
	{
		// A failed lookup keeps the item's uri as lastBadHtml, so the next request for it skips
		// the network, and shows the item without stream info.
		outer.lastBadHtml = item.uri;
		outer.showTrackInfo(item, StreamInfo.empty());
	}
}
