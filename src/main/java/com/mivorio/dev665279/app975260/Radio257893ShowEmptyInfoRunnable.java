/*
 * Runnable for Radio257893's no-lookup path: it replaces the progress dialog (3) with the track
 * info dialog (2) for one captured item, taking title and description from the item and emptying
 * the Shoutcast field too.
 */
package com.mivorio.dev665279.app975260;

final class Radio257893ShowEmptyInfoRunnable implements Runnable {
	final Radio257893 outer;
	final AudioItem item;
	
	Radio257893ShowEmptyInfoRunnable(Radio257893 radio, AudioItem item)
	{
		this.outer = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Same steps as with track info, but artist, album and year are always empty here.
		outer.removeDialog(3);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		// The flag is set before the dialog is shown.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
