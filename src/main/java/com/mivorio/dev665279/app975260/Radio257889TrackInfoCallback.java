/*
 * Callback for a track metadata lookup on one item of Radio257889. It writes the result into the
 * activity's track fields and swaps the progress dialog for the track info dialog. Title and
 * description always come from the captured item, since only artist, album and year are read from
 * the result, and the Shoutcast field is always emptied.
 */
package com.mivorio.dev665279.app975260;

final class Radio257889TrackInfoCallback implements TrackInfoCallback
{
	final Radio257889 radio;
	final AudioItem item;
	
	Radio257889TrackInfoCallback(Radio257889 r, AudioItem i)
	{
		radio = r;
		item = i;
	}

	/**
	 * Closes dialog 3 and refills the track fields before showing dialog 2.
	 */
	@Override
	public void onInfoReady(StreamInfo track)
	{
		radio.removeDialog(3);
		
		radio.clearTrackInfo();
		radio.trackTitle = item.title;
		// A null track leaves artist, album and year empty rather than stale.
		if (track != null)
		{
			radio.trackArtist = track.artist;
			radio.trackAlbum = track.album;
			radio.trackYear = track.year;
		}
		else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		} 
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.refreshTrackViews();
		
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}

	@Override
	public void onError(String error)
	{
		// A failure takes the null-result path, so the dialog still opens, with artist, album and
		// year blank.
		onInfoReady(null);
	}
}
