/*
 * Receives the outcome of a StreamInfoTask download for item. A success plays item with the
 * downloaded info, and some failure codes record the url in the radio's lastFailedUrl.
 */
package com.mivorio.dev665279.app975260;

final class Radio257946StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {

	final Radio257946	radio;
	final AudioItem		item;
	
	Radio257946StreamInfoDownloadListener(Radio257946 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(StreamInfo info) {
		radio.playItem(item, info);
	}
	
	@Override
	public final void onDownloadError(String url, int code) {
		// Only codes -3 and -1 record the failed url. All other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			radio.lastFailedUrl = url;
			break;
		}
	}
}
