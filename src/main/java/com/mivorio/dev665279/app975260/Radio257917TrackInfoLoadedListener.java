/*
 * Fills the radio screen's track-info fields when track info arrives, then shows the detail
 * dialog. Title and description come from the audio item; artist, album and year come from the
 * info, or are empty when it is null; the shoutcast field is always cleared. Dialog 3 is removed
 * first, and dialog 2 is shown after the views refresh.
 */
package com.mivorio.dev665279.app975260;

/**
 * Builds a {@link TrackInfoListener} that refreshes radio views
 * and displays a dialog that shows the detailed track info
 */
final class Radio257917TrackInfoLoadedListener implements
		TrackInfoListener {
    private final Radio257917 radio;
    private final AudioItem item;

    Radio257917TrackInfoLoadedListener(final Radio257917 inRadio,
			final AudioItem inItem) {
		super();
		radio                             = inRadio;
		item                             = inItem;
	}

	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.removeDialog(3);
		radio.resetTrackInfoState();
		radio.trackInfoTitle     = item.title;

		if (null != info) {
			radio.trackInfoArtist    = info.artist;
			radio.trackInfoAlbum          = info.album;
			radio.trackInfoYear      = info.year;
		}
		else {
			radio.trackInfoArtist    = "";
			radio.trackInfoAlbum          = "";
			radio.trackInfoYear      = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription     = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}

}
