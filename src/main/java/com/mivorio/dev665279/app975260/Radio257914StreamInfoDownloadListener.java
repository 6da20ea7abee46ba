/*
 * Ties one Radio257914 and one item to a StreamInfoTask download. A result always reaches
 * access$3100 with that item. A failure never does and at most stores its text in lastBadHtml, so
 * this listener gives the activity no other sign of the failure.
 */
package com.mivorio.dev665279.app975260;

/**
 * Callback for a stream info download started for one audio item.
 */
final class Radio257914StreamInfoDownloadListener implements StreamInfoTask.DownloadListener
{
	final Radio257914 radio;

	final AudioItem item;

	Radio257914StreamInfoDownloadListener(Radio257914 radio257914, AudioItem audioitem)
	{
		super();
		this.radio = radio257914;
		this.item = audioitem;
	}

	@Override
	public final void onStreamInfoDownloaded(StreamInfo streaminfo)
	{
		// Passes the item and its downloaded info back to the activity.
		Radio257914.access$3100(radio, item, streaminfo);
	}

	@Override
	public final void onDownloadFailed(String s, int i)
	{
		// Only codes -3 and -1 keep the failure text; other codes are ignored.
		if (i == -3 || i == -1)
		{
			radio.lastBadHtml = s;
		}
	}
}
