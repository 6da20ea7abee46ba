/*
 * StreamInfoDownloader callback for one Radio257885 and AudioItem. onDownloadComplete hands the
 * info and the item to Radio257885.access$3100, and onDownloadError may store its string argument
 * in radio.lastBadHtml.
 */
package com.mivorio.dev665279.app975260;

/**
 * Passes a finished download to the radio along with its item. Only error codes -1 and -3 are
 * recorded.
 */
final class Radio257885StreamInfoDownloadListener implements StreamInfoDownloader.DownloadListener {
    final Radio257885 radio;
    final AudioItem item;
    
    Radio257885StreamInfoDownloadListener(final Radio257885 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onDownloadComplete(final StreamInfo s) {
        Radio257885.access$3100(this.radio, this.item, s);
    }
    
    @Override
    public final void onDownloadError(final String lastBadHtml, final int n) {
        // Other error codes are ignored and leave lastBadHtml unchanged.
        switch (n) {
            // Cases -1 and -3 store the same value. Each ends in break, so their order does not
            // matter.
            case -1: {
                this.radio.lastBadHtml = lastBadHtml;
                break;
            }
            case -3: {
                this.radio.lastBadHtml = lastBadHtml;
                break;
            }
        }
    }
}
