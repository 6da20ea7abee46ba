/*
 * Receives stream info download results for one Radio257906 item. Stream info goes to access$3100
 * with the item, and result codes only record text.
 */
package com.mivorio.dev665279.app975260;

/**
 * Forwards stream info for one item to its Radio257906.
 */
final class Radio257906StreamInfoDownloadListener implements StreamInfoTask.DownloadListener
{

    final Radio257906 radio;
    final AudioItem item;

    Radio257906StreamInfoDownloadListener(Radio257906 radio1, AudioItem audioitem)
    {
        super();
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onDownloadResult(String s, int i)
    {
        // The downloaded text is kept only for result codes -3 and -1. Other codes leave
        // lastBadHtml unchanged.
        if (i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        // The item passed on is the one captured at construction, not one looked up again.
        Radio257906.access$3100(radio, item, streaminfo);
    }
}
