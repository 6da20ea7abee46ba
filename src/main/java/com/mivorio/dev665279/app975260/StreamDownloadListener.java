/*
 * Passes fetched StreamInfo for its AudioItem to radio.startTrackInfo; for response codes -3 and
 * -1 it keeps the returned HTML in radio.lastHtml, and it ignores other codes.
 */
package com.mivorio.dev665279.app975260;

final class StreamDownloadListener implements StreamInfoFetcher.Listener {

    final Radio257924 radio;
    final AudioItem item;

    StreamDownloadListener(final Radio257924 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.radio.startTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onResponse(String html, int responseCode) {
        switch (responseCode) {
            case -3:
            case -1:
                this.radio.lastHtml = html;
                break;
        }
    }
}
