/*
 * Fills Radio257929's info fields from one AudioItem and an optional TrackInfo, then opens dialog
 * 2. The item supplies infoName and infoDescription, the result supplies title, artist and album,
 * and infoComment is always cleared.
 */
package com.mivorio.dev665279.app975260;

final class Radio257929TrackInfoListener implements TrackInfoListener {
	final Radio257929 radio;
	final AudioItem item;
	
	Radio257929TrackInfoListener(Radio257929 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		// access$5200 runs before any info field is written, and access$5400 runs only after
		// hasTrackInfo is set.
		Radio257929.access$5200(radio);
		
		radio.infoName = this.item.name;
		// A null trackInfo leaves title, artist and album empty. The name and description always
		// come from the item.
		if (trackInfo != null) {
			radio.infoTitle = trackInfo.title;
			radio.infoArtist = trackInfo.artist;
			radio.infoAlbum = trackInfo.album;
		}
		else {
			radio.infoTitle = "";
			radio.infoArtist = "";
			radio.infoAlbum = "";
		}
		radio.infoComment = "";
		radio.infoDescription = this.item.description;
		
		Radio257929.access$5000(radio);
		
		// The flag and all info fields are set before showDialog(2) opens the dialog.
		radio.hasTrackInfo = true;

		Radio257929.access$5400(radio);
		
		radio.showDialog(2);
	}
}
