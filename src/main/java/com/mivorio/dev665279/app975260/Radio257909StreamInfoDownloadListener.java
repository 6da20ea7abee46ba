/*
 * Receives stream info download results for one Radio257909 track. Downloaded info goes to the
 * static Radio257909.showTrackInfo. Errors only store text in lastBadHtml, for two codes.
 */
package com.mivorio.dev665279.app975260;

final class Radio257909StreamInfoDownloadListener
        implements StreamInfoTask.DownloadListener
{

    final Radio257909 radio;
    final AudioItem track;

    Radio257909StreamInfoDownloadListener(Radio257909 radioMain, AudioItem audioitem)
    {
        radio = radioMain;
        track = audioitem;
    }

    /**
     * Hands the downloaded stream info to Radio257909 for the track this listener was created for.
     */
    @Override
    public final void onDownloaded(StreamInfo streaminfo)
    {
        Radio257909.showTrackInfo(radio, track, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the text. Other codes are ignored.
        if (i == -3 || i == -1)
        {
            // Each matching error overwrites the previous value.
            radio.lastBadHtml = s;
        }
    }


}
