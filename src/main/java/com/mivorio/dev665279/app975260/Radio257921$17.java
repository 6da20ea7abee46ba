package com.mivorio.dev665279.app975260;

final class Radio257921$17
implements Runnable
{
	final Radio257921 radio;
	final AudioItem item;

	Radio257921$17(Radio257921 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// The same result as a track-info callback that returned no info, but with the state reset
		// done first.
		radio.removeDialog(3);
		Radio257921.clearPending(radio);
		Radio257921.resetTrackState(radio);
		radio.trackItemTitle = item.title;
		// Empty strings so no earlier track's details remain.
		radio.trackTitle = "";
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackComment = "";
		radio.trackItemDescription = item.description;
		Radio257921.updateDisplay(radio);
		radio.trackInfoShown = true;
		radio.showDialog(2);
	}
}
