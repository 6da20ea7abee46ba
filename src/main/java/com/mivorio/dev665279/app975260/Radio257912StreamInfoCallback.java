/*
 * Sends both outcomes of one lookup into owner.showTrackInfo for the captured item. A success
 * passes the received info, and an error passes StreamInfo.empty() after lastBadUrl is set.
 */
package com.mivorio.dev665279.app975260;

final class Radio257912StreamInfoCallback implements TrackInfoCallback {
    final Radio257912 owner;
    final AudioItem item;

    Radio257912StreamInfoCallback(Radio257912 radio257912, AudioItem item) {
        owner = radio257912;
        this.item = item;
    }

    @Override
    public final void onInfoReady(StreamInfo streamInfo) {
        // The StreamInfo is passed on as received; no null check is made here.
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String error) {
        // A failed lookup records the item's URL in lastBadUrl, so the next request for it skips
        // the network, and shows the item without stream info.
        owner.lastBadUrl = item.uri;
        owner.showTrackInfo(item, StreamInfo.empty());
    }
}
