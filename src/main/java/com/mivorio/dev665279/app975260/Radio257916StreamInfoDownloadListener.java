/*
 * Connects one StreamInfoTask download to the Radio257916 in this$0 for the item in val$item.
 * Success always calls access$3100 with both. onError never does, so a failed download reaches the
 * activity only through lastBadHtml, and only for two codes.
 */
package com.mivorio.dev665279.app975260;

/**
 * Passes stream info for the captured item back to Radio257916.
 */
final class Radio257916StreamInfoDownloadListener implements StreamInfoTask.DownloadListener
{
    final AudioItem val$item;
    final Radio257916 this$0;

    Radio257916StreamInfoDownloadListener(Radio257916 this$0, AudioItem audioitem)
    {
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        Radio257916.access$3100(this$0, val$item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
    	// Only codes -3 and -1 store the message text in lastBadHtml. All other codes are ignored.
    	// Both cases fall through to the same statement.
    	switch (i)
    	{
    	case -3:
    	case -1:
    		this$0.lastBadHtml = s;
    	}
    }
}
