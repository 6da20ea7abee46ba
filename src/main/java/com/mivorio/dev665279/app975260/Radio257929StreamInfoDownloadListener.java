/*
 * Routes a stream-info download for one AudioItem back to Radio257929. A StreamInfo goes with the
 * item to access$3100; an error can only store the string it was given in trackInfoUrl.
 */
package com.mivorio.dev665279.app975260;

final class Radio257929StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
	final Radio257929 radio;
	final AudioItem item;
	
	Radio257929StreamInfoDownloadListener(Radio257929 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo networkStreamInfo) {
		Radio257929.access$3100(this.radio, this.item, networkStreamInfo);
	}
	
	@Override
	public final void onError(String trackInfoUrl, int resultCode) {
		// Only result codes -3 and -1 record the URL. Any other error code is ignored.
		if (resultCode != -3 && resultCode != -1) return;
		
		radio.trackInfoUrl = trackInfoUrl;
	}
}
