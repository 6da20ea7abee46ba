/*
 * Forwards the stream info download outcome for one track to the owning activity.
 */
package com.mivorio.dev665279.app975260;

/* Receives the stream info download result for a track */
final class StreamDownloadListener implements StreamInfoDownloader.DownloadListener {	
	

	private final Radio257926 owner;
	private final AudioItem item;
	
	StreamDownloadListener(Radio257926 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override public final void onDownloadFinished(StreamInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override public final void onDownloadError(String url, int response) {
		// Only codes -3 and -1 store the failing URL in lastErrorHtml; any other code is ignored.
		switch(response) {
		case -3:
		case -1:
			owner.lastErrorHtml = url;			
		}
	}
}
