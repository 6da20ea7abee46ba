/*
 * A Runnable that shows the radio's dialog 2 from the item's own fields when no fetched data is
 * available. It closes dialog 3, cancels the pending request, keeps the item's title and
 * description, and blanks the title, artist, album and comment fields.
 */
package com.mivorio.dev665279.app975260;

final class Radio257946ShowTrackInfoRunnable implements Runnable {

	final Radio257946	radio;
	final AudioItem		item;
	
	Radio257946ShowTrackInfoRunnable(Radio257946 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.cancelTrackInfoRequest();
		radio.prepareTrackInfoDialog();
    	radio.infoItemTitle = item.title;
		radio.infoTitle = "";
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoComment = "";
		radio.infoDescription = item.description;
		radio.updateTrackInfo();
		radio.infoDialogShown = true;
    	radio.showDialog(2);
	}
}
