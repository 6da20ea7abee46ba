/*
 * StreamDownloader callback for one Radio257886 and AudioItem. onResolved passes the info and the
 * item to Radio257886.access$3100, and onError may keep the HTML on the owner.
 */
package com.mivorio.dev665279.app975260;

final class Radio257886StreamInfoDownloadListener implements StreamDownloader.DownloadListener
{
    final Radio257886 owner;
    final AudioItem item;

    Radio257886StreamInfoDownloadListener(final Radio257886 RADIO257886, final AudioItem AUDIO_ITEM)
    {
        owner = RADIO257886;
        item = AUDIO_ITEM;
    }

    @Override
    public final void onResolved(final StreamInfo STREAM_INFO)
    {
        // The item fixed at construction is passed with every resolved result.
        Radio257886.access$3100(owner, item, STREAM_INFO);
    }

    @Override
    public final void onError(final String HTML, final int ERROR_CODE)
    {
        // Only error codes -3 and -1 keep the returned HTML on the owner; other codes are ignored.
        if(ERROR_CODE == -3 || ERROR_CODE == -1)
        {
            owner.lastBadHtml = HTML;
        }
    }
}
