/*
 * DownloadListener for one Radio257942 item: a result is handed to radio.showTrackInfo with the
 * item, while an error at most records its message. No error path opens a dialog or shows a toast.
 */
package com.mivorio.dev665279.app975260;

final class Radio257942StreamInfoDownloadListener
  implements StreamInfoTask.DownloadListener
{
    final Radio257942 radio;
    final AudioItem item;

    Radio257942StreamInfoDownloadListener(Radio257942 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamInfo pStreamInfo)
    {
        // The result goes through unchanged, null included.
        radio.showTrackInfo(item, pStreamInfo);
    }

    @Override
    public final void onError(String pMessage, int pStatus)
    {
        // Only statuses -1 and -3 record the message in lastBadHtml; every other status is
        // ignored.
        switch (pStatus)
        {
            default:
                return;

            case -1:
            case -3: 
                break;
        }
        radio.lastBadHtml = pMessage;
    }
}
