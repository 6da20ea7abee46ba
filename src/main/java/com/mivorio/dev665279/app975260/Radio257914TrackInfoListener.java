/*
 * Serves TrackInfoListener for one captured item on Radio257914. onTrackInfo calls access$5200,
 * writes the six trackInfo fields, calls access$5000, sets the flag, calls access$5400 and then
 * shows dialog 2. The item supplies title and description whatever the result holds.
 */
package com.mivorio.dev665279.app975260;

/**
 * Fills the track info fields and shows dialog 2 once track info arrives for an item.
 */
final class Radio257914TrackInfoListener implements TrackInfoListener
{
	final Radio257914 radio;

	final AudioItem item;

	Radio257914TrackInfoListener(Radio257914 radio257914, AudioItem audioitem)
	{
		super();
		radio = radio257914;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
		radio.removeDialog(3);
		Radio257914.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// Null track info leaves artist, album and year empty instead of null.
		if (trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Blanked on both branches, as the result supplies only artist, album and year.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio257914.access$5000(radio);
		// Set before showDialog so the dialog setup sees it.
		radio.showingTrackInfo = true;
		Radio257914.access$5400(radio);
		radio.showDialog(2);
	}
}
