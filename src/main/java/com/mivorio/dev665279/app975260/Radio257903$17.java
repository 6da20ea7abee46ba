package com.mivorio.dev665279.app975260;

final class Radio257903$17 implements Runnable {
  final Radio257903 this$0;

  final AudioItem item;

  Radio257903$17(Radio257903 radio257903, AudioItem audioitem) {
    this$0 = radio257903;
    item = audioitem;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Radio257903.clearTrackInfoState(this$0);
    Radio257903.removeTrackInfoViews(this$0);
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    Radio257903.prepareTrackInfoView(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
