/*
 * Shows dialog 2 on the Radio257922 activity for an item without looked-up metadata: title and
 * description come from the item, and the other fields are blanked. The steps match
 * Radio257922TrackInfoListener with a null result, except that prepareTrackInfoDialog runs before
 * the fields are written rather than after refreshTrackInfo.
 */
package com.mivorio.dev665279.app975260;

final class Radio257922ShowTrackInfoRunnable implements Runnable {
	final Radio257922			activity;
	final AudioItem							item;
	Radio257922ShowTrackInfoRunnable(final Radio257922 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	/**
	 * Shows the track info dialog with only the item's own title and description.
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		// Fields are filled after prepareTrackInfoDialog; refreshTrackInfo applies them before the
		// dialog is shown.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
