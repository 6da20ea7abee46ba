package com.mivorio.dev665279.app975260;

final class Radio257921$16
implements TrackInfoListener
{
	final Radio257921 radio;
	final AudioItem item;

	Radio257921$16(Radio257921 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
		radio.removeDialog(3);
		Radio257921.clearPending(radio);
		radio.trackItemTitle = item.title;
		if (info!=null)
		{
			radio.trackTitle = info.title;
			radio.trackArtist = info.artist;
			radio.trackAlbum = info.album;
		}
		else
		{
			radio.trackTitle = "";
			radio.trackArtist = "";
			radio.trackAlbum = "";
		}
		radio.trackComment = "";
		radio.trackItemDescription = item.description;
		Radio257921.updateDisplay(radio);
		// Set after updateDisplay has run.
		radio.trackInfoShown = true;
		Radio257921.resetTrackState(radio);
		radio.showDialog(2);
	}
}
