/*
 * Listener that swaps the loading dialog for the track info dialog once track info arrives. It
 * takes the title and description from the AudioItem, takes artist, album and year from the
 * TrackInfo, and leaves the shoutcast field blank.
 */
package com.mivorio.dev665279.app975260;

final class TrackInfoLoadedListener implements TrackInfoListener {

    final Radio257884 radio;
    final AudioItem item;

    TrackInfoLoadedListener(Radio257884 aRadio, AudioItem anItem) {
        radio = aRadio;
        item = anItem;
    }

    /**
     * Called when a track info has been retrieved.
     *
     * @param info the track info
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // 3: loading dialog, 2: track info dialog
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null info still shows the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

}
