/*
 * StreamInfoFetcher callback tied to one Radio257879 and AudioItem. A success passes the info and
 * the item to showTrackInfo, and a failure may store the first argument in lastBadHtml.
 */
package com.mivorio.dev665279.app975260;

final class Radio257879StreamInfoDownloadListener implements StreamInfoFetcher.DownloadListener {
    final AudioItem val$item;
    final Radio257879 this$0;

    Radio257879StreamInfoDownloadListener(Radio257879 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.this$0.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the failing URL in lastBadHtml. Any other code is ignored.
        if (errorCode == -3) {
            this.this$0.lastBadHtml = url;
        } else if (errorCode == -1) {
            // Both branches store the same value, so the two codes are handled alike.
            this.this$0.lastBadHtml = url;
        }
    }
}
