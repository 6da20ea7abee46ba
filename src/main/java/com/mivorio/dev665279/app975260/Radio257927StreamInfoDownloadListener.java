/*
 * Receives a stream-info download for one AudioItem on behalf of Radio257927. A parsed StreamInfo
 * goes to showTrackInfo with the item; onResponse never shows anything and at most keeps the html.
 */
package com.mivorio.dev665279.app975260;

final class Radio257927StreamInfoDownloadListener
implements StreamInfoFetcher.DownloadListener {
    final Radio257927 outer;
    final AudioItem item;

    Radio257927StreamInfoDownloadListener(Radio257927 radio257927, AudioItem audioItem) {
        this.outer = radio257927;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.outer.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onResponse(String html, int code) {
        // Only the response codes -3 and -1 fall through to store the html; every other code is
        // ignored.
        switch (code) {
            default: {
                return;
            }
            // These cases have no body, so control leaves the switch and reaches the assignment.
            case -3: 
            case -1: 
        }
        this.outer.lastHtml = html;
    }
}
