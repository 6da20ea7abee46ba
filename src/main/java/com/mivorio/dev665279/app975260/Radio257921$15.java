package com.mivorio.dev665279.app975260;

final class Radio257921$15
implements StreamInfoTask.DownloadListener
{
	final Radio257921 radio;
	final AudioItem item;

	Radio257921$15(Radio257921 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		Radio257921.onStreamInfo(radio, item, info);
	}

	@Override
	public final void onError(String url, int exceptionId)
	{
		// Only codes -3 and -1 record the failing URL. All other codes are ignored.
		switch (exceptionId)
		{
		case -3:
		case -1:
			radio.streamErrorUrl = url;
			break;
		default:
			break;
		}
	}
}
