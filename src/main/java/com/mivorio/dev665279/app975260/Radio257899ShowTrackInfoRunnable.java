/*
 * When run, opens dialog 2 for the captured item without any fetched metadata, using static
 * Radio257899 helpers that take the activity as their argument. Dialog 3 is removed and the fields
 * are reset first, and showingTrackInfo is raised just before showDialog.
 */
package com.mivorio.dev665279.app975260;

final class Radio257899ShowTrackInfoRunnable implements Runnable {
	final Radio257899 radio_257899;
  final AudioItem item;

Radio257899ShowTrackInfoRunnable(Radio257899 radio, AudioItem paramAudioItem)
  {
	radio_257899 = radio;
    item = paramAudioItem;
  }

  @Override
  public final void run() {
	  radio_257899.removeDialog(3);
	  Radio257899.resetTrackInfo(radio_257899);
	  
	  // Here the dialog is prepared before the fields are filled. The fields are then set and the
	  // views refreshed before dialog 2 is shown.
	  Radio257899.prepareTrackInfoDialog(radio_257899);

	  radio_257899.trackInfoTitle = item.title;
	  // Only the title and description are shown, and all other fields are blank.
	  radio_257899.trackInfoArtist = "";
	  radio_257899.trackInfoAlbum = "";
	  radio_257899.trackInfoYear = "";
	  radio_257899.trackInfoShoutcast = "";
	  radio_257899.trackInfoDescription = item.description;
      Radio257899.refreshTrackInfoViews(radio_257899);
      radio_257899.showingTrackInfo = true;
      radio_257899.showDialog(2);
  }
}
