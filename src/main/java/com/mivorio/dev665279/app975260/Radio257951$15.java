package com.mivorio.dev665279.app975260;

/**
 * Download callbacks for one item's stream info.
 */
final class Radio257951$15 implements StreamInfoTask.DownloadListener {
	final Radio257951 radio;
	
	final AudioItem item;

	// +++++++++++++++++++++++++++++++ constructors ++++++++++++++++++++++++++++++

	Radio257951$15(Radio257951 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onFailed(String description, int problemCode) {
		// Only problem codes -3 and -1 keep the description; all other failures are ignored.
		if (problemCode == -3 || problemCode == -1) {
			radio.lastBadHtml = description;
		}
	}

}
