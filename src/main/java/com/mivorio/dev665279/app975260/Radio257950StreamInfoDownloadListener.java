/*
 * Listener for a StreamInfoTask download of one item in Radio257950. Stream info goes to
 * showTrackInfo with that item, and an error only records the returned html in lastBadHtml for two
 * codes.
 */
package com.mivorio.dev665279.app975260;

final class Radio257950StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {

	final AudioItem item;
	final Radio257950 radio;
	Radio257950StreamInfoDownloadListener(Radio257950 radio1, AudioItem audioitem)
	{
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void onError(String html, int httpCode)
	{
		// Only codes -3 and -1 keep the returned html. Other codes are ignored.
		if (httpCode == -3 || httpCode == -1)
			radio.lastBadHtml = html;
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		radio.showTrackInfo(item, info);
	}
}
