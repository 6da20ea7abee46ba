/*
 * Replaces dialog 3 with dialog 2 on a Radio257880, using only the AudioItem's title and
 * description. It calls resetSleepTimer before filling the fields, while
 * Radio257880TrackInfoListener calls it after showingTrackInfo is set. Both call updateTrackOnSite
 * once the fields are in place.
 */
package com.mivorio.dev665279.app975260;

final class Radio257880ShowTrackInfoRunnable implements Runnable
{
    final Radio257880 outer;
    final AudioItem item;
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        
        outer.hideLoadingDialog();
        
        outer.resetSleepTimer();
        
        outer.trackInfoTitle = item.title;
        
        // No track info is fetched on this path, so artist, album, year and shoutcast are always
        // blank. Only the title and description come from the item.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        
        outer.trackInfoShoutcast = "";
        
        outer.trackInfoDescription = item.description;
        
        outer.updateTrackOnSite();
        
        outer.showingTrackInfo = true;
        
        outer.showDialog(2);
    }
    
    Radio257880ShowTrackInfoRunnable(final Radio257880 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
}
