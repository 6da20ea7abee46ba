/*
 * Listener bound to one item. A result goes straight to radio.showTrackInfo with that item, while
 * status reports matter only for error codes -1 and -3, whose message is kept in
 * radio.lastBad7Html.
 */
package com.mivorio.dev665279.app975260;

final class Radio257936StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
    private final AudioItem item;
    private final Radio257936 radio;
    
    Radio257936StreamInfoDownloadListener(Radio257936 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo result) {
        // There is no null check here; result is forwarded as given.
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String localMessage, int errorCode) {
        // Only codes -1 and -3 keep the message in lastBad7Html; every other code is ignored.
        switch (errorCode) {
            case -1:
            case -3:
                radio.lastBad7Html = localMessage;
                break;
                
            default:
                break;
        }
    }
}
