/*
 * TrackInfoCallback that routes one item's stream lookup result to owner.showTrackInfo, so success
 * and failure both end in the same display call.
 */
package com.mivorio.dev665279.app975260;

/**
 * Hands the downloaded stream info for one item back to its owner.
 */
final class Radio257939TrackDownloadListener
    implements TrackInfoCallback
{
    Radio257939TrackDownloadListener(final Radio257939 owner, final AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoReady(final StreamInfo info)
    {
        // info is passed through unchanged; the owner decides how to show it.
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(final String error)
    {
        // A failed lookup keeps the item's address in owner.lastBadHtml, so it is not queried
        // again, and shows the item without stream info.
        this.owner.lastBadHtml = this.item.uri;
        this.owner.showTrackInfo(this.item, StreamInfo.empty());
    }

    final Radio257939 owner;
    final AudioItem item;
}
