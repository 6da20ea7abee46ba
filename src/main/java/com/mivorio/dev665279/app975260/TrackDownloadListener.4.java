/*
 * Receives StreamInfoTask results for one item: stream info opens the owner's track-info dialog
 * for that item, and statuses with token -3 or -1 store their HTML on the owner.
 */
package com.mivorio.dev665279.app975260;

final class TrackDownloadListener implements StreamInfoTask.DownloadListener {
    TrackDownloadListener(Radio257943 radio257943, AudioItem audioItem) {
        owner = radio257943;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        owner.showTrackInfoDialog(item, streamInfo);
    }

    @Override
    public final void onStatus(String lastHtml, int token) {
        if(token == -3 || token == -1) {
            owner.lastHtml = lastHtml;
        }
    }

    final Radio257943 owner;
    final AudioItem item;
}
