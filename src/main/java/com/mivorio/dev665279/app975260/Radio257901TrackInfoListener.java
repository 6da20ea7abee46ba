/*
 * Builds the activity's info fields from a tag lookup result for the captured item and shows
 * dialog 2, with dialog 3 removed first. Artist, album and genre come from the result, and title
 * and url come from the item. access$5200 runs before the fields are written, access$5000 after
 * them, and access$5400 just before showDialog.
 */
package com.mivorio.dev665279.app975260;

final class Radio257901TrackInfoListener implements TrackInfoListener {
	final /* synthetic */ Radio257901 activity;
	final /* synthetic */ AudioItem item;

	Radio257901TrackInfoListener(Radio257901 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.activity.removeDialog(3);
		Radio257901.access$5200(this.activity);
		this.activity.infoTitle = this.item.title;
		// A null trackInfo leaves artist, album and genre as empty strings rather than null.
		if (trackInfo != null) {
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoGenre = trackInfo.genre;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
		}
		// The comment is always empty, and the url always comes from the item.
		this.activity.infoComment = "";
		this.activity.infoUrl = this.item.url;
		Radio257901.access$5000(this.activity);
		// Set to true even when trackInfo was null.
		this.activity.trackInfoAvailable = true;
		Radio257901.access$5400(this.activity);
		this.activity.showDialog(2);
	}
}
