package com.mivorio.dev665279.app975260;

final class Radio257903$16 implements TrackInfoListener {
  final Radio257903 this$0;

  final AudioItem item;

  Radio257903$16(Radio257903 radio257903, AudioItem audioitem) {
    this$0 = radio257903;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    this$0.removeDialog(3);
    Radio257903.clearTrackInfoState(this$0);
    this$0.trackInfoTitle = item.title;
    if(trackinfo != null) {
      this$0.trackInfoArtist = trackinfo.artist;
      this$0.trackInfoAlbum = trackinfo.album;
      this$0.trackInfoYear = trackinfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    Radio257903.prepareTrackInfoView(this$0);
    this$0.showingTrackInfo = true;
    Radio257903.removeTrackInfoViews(this$0);
    this$0.showDialog(2);
  }
}
