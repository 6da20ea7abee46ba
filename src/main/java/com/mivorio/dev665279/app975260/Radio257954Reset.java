/*
 * Clears the artist, title, album and details fields on radio and takes the title and description
 * from one AudioItem. It then refreshes the display and shows dialog 2.
 */
package com.mivorio.dev665279.app975260;

final class Radio257954Reset implements Runnable {
	final Radio257954 radio;
	final AudioItem item;
	
	Radio257954Reset(Radio257954 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		//stop the progress bar
		radio.removeDialog(3);
		radio.stopProgressTimer();
		radio.resetScrolling();
		radio.itemTitle = item.title;
		radio.trackArtist = "";
		radio.trackTitle = "";
		radio.trackAlbum = "";
		radio.trackDetails = "";
		radio.itemDescription = item.description;
		// Called after every field is set, so it shows the new values.
		radio.updateTrackInfo();
		radio.playerShown = true;
		radio.showDialog(2);
	}
}
