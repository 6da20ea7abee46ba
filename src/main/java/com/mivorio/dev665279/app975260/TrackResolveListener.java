package com.mivorio.dev665279.app975260;

final class TrackResolveListener implements TrackInfoCallback 
{
	final Radio257910 radio;
	final AudioItem item;

	TrackResolveListener(Radio257910 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void onInfoReady(StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String error) {
		// A failed lookup keeps the item's address in lastBadHtml, so it is not queried again,
		// and shows the item without stream info.
		radio.lastBadHtml = item.uri;
		radio.showTrackInfo(item, StreamInfo.empty());
	}
}
