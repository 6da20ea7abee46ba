/*
 * Carries the outcome of a stream-info download for one AudioItem back to Radio257928. A
 * StreamInfo goes to showTrackInfo with that item; onError never opens a dialog and can only store
 * html in lastBadHtml.
 */
package com.mivorio.dev665279.app975260;

final class Radio257928StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Radio257928 owner;
    final AudioItem item;

    Radio257928StreamInfoDownloadListener(Radio257928 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int ex) {
        // The returned html is kept on the owner only for codes -3 and -1. All other codes are
        // ignored.
        if ((ex == -3) ||
                (ex == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
