/*
 * Turns the track info lookup for one item into Radio257947's track info dialog: it closes
 * progress dialog 3, fills the trackInfo fields and opens dialog 2. An error is handled as a null
 * result through onInfoReady, so a failed lookup still shows the item's title and description and
 * does not report an error.
 */
package com.mivorio.dev665279.app975260;

final class Radio257947TrackInfoCallback implements TrackInfoCallback {
	final Radio257947 radio;
	final AudioItem item;

	Radio257947TrackInfoCallback(final Radio257947 outer, final AudioItem item) {
		this.radio = outer;
		this.item = item;
	}

	@Override
	public final void onInfoReady(final StreamInfo info) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year set to empty strings
		// rather than null.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoState();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoLayout();
		// Shown only after every trackInfo field and the layout are updated.
		radio.showDialog(2);
	}

	@Override
	public final void onError(final String error) {
		onInfoReady(null);
	}
}
