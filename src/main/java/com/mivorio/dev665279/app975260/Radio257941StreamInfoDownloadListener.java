/*
 * DownloadListener for one item: a received StreamInfo goes to Radio257941.access$3100 with the
 * owner and the item, while a failure never reaches that call.
 */
package com.mivorio.dev665279.app975260;

final class Radio257941StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
  final Radio257941 this$0;
  final AudioItem val$item;
  
  Radio257941StreamInfoDownloadListener(Radio257941 this$0, AudioItem item) {
    this.this$0 = this$0;
    this.val$item = item;
  }
  
  @Override
  public final void onFailed(String html, int errorCode) {
    // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Other failures leave it
    // unchanged.
    if (errorCode == -3 || errorCode == -1)
      this.this$0.lastBadHtml = html; 
  }
  
  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
    // streamInfo is forwarded as received, including null.
    Radio257941.access$3100(this.this$0, this.val$item, streamInfo);
  }
}
