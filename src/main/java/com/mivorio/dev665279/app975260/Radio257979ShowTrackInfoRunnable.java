/*
 * Shows dialog 2 for a Radio257979 item that has no track info. It closes dialog 3, resets the
 * track info state and updates the panel. It then writes the item's title and description with the
 * other fields blank, updates the views and only then shows dialog 2.
 */
package com.mivorio.dev665279.app975260;

final class Radio257979ShowTrackInfoRunnable
	implements Runnable
{
	Radio257979ShowTrackInfoRunnable(Radio257979 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	final Radio257979 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
    	// Shows only the item's own title and description, with the other fields empty.
    	radio.removeDialog(3);
		Radio257979.resetTrackInfoState(radio);
		// Unlike the TrackInfoListener path, the panel is updated here before showingTrackInfo is
		// set to true.
		Radio257979.updateTrackInfoPanel(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio257979.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
    }
}
