/*
 * Passes stream-info results for one AudioItem to a Radio257954: loaded info goes to
 * handleStreamInfo with that item, and an error only stores its message on radio, and only for
 * codes -3 and -1.
 */
package com.mivorio.dev665279.app975260;

final class Radio257954DownloadListener implements StreamInfoFetcher.DownloadListener {
	final Radio257954 radio;
	final AudioItem item;
	
	Radio257954DownloadListener(Radio257954 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfoLoaded(StreamInfo streamInfo) {
		radio.handleStreamInfo(item, streamInfo);
	}
	
	@Override
	public final void onError(String errorMessage, int errorCode) {
		//keep the message only for error codes -3 and -1
		switch (errorCode) {
			case -3:
			case -1:
				radio.errorMessage = errorMessage;
				break;
			default:
				break;
		}
	}
}
