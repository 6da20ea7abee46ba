/*
 * TrackInfoListener that turns one item's looked-up tags into Radio257942's track fields and opens
 * dialog 2. Dialog 3 is removed and catchTrackinfo runs before any field is written;
 * populateTrackInfoCover, the showingTrackInfo flag and lockWifi follow the writes, and
 * showDialog(2) is last.
 */
package com.mivorio.dev665279.app975260;

final class Radio257942TrackInfoListener
  implements TrackInfoListener
{

    final Radio257942 radio;
    final AudioItem item;

    Radio257942TrackInfoListener(Radio257942 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo mTrackInfo)
    {
        radio.removeDialog(3);
        radio.catchTrackinfo();
        radio.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year blanked so values
        // from an earlier track are not shown. Title and description always come from the item.
        if(mTrackInfo == null){
	        radio.trackInfoArtist = "";
	        radio.trackInfoAlbum = "";
	        radio.trackInfoYear = "";
        	}
        else{
            TrackInfo info = mTrackInfo;
            
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        	}
        
        // Cleared on both paths; the tags never supply shoutcast text.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.populateTrackInfoCover();
        radio.showingTrackInfo = true;
        radio.lockWifi();
        radio.showDialog(2);
    }
}
