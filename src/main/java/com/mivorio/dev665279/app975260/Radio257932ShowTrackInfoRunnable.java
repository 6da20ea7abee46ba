/*
 * Swaps dialog 3 for dialog 2, filling radio's shared track-info fields from the captured item
 * alone: title and description are kept, and artist, album, year and shoutcast are blanked.
 */
package com.mivorio.dev665279.app975260;

/**
 * Shows only the item's title and description, with every other field blank.
 */
final class Radio257932ShowTrackInfoRunnable implements Runnable
{

	final Radio257932 radio;
	final AudioItem item;

	Radio257932ShowTrackInfoRunnable(Radio257932 radio,
					  AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio257932.hideTrackInfoLoading(radio);
		// Unlike the TrackInfoCallback path, the reset here runs before the fields are set.
		Radio257932.resetTrackInfoDisplay(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Called after all six fields are assigned, so the display sees this item's values.
		Radio257932.updateTrackInfoDisplay(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
