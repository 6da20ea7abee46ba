/*
 * Handles the end of a stream info download for one Radio257979 item. A completed download hands
 * the result and the item to Radio257979.fetchTrackInfo, and some status codes keep the url on the
 * activity.
 */
package com.mivorio.dev665279.app975260;

final class Radio257979StreamInfoDownloadListener
	implements StreamInfoTask.DownloadListener
{
	Radio257979StreamInfoDownloadListener(Radio257979 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	final Radio257979 radio;
    final AudioItem item;

    @Override
    public final void onDownloadComplete(StreamInfo streamInfo)
    {
		// Passes the downloaded info to fetchTrackInfo together with the item captured at
		// construction.
		Radio257979.fetchTrackInfo(radio, item, streamInfo);
    }

    @Override
    public final void onDownloadStatus(String url, int code)
    {
    	// Only codes -3 and -1 record the url. All other codes are ignored.
    	if(code == -3 || code == -1)
		{
    		radio.lastTrackInfoUrl = url;
		}
    }
}
