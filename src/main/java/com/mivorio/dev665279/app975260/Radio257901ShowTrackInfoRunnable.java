/*
 * Opens dialog 2 for the captured item without a lookup result. access$5200 and access$5400 run
 * before the info fields are written and access$5000 runs after them. In
 * Radio257901TrackInfoListener, access$5400 instead runs after access$5000, just before
 * showDialog.
 */
package com.mivorio.dev665279.app975260;

final class Radio257901ShowTrackInfoRunnable implements Runnable {
	final /* synthetic */ Radio257901 activity;
	final /* synthetic */ AudioItem item;

	Radio257901ShowTrackInfoRunnable(Radio257901 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fills the info fields from the item alone: title and url, with empty metadata.
		this.activity.removeDialog(3);
		Radio257901.access$5200(this.activity);
		Radio257901.access$5400(this.activity);
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoGenre = "";
		this.activity.infoComment = "";
		this.activity.infoUrl = this.item.url;
		Radio257901.access$5000(this.activity);
		// trackInfoAvailable is still set to true, and dialog 2 is shown.
		this.activity.trackInfoAvailable = true;
		this.activity.showDialog(2);
	}
}
