/*
 * Runnable that removes dialog 3 and the track-info error, stops tracking the audio service, fills
 * the owner's track-info fields from one track and then shows dialog 2.
 */
package com.mivorio.dev665279.app975260;

final class ShowTrackInfoRunnable implements Runnable
{
	final Radio257897 owner;
	final AudioItem track;

	ShowTrackInfoRunnable(Radio257897 owner, AudioItem track)
	{
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.removeTrackInfoError();
		this.owner.unregisterFromTrackingAudioService();
		this.owner.trackInfoTitle = track.title;
		// Blanked so values from a previously shown track do not carry into dialog 2.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = track.description;
		this.owner.setTrackTextColor();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
