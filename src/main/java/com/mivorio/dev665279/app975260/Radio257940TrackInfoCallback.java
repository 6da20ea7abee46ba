/*
 * Fills the owner's track-info fields once a TrackInfo lookup returns, taking title and
 * description from the AudioItem and artist, album and year from the TrackInfo, then sets
 * showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev665279.app975260;

final class Radio257940TrackInfoCallback implements TrackInfoListener
{
	final Radio257940 owner;
	final AudioItem item;

	Radio257940TrackInfoCallback(Radio257940 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo)
	{
		// Close the download progress dialog (3) and show the track info dialog (2)
		owner.removeDialog(3);
		Radio257940.access$5200(owner);
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty instead of
		// stale values.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio257940.access$5000(owner);
		owner.showingTrackInfo = true;
		Radio257940.access$5400(owner);
		owner.showDialog(2);
	}
}
