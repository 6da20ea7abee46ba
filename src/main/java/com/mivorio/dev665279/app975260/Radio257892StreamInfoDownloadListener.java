/*
 * Bridges StreamInfoTask back to Radio257892 for one captured item: a result goes to access$3100
 * together with that item, and an error at most records its message in the activity's lastBadHtml.
 * Example: an error with code -2 changes nothing.
 */
package com.mivorio.dev665279.app975260;

final class Radio257892StreamInfoDownloadListener implements StreamInfoTask.DownloadListener
{
    Radio257892StreamInfoDownloadListener(Radio257892 radio257892, AudioItem audioitem)
    {
        radio = radio257892;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        Radio257892.access$3100(radio, item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the message s in lastBadHtml. Other codes are ignored.
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    final AudioItem item;
    final Radio257892 radio;
}
