/*
 * Fills the owner's track-info fields from the AudioItem alone, with its title and description and
 * empty artist, album, year and shoutcast values, then marks track info as showing and opens
 * dialog 2.
 */
package com.mivorio.dev665279.app975260;

final class Radio257940ShowInfoRunnable implements Runnable
{
	final Radio257940 owner;
	final AudioItem item;

	Radio257940ShowInfoRunnable(Radio257940 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Close the download progress dialog (3) and show the track info dialog (2)
		owner.removeDialog(3);
		Radio257940.access$5200(owner);
		Radio257940.access$5400(owner);
		owner.trackInfoTitle = item.title;
		// Empty strings replace any values left from a previously shown track, since the AudioItem
		// supplies none of these.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio257940.access$5000(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
