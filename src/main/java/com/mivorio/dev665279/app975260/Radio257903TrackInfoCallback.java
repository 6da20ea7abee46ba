/*
 * Fills Radio257903's track info fields for one item from a fetched StreamInfo and opens dialog 2.
 * Title and description always come from the item. Artist, album and year come from the result
 * when there is one, and shoutcast is always blank.
 */
package com.mivorio.dev665279.app975260;

final class Radio257903TrackInfoCallback implements TrackInfoCallback {
  final Radio257903 radio;

  final AudioItem item;

  Radio257903TrackInfoCallback(Radio257903 radio257903, AudioItem audioitem) {
    radio = radio257903;
    item = audioitem;
  }

  @Override
  public final void onInfoReady(StreamInfo trackinfo) {
    radio.removeDialog(3);
    radio.clearTrackInfoState();
    radio.trackInfoTitle = item.title;
    if(trackinfo != null) {
      radio.trackInfoArtist = trackinfo.artist;
      radio.trackInfoAlbum = trackinfo.album;
      radio.trackInfoYear = trackinfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.prepareTrackInfoView();
    radio.showingTrackInfo = true;
    radio.resetTrackInfoScroll();
    radio.showDialog(2);
  }

  @Override
  public final void onError(String s) {
    // An error reuses the success path with null, so the dialog opens with artist, album and year
    // blank.
    onInfoReady(null);
  }
}
