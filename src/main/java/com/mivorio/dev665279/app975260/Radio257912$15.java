package com.mivorio.dev665279.app975260;

final class Radio257912$15 implements DownloadListener {
    final Radio257912 this$0;
    final AudioItem val$item;

    Radio257912$15(Radio257912 radio257912, AudioItem item) {
        this$0 = radio257912;
        val$item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Radio257912.showTrackInfo(this$0, val$item, streamInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the URL in lastBadUrl; all other codes are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this$0.lastBadUrl = url;
        }
    }
}
