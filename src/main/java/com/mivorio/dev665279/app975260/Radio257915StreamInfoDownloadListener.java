/*
 * Connects one StreamInfoTask download to Radio257915 for a captured item. A result is handed to
 * radio.showTrackInfo with that item. A failure never calls showTrackInfo and can only update
 * lastBadHtml.
 */
package com.mivorio.dev665279.app975260;

final class Radio257915StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Radio257915 radio;
    final AudioItem item;

    Radio257915StreamInfoDownloadListener(Radio257915 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onDownloadError(String html, int code) {
        // Only error codes -3 and -1 keep the returned page in lastBadHtml. Any other code leaves
        // the previous value.
        if ((code == -3) || (code == -1))
            this.radio.lastBadHtml = html;
    }
}
