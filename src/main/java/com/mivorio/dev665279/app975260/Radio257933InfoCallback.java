/*
 * Callback bound to one item that fills radio's track fields from a lookup result and opens dialog
 * 2. onError reuses onInfoReady with null, so a failed lookup still shows the item's title and
 * description.
 */
package com.mivorio.dev665279.app975260;

final class Radio257933InfoCallback implements TrackInfoCallback {

    final AudioItem item;
    final Radio257933 radio;
    Radio257933InfoCallback(Radio257933 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoReady(StreamInfo info) {
    	// Dialog 3 is dismissed first. Missing info clears artist, album and year to empty
    	// strings, and the shoutcast field is always emptied.
    	radio.removeDialog(3);
   
    	// Title and description come from the captured item, not from info, so they are set even
    	// when info is null.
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
    	// Set before dialog 2 is shown.
    	radio.showingTrackInfo = true;
    	radio.showDialog(2);
    }

    @Override
    public final void onError(String error) {
        onInfoReady(null);
    }
}
