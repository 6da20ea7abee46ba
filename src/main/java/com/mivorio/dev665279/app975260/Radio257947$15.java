package com.mivorio.dev665279.app975260;

final class Radio257947$15 implements StreamInfoTask.DownloadListener {
	final Radio257947 radio;
	final AudioItem item;

	Radio257947$15(final Radio257947 outer, final AudioItem item) {
		this.radio = outer;
		this.item = item;
	}

	@Override
	public final void onDownloadFailed(final String html, final int errorType) {
		// Error types -3 and -1 both record the page in lastBadHtml; all other types are ignored.
		switch (errorType) {
			case -3:
			case -1:
				radio.lastBadHtml = html;
			default:
		}
	}

	@Override
	public final void onStreamInfoLoaded(final StreamInfo info) {
		radio.showTrackInfo(item, info);
	}
}
