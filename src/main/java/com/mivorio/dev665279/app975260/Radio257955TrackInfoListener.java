/*
 * Fills the Radio257955 track fields from the track info result for one item and shows dialog 2.
 * Radio257955.access$5200 runs before the fields are written and access$5000 after them.
 * access$5400 runs after showingTrackInfo is set, just before dialog 2 is shown, which is later
 * than in the no-info runnable.
 */
package com.mivorio.dev665279.app975260;

final class Radio257955TrackInfoListener
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		Radio257955.access$5200(radio);
		radio.trackTitle = item.title;
		// A null trackinfo blanks artist, album and year so the previous track's values are not
		// shown. Dialog 3 is removed before dialog 2 is shown.
		if (trackinfo != null)
		{
			radio.trackArtist = trackinfo.artist;
			radio.trackAlbum = trackinfo.album;
			radio.trackYear = trackinfo.year;
		} else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio257955.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio257955.access$5400(radio);
		radio.showDialog(2);
	}

	final Radio257955 radio;
	final AudioItem item;

	Radio257955TrackInfoListener(Radio257955 radio , AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}
}
