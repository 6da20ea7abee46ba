/*
 * Opens dialog 2 for one Radio257903 item without fetched metadata. run removes dialog 3, calls
 * clearTrackInfoState and resetTrackInfoScroll, takes title and description from the item and
 * blanks the rest, then prepares the view, sets showingTrackInfo and shows the dialog.
 */
package com.mivorio.dev665279.app975260;

final class Radio257903ShowTrackInfoRunnable implements Runnable {
  final Radio257903 radio;

  final AudioItem item;

  Radio257903ShowTrackInfoRunnable(Radio257903 radio257903, AudioItem audioitem) {
    radio = radio257903;
    item = audioitem;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.clearTrackInfoState();
    radio.resetTrackInfoScroll();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.prepareTrackInfoView();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
