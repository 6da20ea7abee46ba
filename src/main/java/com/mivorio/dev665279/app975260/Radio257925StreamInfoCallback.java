/*
 * Hands the outcome of a stream-info lookup for one AudioItem back to Radio257925. Both methods
 * end in showTrackInfo for the same item: success passes the fetched StreamInfo, and failure
 * passes StreamInfo.empty().
 */
package com.mivorio.dev665279.app975260;

final class Radio257925StreamInfoCallback implements TrackInfoCallback {
    final Radio257925 outer;
    /**
     * Passed back unchanged with either outcome.
     */
    final AudioItem item;

    Radio257925StreamInfoCallback(Radio257925 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void onInfoReady(StreamInfo streamInfo) {
        // The stream info goes back to the outer class along with the item that requested it.
        this.outer.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String str) {
        // A failed lookup records the item's URL, so the next request for it skips the network,
        // and shows the item without stream info.
        this.outer.lastFailedUrl = this.item.uri;
        this.outer.showTrackInfo(this.item, StreamInfo.empty());
    }
}
