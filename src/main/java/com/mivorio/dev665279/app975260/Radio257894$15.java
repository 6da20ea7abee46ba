package com.mivorio.dev665279.app975260;

final class Radio257894$15 implements StreamInfoTask.DownloadListener {

    @Override
    public final void onDownloadError(String url, int responseCode) {
    	switch (responseCode) {
    	// Only response codes -3 and -1 record the URL in lastBadHtml. Every other code is
    	// ignored.
    	case -3:
    	case -1:
    		outer.lastBadHtml = url;
    		break;
    	}
    }

    @Override
    public final void onDownloadComplete(StreamInfo streamInfo) {
    	outer.showTrackInfo(item, streamInfo);
    }
    
    final Radio257894 outer;
    final AudioItem item;

    Radio257894$15(Radio257894 radio257894, AudioItem audioitem) {
        outer = radio257894;
        item = audioitem;
    }
}
