/*
 * Handles stream-info results for one AudioItem by passing successful info to
 * Radio257930.showTrackInfo.
 */
package com.mivorio.dev665279.app975260;

final class Radio257930StreamInfoListener implements StreamInfoTask.DownloadListener {
    private final Radio257930 radio;
    private final AudioItem item;

    Radio257930StreamInfoListener(Radio257930 context, AudioItem item) {
        this.radio = context;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Radio257930.showTrackInfo(this.radio, this.item, streamInfo);
    }

    @Override
    public final void onError(String errorMessage, int statusCode) {
        // Only status codes -3 and -1 store the message in streamInfoError; any other error is
        // dropped.
        if (statusCode != -3 && statusCode != -1) {
            return;
        }
        this.radio.streamInfoError = errorMessage;
    }
}
