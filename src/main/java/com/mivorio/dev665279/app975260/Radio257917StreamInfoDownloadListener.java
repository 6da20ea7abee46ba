package com.mivorio.dev665279.app975260;

/**
 * Forwards the results of a {@link StreamInfoTask} to the radio screen.
 */
final class Radio257917StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
	private final Radio257917 radio;
	private final AudioItem item;

	Radio257917StreamInfoDownloadListener(final Radio257917 inRadio,
			final AudioItem inItem) {
		super();
		radio = inRadio;
		item = inItem;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		// Shows info for the item this listener was built with, even if playback has moved on.
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(final String string, final int error) {
		// only these error codes remember the failed address
		switch (error) {
		// Any other code leaves lastFailedUrl holding its previous value.
		case -3:
		case -1:
			radio.lastFailedUrl = string;
			break;
		}
	}
}
