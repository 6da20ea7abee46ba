/*
 * Turns a tag lookup result for the captured item into the activity's track info fields and opens
 * dialog 2. A null result is handled like an empty one, so the dialog still opens. access$5200
 * runs before the fields are set, then access$5000 and access$5400 run after them, just before
 * showDialog(2).
 */
package com.mivorio.dev665279.app975260;

// Inner class to provide a listener for the artist/track info.
final class Radio257902TrackInfoListener implements TrackInfoListener
{
	Radio257902TrackInfoListener(Radio257902 paramRadio257902, AudioItem paramAudioItem)
	{
		this$0 = paramRadio257902;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
		this$0.removeDialog(3);
		Radio257902.access$5200(this$0);
		this$0.trackInfoTitle = item.title;
		// Without track info, only the item's title and description are left to show.
		if (trackInfo != null) 
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} 
		else 
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always empty for track info from this listener.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Radio257902.access$5000(this$0);
		// Set before the dialog is shown.
		this$0.showingTrackInfo = true;
		Radio257902.access$5400(this$0);
		this$0.showDialog(2);
	}

	final Radio257902 this$0;
	final AudioItem item;
}
