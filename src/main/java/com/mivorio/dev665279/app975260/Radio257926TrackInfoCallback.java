/*
 * Listener for one track-info lookup on Radio257926. onTrackInfo closes dialog 3 and the progress
 * display, copies values from the item and the result into the activity's trackInfo fields,
 * refreshes them and opens dialog 2.
 */
package com.mivorio.dev665279.app975260;

final class Radio257926TrackInfoCallback implements TrackInfoListener {
	
	/* The activity showing the track info */
	private final Radio257926 owner;
	/* The audio item to get info on */
	private final AudioItem item;
	
	Radio257926TrackInfoCallback(Radio257926 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * A null info still shows the dialog, with empty artist, album and year. Title and description
	 * always come from the item, and the fields are set before prepareTrackInfoDialog.
	 */
	@Override public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.dismissTrackInfoProgress();
		owner.trackInfoTitle = item.title;
		if(info != null) {			
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";						
		}
		// The shoutcast field is cleared on every call, since this listener never has stream
		// figures to show.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);					
	}
	
}
