/*
 * Passes a stream-info download result for one item to the outer activity, and records the URL for
 * some errors.
 */
package com.mivorio.dev665279.app975260;

final class Radio257945StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
	Radio257945StreamInfoDownloadListener(Radio257945 radioActivity, AudioItem item) {
		this.outer = radioActivity;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo info) {
		// The stored item goes with the info, so the result stays tied to the item this listener
		// was built for.
		this.outer.onDownloadCompleted(this.item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the failed URL; any other code is ignored.
		switch (code) {
		case -3:
		case -1:
			this.outer.lastFailedUrl = url;
			return;
		default:
			return;
		}
	}
	
	final Radio257945 outer;
	final AudioItem item;
}
