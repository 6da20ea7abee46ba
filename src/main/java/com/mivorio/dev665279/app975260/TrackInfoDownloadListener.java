package com.mivorio.dev665279.app975260;

/**
 * Passes stream info to the radio screen and records the message for certain error codes.
 */
final class TrackInfoDownloadListener implements StreamInfoDownloader.DownloadListener {

    final Radio257884 radio;
    final AudioItem item;

    TrackInfoDownloadListener(Radio257884 aRadio, AudioItem anItem) {
        radio = aRadio;
        item = anItem;
    }

    /**
     * Called with the retrieved stream info object.
     *
     * @param info the stream info object
     */
    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * Called when a stream error occurs.
     *
     * @param message    error message
     * @param statusCode error code
     */
    @Override
    public final void onStreamError(String message, int statusCode) {
        // Only status codes -3 and -1 keep the message. All other errors are ignored.
        if (statusCode == -3 || statusCode == -1) {
            radio.lastBadHtml = message;
        }
    }

}
