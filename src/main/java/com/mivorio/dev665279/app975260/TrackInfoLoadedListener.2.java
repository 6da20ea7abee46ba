package com.mivorio.dev665279.app975260;

final class TrackInfoLoadedListener implements TrackInfoListener
{
	final Radio257897 owner;
	final AudioItem track;

	TrackInfoLoadedListener(Radio257897 owner, AudioItem track)
	{
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		this.owner.removeTrackInfoError();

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
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = track.description;

		this.owner.setTrackTextColor();
		this.owner.showingTrackInfo = true;
		this.owner.unregisterFromTrackingAudioService();
		this.owner.showDialog(2);
	}
}
