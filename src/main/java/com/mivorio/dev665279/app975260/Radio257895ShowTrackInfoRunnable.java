/*
 * Runnable that opens dialog 2 for val$item with only its title and description. It clears artist,
 * album, year and shoutcast on the activity held in this$0.
 */
package com.mivorio.dev665279.app975260;

final class Radio257895ShowTrackInfoRunnable implements Runnable {

	final Radio257895 this$0;
	final AudioItem val$item;

	Radio257895ShowTrackInfoRunnable(final Radio257895 radio, AudioItem item) {
		this$0 = radio;
		val$item = item;
	}

	@Override
	public final void run() {
		// Shows the same dialog with no track info. Unlike the listener, this calls access$5400
		// before the fields are set.
		this$0.removeDialog(3);
		Radio257895.access$5200(this$0);
		Radio257895.access$5400(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		// access$5000 is called only once every field holds its final value, and showingTrackInfo
		// is set just before showDialog(2).
		Radio257895.access$5000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
