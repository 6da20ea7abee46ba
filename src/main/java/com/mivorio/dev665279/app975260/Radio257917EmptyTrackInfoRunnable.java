package com.mivorio.dev665279.app975260;

/**
 * Builds a {@link Runnable} that refreshes radio views
 * and displays a dialog that shows basic track info
 * without artist, album or year.
 */
final class Radio257917EmptyTrackInfoRunnable implements Runnable {
	private final Radio257917 radio;
	private final AudioItem item;

	Radio257917EmptyTrackInfoRunnable(final Radio257917 inRadio,
			final AudioItem inItem) {
		super();
		radio = inRadio;
		item = inItem;
	}

	@Override
	public final void run() {
		// This follows the same sequence as a null result in the loaded listener, except that
		// prepareTrackInfoDialog runs before the fields are filled.
		radio.removeDialog(3);
		radio.resetTrackInfoState();
		radio.prepareTrackInfoDialog();
		// Only title and description come from the item. The rest are cleared so values from an
		// earlier track don't show.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		// now show the new info in a dialog
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
