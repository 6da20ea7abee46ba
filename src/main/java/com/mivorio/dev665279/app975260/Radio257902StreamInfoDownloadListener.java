/*
 * Listens for one item's stream info download. A result goes to Radio257902.access$3100 together
 * with the item captured at construction. An error never closes a dialog or shows anything, and
 * can only update lastBadHtml.
 */
package com.mivorio.dev665279.app975260;

// Inner class to provide a (partial) listener for the stream info.
final class Radio257902StreamInfoDownloadListener implements StreamInfoTask.DownloadListener
{
	Radio257902StreamInfoDownloadListener(Radio257902 paramRadio257902, AudioItem paramAudioItem)
	{
		this$0 = paramRadio257902;
		item = paramAudioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) 
	{
		// Hands the stream info to the outer activity together with the item it was requested for.
		Radio257902.access$3100(this$0, item, streamInfo);
	}

	@Override
	public final void onError(String error, int errorCode) 
	{
		switch (errorCode)
		{
		// Only error codes -3 and -1 keep the error text in lastBadHtml. Other codes are ignored.
		case -3:
		case -1:
			this$0.lastBadHtml = error;
			break;
		}
	}

	final Radio257902 this$0;
	final AudioItem item;
}
