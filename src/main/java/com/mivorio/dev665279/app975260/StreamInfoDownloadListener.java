/*
 * Passes one item's stream-info download results to the radio: a result goes to showTrackInfoAsync
 * with the same item, and an error at most records the failing URL.
 */
package com.mivorio.dev665279.app975260;

final class StreamInfoDownloadListener implements 
StreamInfoTask.DownloadListener {
	final Radio257931 radio;
	final AudioItem item;
	
	StreamInfoDownloadListener(Radio257931 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onStreamInfo(StreamInfo result) {
		radio.showTrackInfoAsync(item, result);
	}

	@Override
	public void onError(final String urlValue, final int error) {
    	// Only error codes -3 and -1 remember the URL.
    	if(error == -3 || error == -1) {
    		// Other error codes leave lastFailedUrl unchanged.
    		radio.lastFailedUrl = urlValue;
    	}
    }
}
