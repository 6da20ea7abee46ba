/*
 * Fills Radio257950's track fields from an AudioItem alone and opens dialog 2, after closing
 * progress dialog 3 and stopping the refresh animation.
 */
package com.mivorio.dev665279.app975260;

final class Radio257950ShowTrackInfoRunnable implements Runnable {
	
	final Radio257950 radio;
	final AudioItem item;
	Radio257950ShowTrackInfoRunnable(Radio257950 radio1, AudioItem audioitem)
	{
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Used when no track info is available. Only the item's title and description are shown,
		// and every other field is blanked.
		radio.removeDialog(3);
		radio.stopRefreshAnimation();
		// Here the info is cleared before the fields are set, which is the reverse of the order in
		// Radio257950TrackInfoListener.
		radio.clearTrackInfo();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.refreshTrackInfoViews();
		// The flag is raised after the views are refreshed and before dialog 2 is shown.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
