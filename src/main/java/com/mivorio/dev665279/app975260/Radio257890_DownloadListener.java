/*
 * Passes one AudioItem's stream-info download result to a Radio257890 screen: success shows that
 * item's track info, and error status -3 or -1 stores the returned HTML.
 */
package com.mivorio.dev665279.app975260;

final class Radio257890_DownloadListener implements StreamInfoTask.DownloadListener {
  
  final Radio257890 radio;
  
  final AudioItem item;
  
  Radio257890_DownloadListener(Radio257890 outerThis, AudioItem paramItem) {
    this.radio = outerThis;
    this.item = paramItem;
  }
  
  @Override
  public final void onDownloadComplete(StreamInfo streamInfo) {
    this.radio.showTrackInfo(this.item, streamInfo);
  }
  
  @Override
  public final void onDownloadError(String html, int errorStatus) {
    if (errorStatus != -3 && errorStatus != -1) {
      return;
    }
    this.radio.lastBadHtml = html;
  }
}
