package com.mivorio.dev665279.app975260;

/**
 * Receives the stream-info result for one item.
 */
final class Radio257932$15 implements StreamInfoTask.DownloadListener
{

	final Radio257932 radio;
	final AudioItem item;

	Radio257932$15(Radio257932 radio,
					  AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onFailed(String s, int result2) {
		// Only results -3 and -1 keep the returned text. Other failures are ignored.
		if (result2 == -3 ||
		    result2 == -1) {
			radio.lastBadHtml = s;
		}
	}

}
