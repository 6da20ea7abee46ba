package com.mivorio.dev665279.app975260;

final class Radio257881DownloadListener implements
		StreamInfoTask.DownloadListener {

	final Radio257881 owner;
	final AudioItem item;

	Radio257881DownloadListener(Radio257881 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfoLoaded(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String errorMessage, int errorStatus) {
		// Only statuses -1 and -3 store the message on the owner. Any other status leaves
		// streamErrorMessage unchanged.
		switch (errorStatus) {
		case -3:
		case -1: {
			owner.streamErrorMessage = errorMessage;
			break;
		}
		default: {
			// other statuses are ignored
			break;
		}
		}
	}

}
