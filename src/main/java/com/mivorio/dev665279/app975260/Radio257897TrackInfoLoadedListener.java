/*
 * Applies the result of a track-info lookup for one track to the owning Radio257897. It closes
 * progress dialog 3, fills the trackInfo fields from the track and the info, and opens dialog 2.
 */
package com.mivorio.dev665279.app975260;

final class Radio257897TrackInfoLoadedListener implements TrackInfoCallback
{
	final Radio257897 owner;
	final AudioItem track;

	Radio257897TrackInfoLoadedListener(Radio257897 owner, AudioItem track)
	{
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onInfoReady(StreamInfo trackInfo)
	{
		this.owner.removeDialog(3);

		this.owner.trackInfoTitle = track.title;
		// With no track info, artist, album and year become empty strings so values from an
		// earlier track are not shown. Title and description always come from the track.
		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// The shoutcast field is always emptied, since this path never carries stream-server
		// figures.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = track.description;

		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

	@Override
	public final void onError(String error)
	{
		// An error is treated as a lookup that found nothing, so the dialog still opens with the
		// track's title and description.
		onInfoReady(null);
	}
}
