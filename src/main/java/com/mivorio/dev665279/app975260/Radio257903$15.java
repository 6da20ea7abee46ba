package com.mivorio.dev665279.app975260;

final class Radio257903$15 implements StreamInfoTask.DownloadListener {
  final Radio257903 this$0;

  final AudioItem item;

  Radio257903$15(Radio257903 radio257903, AudioItem audioitem) {
    this$0 = radio257903;
    item = audioitem;
  }

  @Override
  public final void onStreamInfo(StreamInfo streaminfo) {
    this$0.showTrackInfo(item, streaminfo);
  }

  @Override
  public final void onFailure(String s, int i) {
    // Only failure codes -3 and -1 keep the message in lastBadHtml; other codes discard it.
    if(i == -3 || i == -1) {
      this$0.lastBadHtml = s;
    }
  }
}
