/*
 * Applies a finished track-info lookup for one AudioItem to the Radio257922 activity and shows
 * dialog 2. Title and description always come from the item and shoutcast is always blanked, while
 * artist, album and year come from the TrackInfo when one arrived. The activity's clearTrackInfo,
 * refreshTrackInfo and prepareTrackInfoDialog surround the field writes, so a change to any of
 * them also affects the runnable that shows items without metadata.
 */
package com.mivorio.dev665279.app975260;

final class Radio257922TrackInfoListener implements TrackInfoListener {
	final Radio257922			activity;
	final AudioItem							item;
	Radio257922TrackInfoListener(final Radio257922 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed first so dialog 2 can be shown in its place.
		activity.removeDialog(3);
		// Cleared first so no field from an earlier track carries over.
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			// With no track info, the artist, album and year fields are set to empty strings
			// rather than left from the last track.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		// Prepared after the fields are filled and refreshed, then shown.
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
