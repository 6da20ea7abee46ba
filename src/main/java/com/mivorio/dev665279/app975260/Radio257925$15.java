package com.mivorio.dev665279.app975260;

final class Radio257925$15 implements StreamInfoDownloader.DownloadListener {
    final Radio257925 outer;
    final AudioItem item;

    Radio257925$15(Radio257925 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // The stream info goes back to the outer class along with the item that requested it.
        Radio257925.access$3100(this.outer, this.item, streamInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only these error codes record the URL
        switch (i) {
            case -3:
            case -1:
                // Other codes leave lastFailedUrl unchanged.
                this.outer.lastFailedUrl = str;
            default:
        }
    }
}
