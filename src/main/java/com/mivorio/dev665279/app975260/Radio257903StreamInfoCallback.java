/*
 * Passes the outcome of a stream info lookup for one item to Radio257903.showTrackInfo. On success
 * the StreamInfo is forwarded unchanged. On error StreamInfo.empty() is forwarded, so the dialog
 * still opens for the item.
 */
package com.mivorio.dev665279.app975260;

final class Radio257903StreamInfoCallback implements TrackInfoCallback {
  final Radio257903 radio;

  final AudioItem item;

  Radio257903StreamInfoCallback(Radio257903 radio257903, AudioItem audioitem) {
    radio = radio257903;
    item = audioitem;
  }

  @Override
  public final void onInfoReady(StreamInfo streaminfo) {
    radio.showTrackInfo(item, streaminfo);
  }

  @Override
  public final void onError(String s) {
    // A failed lookup keeps the item's address in lastBadHtml, so it is not queried again, and
    // shows the item without stream info.
    radio.lastBadHtml = item.uri;
    radio.showTrackInfo(item, StreamInfo.empty());
  }
}
