/*
 * Receives stream info download results for one Radio257908 item. Completed downloads go to
 * owner.showTrackInfo with the item. Errors only record text, for two codes, and show nothing.
 */
package com.mivorio.dev665279.app975260;

final class Radio257908StreamInfoDownloadListener
    implements StreamInfoTask.DownloadListener
{

    final Radio257908 owner;
    final AudioItem item;

    Radio257908StreamInfoDownloadListener(Radio257908 radio257908, AudioItem audioitem)
    {
        owner = radio257908;
        item = audioitem;
    }

    @Override
    public final void onDownloadComplete(StreamInfo streaminfo)
    {
        owner.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onDownloadError(String s, int i)
    {
        // Only error codes -1 and -3 store the text in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1)
        {
            owner.lastBadHtml = s;
        }
    }
}
