/*
 * Carries a stream-info lookup for one AudioItem back to the Radio257921 activity. Success and
 * error both end in showTrackInfo for that item; on error the item's uri is first stored in
 * lastBadHtml and StreamInfo.empty() is passed.
 */
package com.mivorio.dev665279.app975260;

final class Radio257921StreamInfoListener
implements TrackInfoCallback
{
	final Radio257921 radio;
	final AudioItem item;

	Radio257921StreamInfoListener(Radio257921 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoReady(StreamInfo info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String error)
	{
		// The failing URL is recorded, so the next request for it skips the lookup, and the item
		// is shown without stream info.
		radio.lastBadHtml = item.uri;
		radio.showTrackInfo(item, StreamInfo.empty());
	}
}
