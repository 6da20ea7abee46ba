/*
 * Turns a lookup result for one Radio257880 and AudioItem into the outer's trackInfo fields, then
 * replaces dialog 3 with dialog 2. Title and description always come from the item, and artist,
 * album and year come from the result or are blank.
 */
package com.mivorio.dev665279.app975260;

final class Radio257880TrackInfoListener implements TrackInfoListener
{
    final Radio257880 outer;
    final AudioItem item;
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        
        // No reset method is called here, so all six track fields are assigned one by one below.
        outer.hideLoadingDialog();
        
        outer.trackInfoTitle = item.title;
        
        // A null trackInfo blanks artist, album and year instead of keeping values from an earlier
        // track.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        
        // Cleared on every path.
        outer.trackInfoShoutcast = "";
        
        outer.trackInfoDescription = item.description;
        
        // updateTrackOnSite runs after all six fields are set and before showingTrackInfo and
        // resetSleepTimer.
        outer.updateTrackOnSite();
        
        outer.showingTrackInfo = true;
        
        outer.resetSleepTimer();
        
        // All track fields are set before showDialog(2) so the dialog reads this track's values.
        outer.showDialog(2);
    }
    
    Radio257880TrackInfoListener(final Radio257880 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
}
