/*
 * Opens Radio257929's dialog 2 for one AudioItem with no looked-up data. infoName and
 * infoDescription come from the item, every other info field is emptied, and hasTrackInfo is set
 * before showDialog(2).
 */
package com.mivorio.dev665279.app975260;

final class Radio257929ShowTrackInfoRunnable implements Runnable {
	final Radio257929 radio;
	final AudioItem item;
	
	Radio257929ShowTrackInfoRunnable(Radio257929 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio257929.access$5200(radio);
		// Unlike the track info listener, access$5400 runs here before the fields are filled, and
		// title, artist and album are always cleared.
		Radio257929.access$5400(radio);
		
		radio.infoName = this.item.name;
		radio.infoTitle = "";
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoComment = "";
		radio.infoDescription = this.item.description;
		
		// access$5000 runs only after all info fields are written.
		Radio257929.access$5000(radio);
		
		radio.hasTrackInfo = true;
		radio.showDialog(2);
	}
}
