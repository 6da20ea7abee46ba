package com.mivorio.dev665279.app975260;

final class Radio257912StreamInfoCallback implements TrackInfoCallback {
    final Radio257912 this$0;
    final AudioItem val$item;

    Radio257912StreamInfoCallback(Radio257912 radio257912, AudioItem item) {
        this$0 = radio257912;
        val$item = item;
    }

    @Override
    public final void onInfoReady(StreamInfo streamInfo) {
        this$0.showTrackInfo(val$item, streamInfo);
    }

    @Override
    public final void onError(String error) {
        // A failed lookup records the item's URL in lastBadUrl, so the next request for it skips
        // the network, and shows the item without stream info.
        this$0.lastBadUrl = val$item.uri;
        this$0.showTrackInfo(val$item, StreamInfo.empty());
    }
}
