/*
 * Callback for a StreamInfoTask download tied to one AudioItem. A success goes to
 * outer.showTrackInfo, and a failure may store the returned HTML in outer.lastBadHtml.
 */
package com.mivorio.dev665279.app975260;

/**
 * Passes stream info on to the outer activity and keeps the HTML from a failed download.
 */
final class Radio257877StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {

    final Radio257877 outer;

    final AudioItem item;

    Radio257877StreamInfoDownloadListener(Radio257877 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(StreamInfo streamInfo) {
        // The item captured at construction is passed along with the info.
        outer.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onDownloadFailed(String html, int streamId) {
        switch (streamId) {
            // Only these two ids keep the HTML, and any other id is ignored.
            case -3:
            case -1:
                outer.lastBadHtml = html;
        }
    }
}
