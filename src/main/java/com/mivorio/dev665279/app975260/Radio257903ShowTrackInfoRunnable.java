package com.mivorio.dev665279.app975260;

final class Radio257903ShowTrackInfoRunnable implements Runnable {
  final Radio257903 this$0;

  final AudioItem item;

  Radio257903ShowTrackInfoRunnable(Radio257903 radio257903, AudioItem audioitem) {
    this$0 = radio257903;
    item = audioitem;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.clearTrackInfoState();
    this$0.removeTrackInfoViews();
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.prepareTrackInfoView();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
