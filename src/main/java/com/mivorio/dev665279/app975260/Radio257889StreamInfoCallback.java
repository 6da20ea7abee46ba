/*
 * Callback for a stream info lookup on one item of Radio257889. Both outcomes end in the
 * activity's showTrackInfo with the captured item: success passes the lookup's StreamInfo and
 * failure passes StreamInfo.empty(), so the activity has one entry point whether or not the lookup
 * answered.
 */
package com.mivorio.dev665279.app975260;

final class Radio257889StreamInfoCallback implements TrackInfoCallback
{
	final Radio257889 radio;
	final AudioItem item;
	
	Radio257889StreamInfoCallback(Radio257889 r, AudioItem i)
	{
		radio = r;
		item = i;
	}

	@Override
	public void onInfoReady(StreamInfo info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public void onError(String data)
	{
		// A failed lookup keeps the item's uri in lastBadHtml, so the next request for it skips
		// the network, and shows the item without stream info.
		radio.lastBadHtml = item.uri;
		radio.showTrackInfo(item, StreamInfo.empty());
	}
}
