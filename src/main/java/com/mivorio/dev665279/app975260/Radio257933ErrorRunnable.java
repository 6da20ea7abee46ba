/*
 * Runnable that replaces dialog 3 with dialog 2 for the captured item, writing its title and
 * description into radio's track fields and blanking the rest.
 */
package com.mivorio.dev665279.app975260;

final class Radio257933ErrorRunnable implements Runnable {

    final Radio257933 radio;
    final AudioItem item;

    Radio257933ErrorRunnable(Radio257933 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
    	// This is the fallback without track info, so only the title and description are kept and
    	// every other field is emptied.
    	radio.removeDialog(3);
    	radio.trackTitle = item.title;
    	radio.trackArtist = "";
    	radio.trackAlbum = "";
    	radio.trackYear = "";
    	radio.trackShoutcast = "";
    	radio.trackDescription = item.description;
    	// The flag is set before showDialog(2) is called.
    	radio.showingTrackInfo = true;
    	radio.showDialog(2);
    }
}
