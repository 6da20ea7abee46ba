/*
 * Receives the stream info lookup result for the captured item and passes it on to
 * radio.showTrackInfo, so success and failure both end in the same display path.
 */
package com.mivorio.dev665279.app975260;

final class Radio257898StreamInfoCallback implements TrackInfoCallback {
    final Radio257898 radio;
    final AudioItem item;
    Radio257898StreamInfoCallback(Radio257898 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoReady(StreamInfo streamInfo) {
        // The item is the one captured at construction, not whichever item is current later.
        radio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String error) {
        // A failed lookup records the item's address, so it is not queried again, and shows the
        // item without stream info.
        radio.lastBadHtml = this.item.uri;
        radio.showTrackInfo(this.item, StreamInfo.empty());
    }
}
