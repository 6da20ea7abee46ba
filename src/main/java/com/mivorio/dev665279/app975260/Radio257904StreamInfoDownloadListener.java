/*
 * Receives stream info downloads for one Radio257904 item. A result goes to access$3100 together
 * with the item. An error only records a URL, and only for codes -3 and -1.
 */
package com.mivorio.dev665279.app975260;

/**
 * Listener that passes stream info for item back to radio.
 */
final class Radio257904StreamInfoDownloadListener implements StreamInfoLoader.DownloadListener
{
    final Radio257904 radio;
    final com.mivorio.dev665279.app975260.AudioItem item;

    Radio257904StreamInfoDownloadListener(Radio257904 radio1, com.mivorio.dev665279.app975260.AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(com.mivorio.dev665279.app975260.StreamInfo streaminfo)
    {
        Radio257904.access$3100(radio, item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the URL in lastBadUrl. All other codes are ignored.
        switch (i)
        {
        default:
            return;
        case -3: 
        case -1: 
            // Each matching error overwrites lastBadUrl, so only the most recent one is kept.
            radio.lastBadUrl = s;
            break;
        }
    }
}
