/*
 * Passes the results of a stream-info download for one AudioItem back to the Radio257887 activity
 * and keeps the HTML from certain failures.
 */
package com.mivorio.dev665279.app975260;

final class Radio257887_DownloadListener implements
        StreamInfoTask.DownloadListener {
    final Radio257887 this$0;
    final AudioItem item;

    Radio257887_DownloadListener(Radio257887 radio257887, AudioItem audioitem) {
        this$0 = radio257887;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(final StreamInfo shoutcast) {
        Radio257887.access$3100(this$0, item, shoutcast);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Only error codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored.
        if (code != -3 && code != -1) {
            return;
        }

        this$0.lastBadHtml = html;
    }
}
