/*
 * Listener bound to one item. Stream info is passed with that item to radio.showTrackInfo, and an
 * error's text s is stored in radio.lastBadHtml only when the code i is -1 or -3.
 */
package com.mivorio.dev665279.app975260;

/**
 * Forwards stream info for the captured item to the radio screen.
 */
final class Radio257938StreamInfoDownloadListener implements StreamInfoDownloader.DownloadListener
{

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        // There is no null check here; streaminfo is forwarded as received.
        radio.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 keep the message, storing it in lastBadHtml. -2 and any other code
        // are ignored.
        switch (i)
        {
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
            radio.lastBadHtml = s;
            break;
        }
    }

    final Radio257938 radio;
    final AudioItem item;

    Radio257938StreamInfoDownloadListener(Radio257938 radio257938, AudioItem audioitem)
    {
        radio = radio257938;
        item = audioitem;
    }
}
