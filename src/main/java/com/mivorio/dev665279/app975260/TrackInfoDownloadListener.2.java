package com.mivorio.dev665279.app975260;

final class TrackInfoDownloadListener implements
	StreamInfoTask.DownloadListener
{
	final Radio257897 owner;
	final AudioItem track;

	TrackInfoDownloadListener(Radio257897 trackInfoDownloadListener, 
			AudioItem track)
	{
		this.owner = trackInfoDownloadListener;
		this.track = track;
	}

	@Override
	public final void onStreamInfo(StreamInfo owner)
	{
		Radio257897.access$3100(this.owner, track, owner);
	}

	@Override
	public final void onStatus(String html, int status)
	{
		// Only statuses -3 and -1 keep the html in lastBadHtml; any other status leaves the
		// previous value.
		if (status != -3 && status != -1)
		{
			return;
		}
		this.owner.lastBadHtml = html;
	}
}
