package com.mivorio.dev665279.app975260;

final class TrackResolveListener implements StreamInfoTask.DownloadListener 
{
	final Radio257910 radio;
	final AudioItem item;

	TrackResolveListener(Radio257910 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int httpcode) {
		// Only codes -3 and -1 keep the returned html; all other codes are ignored.
		switch (httpcode) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
}
