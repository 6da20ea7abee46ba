/*
 * Listener for a StreamInfoTask that ties its callbacks to one activity and one AudioItem. A
 * stream-info result is passed with that item to Radio257888.showTrackInfo, and a raw response
 * text is stored in lastHtml only for the codes checked below.
 */
package com.mivorio.dev665279.app975260;

final class Radio257888StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Radio257888 this$0;
    final AudioItem val$item;

    Radio257888StreamInfoDownloadListener(Radio257888 radio257888, AudioItem audioitem) {
        this$0 = radio257888;
        val$item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        Radio257888.showTrackInfo(this$0, val$item, streaminfo);
    }

    @Override
    public final void onResponse(String s, int i) {
        // Only codes -3 and -1 store the response text. Any other code leaves lastHtml as it was.
        if (i == -3 || i == -1)
            this$0.lastHtml = s;
    }
}
