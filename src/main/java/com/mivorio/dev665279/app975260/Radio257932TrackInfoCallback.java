/*
 * Callback bound to one item that closes dialog 3 and copies the item's title and description,
 * plus any looked-up artist, album and year, into radio's shared track-info fields. It then opens
 * dialog 2. onError routes through onInfoReady with null, so a failure shows the same dialog with
 * those three fields blank.
 */
package com.mivorio.dev665279.app975260;

/**
 * Fills the track info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class Radio257932TrackInfoCallback implements TrackInfoCallback
{

	final Radio257932 radio;
	final AudioItem item;

	Radio257932TrackInfoCallback(Radio257932 radio,
						AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoReady(StreamInfo trackInfo) {
		radio.removeDialog(3);
		Radio257932.hideTrackInfoLoading(radio);
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so values from a previous item are not
		// shown.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio257932.updateTrackInfoDisplay(radio);
		// Set before showDialog so the flag is already true when dialog 2 is created.
		radio.showingTrackInfo = true;
		// Here resetTrackInfoDisplay is called only after the fields are set and pushed to the
		// display.
		Radio257932.resetTrackInfoDisplay(radio);
		radio.showDialog(2);
	}

	@Override
	public final void onError(String error) {
		onInfoReady(null);
	}

}
