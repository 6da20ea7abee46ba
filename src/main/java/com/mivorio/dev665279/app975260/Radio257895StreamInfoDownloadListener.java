/*
 * StreamInfoTask.DownloadListener for one item. Received info goes to access$3100 together with
 * that item, while an error can at most record the html in lastBadHtml and never shows anything.
 */
package com.mivorio.dev665279.app975260;

final class Radio257895StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {

	final Radio257895 this$0;
	final AudioItem val$item;

	Radio257895StreamInfoDownloadListener(final Radio257895 radio, AudioItem item) {
		this$0 = radio;
		val$item = item;
	}

	@Override
	public final void onStreamInfoReceived(StreamInfo streamInfo) {
		Radio257895.access$3100(this$0, val$item, streamInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the page in lastBadHtml. Other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			// A later error with a matching code overwrites the html that was stored earlier.
			this$0.lastBadHtml = html;
		}
	}

}
