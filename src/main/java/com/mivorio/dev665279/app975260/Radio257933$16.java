package com.mivorio.dev665279.app975260;

final class Radio257933$16 implements TrackInfoListener {

    final AudioItem item;
    final Radio257933 radio;
    Radio257933$16(Radio257933 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
    	// Dialog 3 is dismissed first. Missing info clears artist, album and year to empty
    	// strings, and the shoutcast field is always emptied.
    	radio.removeDialog(3);
    	Radio257933.access$5200(radio);
   
    	radio.trackTitle = item.title;
    	if (info != null) {
	    	radio.trackArtist = info.artist;
	    	radio.trackAlbum = info.album;
	    	radio.trackYear = info.year;
    	} else {
    		radio.trackArtist = "";
	    	radio.trackAlbum = "";
	    	radio.trackYear = "";
    	}
    	radio.trackShoutcast = "";
    	radio.trackDescription = item.description;
    	Radio257933.access$5000(radio);
    	// Set before dialog 2 is shown.
    	radio.showingTrackInfo = true;
    	Radio257933.access$5400(radio);
    	radio.showDialog(2);
    }
}
