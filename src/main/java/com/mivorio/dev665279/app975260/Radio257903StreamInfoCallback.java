package com.mivorio.dev665279.app975260;

final class Radio257903StreamInfoCallback implements TrackInfoCallback {
  final Radio257903 this$0;

  final AudioItem item;

  Radio257903StreamInfoCallback(Radio257903 radio257903, AudioItem audioitem) {
    this$0 = radio257903;
    item = audioitem;
  }

  @Override
  public final void onInfoReady(StreamInfo streaminfo) {
    this$0.showTrackInfo(item, streaminfo);
  }

  @Override
  public final void onError(String s) {
    // A failed lookup keeps the item's address in lastBadHtml, so it is not queried again, and
    // shows the item without stream info.
    this$0.lastBadHtml = item.uri;
    this$0.showTrackInfo(item, StreamInfo.empty());
  }
}
