package com.mivorio.dev665279.app975260;

final class Radio257889$15 implements StreamInfoTask.DownloadListener
{
	final Radio257889 radio;
	final AudioItem item;
	
	Radio257889$15(Radio257889 r, AudioItem i)
	{
		radio = r;
		item = i;
	}

	@Override
	public void onStreamInfo(StreamInfo info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public void onError(String data, int error)
	{
		// Only error codes -3 and -1 keep the returned data in lastBadHtml; other errors are
		// ignored.
		if (error == -3 || error == -1)
		{
			radio.lastBadHtml = data;
		}
	}
}
