/*
 * Passes a stream info result, with the item captured at construction, to Radio257901.access$3100.
 * Status updates touch nothing in the activity besides streamErrorMessage.
 */
package com.mivorio.dev665279.app975260;

final class Radio257901StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
	final /* synthetic */ Radio257901 activity;
	final /* synthetic */ AudioItem item;
	
	Radio257901StreamInfoDownloadListener(Radio257901 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		Radio257901.access$3100(this.activity, this.item, streamInfo);
	}

	@Override
	public final void onStatusUpdate(String message, int code)
	{
		// Only codes -3 and -1 store the message in streamErrorMessage. All other codes are
		// ignored.
		switch (code)
		{
		case -3:
		case -1:
			// A later -3 or -1 update overwrites the earlier message.
			this.activity.streamErrorMessage = message;
			break;
		default:
		}
	}
}
