/*
 * Turns a tag lookup for the captured item into the activity's track info fields and shows dialog
 * 2, removing dialog 3 first. A null result takes the same path, so a failed lookup still opens
 * the dialog with the item's title and description. The helpers are static Radio257899 methods
 * that take the activity.
 */
package com.mivorio.dev665279.app975260;

final class Radio257899TrackInfoListener implements TrackInfoListener {
	final Radio257899 radio_257899;
	final AudioItem item;

Radio257899TrackInfoListener(Radio257899 radio, AudioItem paramAudioItem)
  {
	radio_257899 = radio;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
	  radio_257899.removeDialog(3);
	  // Reset happens first, so no value from a previous track survives.
	  Radio257899.resetTrackInfo(radio_257899);
	  radio_257899.trackInfoTitle = item.title;
      if (trackInfo != null) {
    	  radio_257899.trackInfoArtist = trackInfo.artist;
    	  radio_257899.trackInfoAlbum = trackInfo.album;
    	  radio_257899.trackInfoYear = trackInfo.year;
      } else {
    	  radio_257899.trackInfoArtist = "";
    	  radio_257899.trackInfoAlbum = "";
    	  radio_257899.trackInfoYear = "";
      }
      // The Shoutcast field is always cleared for items from this source.
      radio_257899.trackInfoShoutcast = "";
      // The description always comes from the item, never from trackInfo.
      radio_257899.trackInfoDescription = item.description;
      Radio257899.refreshTrackInfoViews(radio_257899);
      radio_257899.showingTrackInfo = true;
      // The dialog is prepared after the views are refreshed and before dialog 2 is shown.
      Radio257899.prepareTrackInfoDialog(radio_257899);
      radio_257899.showDialog(2);
  }
}
