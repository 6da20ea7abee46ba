/*
 * Listens for the end of a stream info download started for one Radio257953 item. A result goes to
 * the static showTrackInfo together with that item. An error passes a string and a code, and only
 * some codes keep the string on the activity.
 */
package com.mivorio.dev665279.app975260;

final class Radio257953StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Radio257953 this$0;
    final AudioItem val$item;
    
    Radio257953StreamInfoDownloadListener(final Radio257953 radio, final AudioItem val$item) {
        this.this$0 = radio;
        this.val$item = val$item;
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        // This shows the stream info for the item this listener was created with.
        Radio257953.showTrackInfo(this.this$0, this.val$item, streamInfo);
    }
    
    @Override
    public final void onDownloadError(final String s, final int n) {
        // Only codes -3 and -1 record the URL in lastBadUrl; any other error code is ignored.
        switch (n) {
            case -3:
            case -1: {
                this.this$0.lastBadUrl = s;
                break;
            }
        }
    }
}
