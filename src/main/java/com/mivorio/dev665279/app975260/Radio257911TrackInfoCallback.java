/*
 * Fills the Radio257911 info dialog from one track-info result. It closes the progress dialog (3)
 * and resets the info dialog, then copies the item's title and description and the looked-up
 * artist, album and year into the activity's fields. After that it refreshes the views and opens
 * the info dialog (2).
 */
package com.mivorio.dev665279.app975260;

final class Radio257911TrackInfoCallback implements TrackInfoListener {

	final Radio257911 radio;
	final AudioItem item;

	Radio257911TrackInfoCallback(Radio257911 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.resetTrackInfoDialog();
	
		radio.trackInfoTitle = item.title;
	
		// A null info blanks artist, album and year instead of keeping the previous track's
		// values.
		if (info == null) {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		} else {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}

		// This callback never fills the stream section, so it is always cleared.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
	
		// Fields and views are filled before the dialog is prepared and shown, so it opens with
		// this track's data.
		radio.updateTrackInfoViews();

		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);	
	}

}
