package com.mivorio.dev665279.app975260;

/**
 * Hands the downloaded stream info for one item back to its owner.
 */
final class TrackDownloadListener
    implements StreamInfoDownloader.DownloadListener
{
    TrackDownloadListener(final Radio257939 owner, final AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfoLoaded(final StreamInfo info)
    {
        Radio257939.access$3100(this.owner, this.item, info);
    }

    @Override
    public final void onDownloadError(final String page, final int status)
    {
        // Only statuses -1 and -3 keep the page in owner.lastBadHtml. Other errors are dropped.
        if(status != -1 && status != -3) {
            return;
        } else {
            this.owner.lastBadHtml = page;
            return;
        }
    }

    final Radio257939 owner;
    final AudioItem item;
}
