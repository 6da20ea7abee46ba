/*
 * Fills the Radio257921 activity's track-info fields from an AudioItem alone and shows dialog 2.
 * Dialog 3 is removed, the pending task and item are cleared, title and description come from the
 * item, and every other field is emptied.
 */
package com.mivorio.dev665279.app975260;

final class Radio257921AssetFailureRunnable
implements Runnable
{
	final Radio257921 radio;
	final AudioItem item;

	Radio257921AssetFailureRunnable(Radio257921 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// The same result as a track-info callback that returned no info, but with the state reset
		// done first.
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.trackInfoScrollY = 0;
		radio.trackInfoTitle = item.title;
		// Empty strings so no earlier track's details remain.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.pendingTrackItem = null;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
