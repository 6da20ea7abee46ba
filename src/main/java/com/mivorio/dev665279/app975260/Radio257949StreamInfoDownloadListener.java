/*
 * Connects a StreamInfoDownloader download for one item back to Radio257949. Received stream info
 * goes straight to showTrackInfo with the same item. A status report changes nothing on screen and
 * only records its html text in lastBadHtml, for two of the status codes.
 */
package com.mivorio.dev665279.app975260;

/**
 * A listener for the stream info download of an audio item.
 */
final class Radio257949StreamInfoDownloadListener implements StreamInfoDownloader.DownloadListener {

    final Radio257949 radio;
    final AudioItem item;

    Radio257949StreamInfoDownloadListener(Radio257949 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    /**
     * fileLength doubles as a status code here. Only -3 and -1 store the text in lastBadHtml; any
     * other value leaves the earlier text unchanged.
     */
    @Override
    public final void onStatus(String html, int fileLength) {
        // the text is only kept for the codes -3 and -1
        if ((fileLength != -3) && (fileLength != -1)) {
            return;
        }
        radio.lastBadHtml = html;
    }
}
