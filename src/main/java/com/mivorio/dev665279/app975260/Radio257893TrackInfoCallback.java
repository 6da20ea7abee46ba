/*
 * Applies a track metadata result for one captured item to Radio257893's fields and shows dialog 2
 * in place of dialog 3. Title and description always come from the item, and the Shoutcast field
 * is always cleared. onError reuses onInfoReady(null), so a failed lookup still opens the dialog.
 */
package com.mivorio.dev665279.app975260;

final class Radio257893TrackInfoCallback implements TrackInfoCallback {
	final Radio257893 outer;
	final AudioItem item;
	
	Radio257893TrackInfoCallback(Radio257893 radio, AudioItem item)
	{
		this.outer = radio;
		this.item = item;
	}
	
	@Override
	public final void onInfoReady(StreamInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.trackTitle = item.title;
		// Without track info, artist, album and year are set to empty strings, so values from an
		// earlier track do not show.
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	@Override
	public final void onError(String error)
	{
		onInfoReady(null);
	}
}
