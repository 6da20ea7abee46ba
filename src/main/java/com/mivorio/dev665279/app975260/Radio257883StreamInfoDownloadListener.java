/*
 * Holds one Radio257883 and AudioItem for a StreamInfoTask download. A finished download is passed
 * with the item to the static Radio257883.launchDecodedStream. A failure with error -3 or -1
 * stores its result string in radio.lastBadHtml.
 */
package com.mivorio.dev665279.app975260;

// Listener for the stream info lookup of an audio item
final class Radio257883StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
    /**
     * radio and item are fixed at construction, so each listener serves exactly one item.
     */
    final Radio257883 radio;
    final AudioItem item;

    Radio257883StreamInfoDownloadListener(final Radio257883 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    // Stream info received
    @Override
    public final void onDownloaded(final StreamInfo streamInfo) {
        // Passes the received stream info, together with the item, on to the activity so it can
        // start playback.
        Radio257883.launchDecodedStream(radio, item, streamInfo);
    }

    // Lookup failed; keep the result for error codes -3 and -1
    @Override
    public final void onDownloadFailed(final String result, final int error) {
        if (error == -3
                || error == -1) {
            // The raw result is kept only for these two codes; any other failure leaves the
            // previous value in place.
            radio.lastBadHtml = result;
        }
    }
}
