/*
 * Holds one Radio257913 and one audio item for a StreamInfoDownloader download. A result goes
 * straight to the activity's access$3100 together with that item. A failure never reaches
 * access$3100; at most it changes lastBadHtml.
 */
package com.mivorio.dev665279.app975260;

/**
 * Listener for one audio item. It passes stream info for that item on to access$3100.
 */
final class Radio257913StreamInfoDownloadListener implements StreamInfoDownloader.DownloadListener
{
    Radio257913StreamInfoDownloadListener(Radio257913 activity, AudioItem audioItem)
    {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        // streamInfo is handed on unchecked, so a null value reaches access$3100 as is.
        Radio257913.access$3100(radio, item, streamInfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Codes -1 and -3 keep the html in lastBadHtml. Code -2 and any other code are ignored.
        switch(code)
        {
        case -2: 
        default:
            return;

        case -1: 
        case -3: 
            radio.lastBadHtml = html;
            break;
        }
    }

    final Radio257913 radio;
    final AudioItem item;
}
