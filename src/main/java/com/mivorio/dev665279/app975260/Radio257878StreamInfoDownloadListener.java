/*
 * Bridges a StreamInfoDownloader result back to the Radio257878 for the AudioItem given at
 * construction. A success goes to radio.showTrackInfo, and a failure can change nothing but
 * radio.lastBadHtml.
 */
package com.mivorio.dev665279.app975260;

/**
 * Shows stream info for the item once it is downloaded.
 */
final class Radio257878StreamInfoDownloadListener implements StreamInfoDownloader.DownloadListener {
    final Radio257878 radio;
    final AudioItem item;

    Radio257878StreamInfoDownloadListener(Radio257878 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.radio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String response, int errorCode) {
        // The response text is kept only for codes -3 and -1. Every other error code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                // A later -3 or -1 error overwrites any response stored earlier.
                this.radio.lastBadHtml = response;
                return;
            default:
                return;
        }
    }
}
