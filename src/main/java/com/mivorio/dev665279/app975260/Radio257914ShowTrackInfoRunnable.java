/*
 * Fallback for Radio257914 that opens dialog 2 from one captured item alone. The run removes
 * dialog 3, calls access$5200 and access$5400, and writes the six trackInfo fields, with the four
 * not taken from the item left empty. It calls access$5000 before the flag and showDialog(2).
 */
package com.mivorio.dev665279.app975260;

/**
 * Shows dialog 2 for an item when no track info is available: only title and description are
 * filled.
 */
final class Radio257914ShowTrackInfoRunnable implements Runnable
{
	final Radio257914 radio;

	final AudioItem item;

	Radio257914ShowTrackInfoRunnable(Radio257914 radio257914, AudioItem audioitem)
	{
		super();
		radio = radio257914;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio257914.access$5200(radio);
		Radio257914.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio257914.access$5000(radio);
		// Set before showDialog so the dialog setup sees it.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
