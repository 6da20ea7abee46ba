/*
 * Runnable for the no-lookup path of Radio257889's track info. It takes the activity from the
 * progress dialog (3) to the track info dialog (2) for one captured item. Every track field is
 * assigned before showDialog runs, so the dialog opens with this item's values and none left from
 * an earlier track.
 */
package com.mivorio.dev665279.app975260;

final class Radio257889ShowTrackInfoRunnable implements Runnable
{
	final Radio257889 radio;
	final AudioItem item;

	Radio257889ShowTrackInfoRunnable(Radio257889 r, AudioItem i)
	{
		radio = r;
		item = i;
	}

	/**
	 * Shows dialog 2 with only the item's title and description; the other fields are blanked.
	 */
	@Override
	public void run()
	{
		radio.removeDialog(3);
		
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.refreshTrackViews();
		
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
