/*
 * When run, removes dialog 3 and opens dialog 2 for the captured item from its own title and
 * description, with artist, album, year and shoutcast blank. The outer activity is held in this$0,
 * which is declared with item at the end of the class.
 */
package com.mivorio.dev665279.app975260;

// Shows the track info dialog with only the item's own title and description.
final class Radio257902ShowTrackInfoRunnable implements Runnable
{
	Radio257902ShowTrackInfoRunnable(Radio257902 paramRadio257902, AudioItem paramAudioItem)
	{
		this$0 = paramRadio257902;
		item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		// Fills the same fields as the listener with no track info. Here, though, access$5400 runs
		// before the fields are set, not after.
		this$0.removeDialog(3);
		Radio257902.access$5200(this$0);
		Radio257902.access$5400(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Radio257902.access$5000(this$0);
		// Set before the dialog is shown.
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Radio257902 this$0;
	final AudioItem item;
}
