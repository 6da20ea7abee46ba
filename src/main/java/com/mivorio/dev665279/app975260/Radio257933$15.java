package com.mivorio.dev665279.app975260;

final class Radio257933$15 implements StreamInfoTask.DownloadListener {

    final Radio257933 radio;
    final AudioItem item;

    Radio257933$15(Radio257933 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Radio257933.access$3100(radio, item, streamInfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message in lastBadHtml. All other codes are ignored.
        switch (i) {
		case -3:
		case -1:
			radio.lastBadHtml = s;
			break;
		}

    }
}
