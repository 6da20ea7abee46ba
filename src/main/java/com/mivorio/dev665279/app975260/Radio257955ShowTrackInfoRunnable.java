/*
 * Fills the Radio257955 track fields from an item that has no track info and shows dialog 2, with
 * artist, album, year and shoutcast text left blank.
 */
package com.mivorio.dev665279.app975260;

final class Radio257955ShowTrackInfoRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		// This is the same as the track info listener but without track info: only title and
		// description are kept, and access$5400 runs before the fields are set.
		radio.removeDialog(3);
		Radio257955.access$5200(radio);
		Radio257955.access$5400(radio);
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		// Called after all fields are set and before showingTrackInfo becomes true.
		Radio257955.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio257955 radio;
	final AudioItem item;

	Radio257955ShowTrackInfoRunnable(Radio257955 radio , AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}
}
