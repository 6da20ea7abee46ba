/*
 * Turns the result of a track-info lookup for one AudioItem into the Radio257921 activity's
 * track-info fields, then shows dialog 2. Title and description always come from the item, while
 * artist, album and year come from the info when there is one.
 */
package com.mivorio.dev665279.app975260;

final class Radio257921AssetInfoListener
implements TrackInfoCallback
{
	final Radio257921 radio;
	final AudioItem item;

	Radio257921AssetInfoListener(Radio257921 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoReady(StreamInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.trackInfoTitle = item.title;
		if (info!=null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.pendingTrackItem = null;
		// Set after the pending item is cleared.
		radio.showingTrackInfo = true;
		radio.trackInfoScrollY = 0;
		radio.showDialog(2);
	}

	@Override
	public final void onError(String error)
	{
		// The error text is dropped, so an error looks the same as an empty result.
		onInfoReady(null);
	}
}
