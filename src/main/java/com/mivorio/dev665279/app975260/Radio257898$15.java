package com.mivorio.dev665279.app975260;

final class Radio257898$15 implements StreamInfoTask.DownloadListener {
    final Radio257898 radio;
    final AudioItem item;
    Radio257898$15(Radio257898 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Radio257898.access$3100(radio, this.item, streamInfo);
    }

    @Override
    public final void onError(String url, int responseCode) {
        // Only codes -3 and -1 record the failed url; every other code is ignored.
        switch (responseCode) {
            case -3:
                // fall thru
            case -1:
                radio.lastFailedUrl = url;
                break;
            default:
                // nothing
        }
    }
}
