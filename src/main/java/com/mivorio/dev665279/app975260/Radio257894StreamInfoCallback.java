/*
 * TrackInfoCallback bound to one activity and one item. Both outcomes end in showTrackInfo for
 * that item, and an error passes StreamInfo.empty() in place of received info.
 */
package com.mivorio.dev665279.app975260;

final class Radio257894StreamInfoCallback implements TrackInfoCallback {

    @Override
    public final void onError(String error) {
    	// A failed lookup records the item's URL in lastBadHtml, so it is not queried again, and
    	// shows the item without stream info.
    	outer.lastBadHtml = item.uri;
    	outer.showTrackInfo(item, StreamInfo.empty());
    }

    @Override
    public final void onInfoReady(StreamInfo streamInfo) {
    	// The received streamInfo is passed on as given, with no null check here.
    	outer.showTrackInfo(item, streamInfo);
    }
    
    final Radio257894 outer;
    final AudioItem item;

    Radio257894StreamInfoCallback(Radio257894 activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }
}
