/*
 * Listener bound to one item. Received stream info is forwarded with that item to
 * Radio257937.showTrackInfo, and a download result is recorded in radio.lastBad7Html only for
 * filter types -3 and -1.
 */
package com.mivorio.dev665279.app975260;

final class Radio257937StreamInfoDownloadListener implements StreamInfoDownloader.DownloadListener {
    final Radio257937 radio;

    /**
     * The URL is assigned, not accumulated, so lastBad7Html holds only the latest matching URL.
     */
    @Override
    public final void onDownloadResult(String aUrlString, int aFilterType) {
        // Only filter types -3 and -1 record the URL. Any other result leaves lastBad7Html
        // unchanged.
        if (aFilterType == -3
                || aFilterType == -1)
            radio.lastBad7Html = aUrlString;
    }

    Radio257937StreamInfoDownloadListener(Radio257937 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    }

    final AudioItem item;

    @Override
    public final void onStreamInfoReceived(StreamInfo streaminfo) {
        // Uses the item captured when this listener was created, not whatever is playing when the
        // info arrives.
        Radio257937.showTrackInfo(radio, item, streaminfo);
    }

}
