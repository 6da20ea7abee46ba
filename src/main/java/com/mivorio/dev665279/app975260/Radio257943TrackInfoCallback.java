/*
 * Listener bound to one Radio257943 and one item. clearTrackInfo runs after dialog 3 is removed
 * and before any field is written, and updateTrackInfoViews and showingTrackInfo follow the
 * writes. Shoutcast text is always blank, and title and description never depend on the lookup.
 */
package com.mivorio.dev665279.app975260;

/**
 * Fills the owner's track fields from the item and the looked-up info, then shows dialog 2 in
 * place of dialog 3.
 */
final class Radio257943TrackInfoCallback implements TrackInfoListener {
    Radio257943TrackInfoCallback(Radio257943 radio257943, AudioItem audioItem) {
        owner = radio257943;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackTitle = item.title;
        // A null trackInfo gives empty strings rather than nulls for artist, album and year.
        if(trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // Called once every field, including the blanks, has been set.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Runs after all fields are set, so the dialog is prepared with the new values.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    final Radio257943 owner;
    final AudioItem item;
}
