/*
 * Passes the outcome of a stream-info lookup for one track to the owning Radio257897's
 * showTrackInfo. Success passes the received StreamInfo, and an error first records the track's
 * uri, then passes StreamInfo.empty().
 */
package com.mivorio.dev665279.app975260;

final class Radio257897TrackInfoDownloadListener implements
	TrackInfoCallback
{
	final Radio257897 owner;
	final AudioItem track;

	Radio257897TrackInfoDownloadListener(Radio257897 owner, 
			AudioItem track)
	{
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onInfoReady(StreamInfo streamInfo)
	{
		this.owner.showTrackInfo(track, streamInfo);
	}

	@Override
	public final void onError(String error)
	{
		// A failed lookup keeps the track's uri in lastBadHtml, so the next request for it skips
		// the network, and shows the track with empty stream info.
		this.owner.lastBadHtml = track.uri;
		this.owner.showTrackInfo(track, StreamInfo.empty());
	}
}
