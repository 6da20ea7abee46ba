/*
 * Handles a finished track-info lookup for one AudioItem on a Radio257890 screen, filling the
 * screen's fields and opening dialog 2.
 */
package com.mivorio.dev665279.app975260;

final class Radio257890_TrackInfoListener implements TrackInfoListener {
  
  final AudioItem item;
  
  final Radio257890 radio;
  
  Radio257890_TrackInfoListener(Radio257890 outerThis, AudioItem paramItem) {
    this.radio = outerThis;
    this.item = paramItem;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    this.radio.removeDialog(3);
    this.radio.cancelPendingTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    // A null result is accepted and leaves artist, album and year blank, as in the basic-info
    // path.
    if (trackInfo != null) {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.refreshTrackInfoViews();
    this.radio.showingTrackInfo = true;
    // Here the track-info state is updated after the fields are filled, whereas the basic-info
    // runnable updates it before.
    this.radio.updateTrackInfoState();
    this.radio.showDialog(2);
  }
}
