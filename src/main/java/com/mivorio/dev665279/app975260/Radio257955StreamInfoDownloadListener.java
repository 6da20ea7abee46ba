/*
 * Routes the outcome of a stream info download for one Radio257955 item. A result goes to
 * Radio257955.access$3100 together with that item, and a failure may store its text on the
 * activity.
 */
package com.mivorio.dev665279.app975260;

final class Radio257955StreamInfoDownloadListener
	implements StreamInfoTask.DownloadListener
{

	@Override
	public final void onStreamInfo(StreamInfo streaminfo)
	{
		Radio257955.access$3100(radio, item, streaminfo);
	}

	@Override
	public final void onDownloadError(String s, int i)
	{
		// Only codes -1 and -3 keep the returned text in lastBadHtml. Code 0 and all other codes
		// ignore it.
		switch (i)
		{
		case 0:
		default:
			return;

		case -1: 
		case -3: 
			break;
		}
		radio.lastBadHtml = s;
	}

	final Radio257955 radio;
	final AudioItem item;

	Radio257955StreamInfoDownloadListener(Radio257955 radio , AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}
}
