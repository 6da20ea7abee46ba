/*
 * TrackInfoCallback that turns a lookup result into the activity's track-info dialog. It removes
 * dialog 3, resets the fields, takes title and description from the item and artist, album and
 * year from the result, then updates the views and shows dialog 2. onError goes through the same
 * path with a null result, so a failed lookup still opens the dialog with those three fields
 * empty.
 */
package com.mivorio.dev665279.app975260;

final class Radio257894TrackInfoCallback
implements TrackInfoCallback {

	@Override
	public final void onInfoReady(StreamInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
		// Artist, album and year come from trackInfo, or become empty strings when it is null.
		// Title and description always come from the item.
		if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
		} else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
		}
        // Shoutcast is cleared on both branches, because no value for it is taken from trackInfo.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Views are updated only after every field is set.
        outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
        // prepareTrackInfoDialog runs after the views are filled and the flag is set, right before
        // showDialog(2).
        outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

	@Override
	public final void onError(String error) {
		onInfoReady(null);
	}

	final Radio257894 outer;
	final AudioItem item;

	Radio257894TrackInfoCallback(Radio257894 activity, AudioItem audioitem) {
		outer = activity;
		item = audioitem;
	}
}
