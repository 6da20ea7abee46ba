package com.mivorio.dev665279.app975260;

final class Radio257881DownloadListener implements
		TrackInfoCallback {

	final Radio257881 owner;
	final AudioItem item;

	Radio257881DownloadListener(Radio257881 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoReady(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String errorMessage) {
		// The stream's URL is stored on the owner, so it is not queried again, and the dialog
		// opens with empty stream info.
		owner.lastBadUrl = item.uri;
		owner.showTrackInfo(item, StreamInfo.empty());
	}

}
