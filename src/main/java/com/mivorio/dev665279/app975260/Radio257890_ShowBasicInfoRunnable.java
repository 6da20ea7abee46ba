/*
 * Shows track info built from the AudioItem alone. It closes dialog 3 and cancels any pending
 * lookup, then sets title and description from the item and blanks the artist, album, year and
 * shoutcast fields. Finally it refreshes the views and opens dialog 2.
 */
package com.mivorio.dev665279.app975260;

final class Radio257890_ShowBasicInfoRunnable implements Runnable {
  
  final AudioItem item;
  
  final Radio257890 radio;
  
  Radio257890_ShowBasicInfoRunnable(Radio257890 outerThis, AudioItem paramItem) {
    this.radio = outerThis;
    this.item = paramItem;
  }
  
  @Override
  public final void run() {
    this.radio.removeDialog(3);
    this.radio.cancelPendingTrackInfo();
    this.radio.updateTrackInfoState();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.refreshTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
