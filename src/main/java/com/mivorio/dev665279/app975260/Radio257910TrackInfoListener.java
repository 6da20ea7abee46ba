/*
 * Turns the result of a track-info lookup for one audio item into the Radio257910 info dialog. A
 * successful result supplies artist, album and year. An error goes through the same path with
 * null, so the dialog still opens with the item's own title and description.
 * cancelTrackInfoTimeout is called before any field is written.
 */
package com.mivorio.dev665279.app975260;

final class Radio257910TrackInfoListener implements TrackInfoCallback {
	final Radio257910 radio;
	final AudioItem item;

	Radio257910TrackInfoListener(Radio257910 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void onInfoReady(StreamInfo i) {
		// The dialog state is cleared before any fields are filled. Missing info becomes empty
		// strings rather than null.
		radio.removeDialog(3);
		radio.cancelTrackInfoTimeout();
		radio.trackInfoTitle = item.title;
		if (i != null) {
			radio.trackInfoArtist = i.artist;
			radio.trackInfoAlbum = i.album;
			radio.trackInfoYear = i.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The stream section is always cleared, so details from an earlier stream never remain in
		// the dialog.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The fields must be set before this call so the dialog shows the new values.
		radio.updateTrackInfoDialog();
		// The flag is set before the dialog is prepared and shown.
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}

	@Override
	public final void onError(String error) {
		// The error text is not shown. The user sees the item's title and description with artist,
		// album and year blank.
		onInfoReady(null);
	}
}
