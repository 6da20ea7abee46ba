/*
 * Passes stream info for the AudioItem on to the owner through access$3100, and keeps the HTML of
 * a download whose status code is -3 or -1.
 */
package com.mivorio.dev665279.app975260;

final class Radio257940TrackInfoDownloadListener implements StreamInfoTask.DownloadListener
{
	final Radio257940 owner;
	final AudioItem item;

	Radio257940TrackInfoDownloadListener(Radio257940 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		Radio257940.access$3100(owner, item, streamInfo);
	}

	@Override
	public final void onDownloadStatus(String html, int r)
	{
		// Any other status code leaves lastBadHtml unchanged.
		switch (r)
		{
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
