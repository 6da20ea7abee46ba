/*
 * Opens dialog 2 for one Radio257905 track without fetched metadata. run clears dialog 3 and calls
 * resetTrackInfo and prepareTrackInfoDialog. It then writes the six info fields from the track or
 * as blanks, calls checkTrackInfo, sets showingTrackInfo and shows the dialog.
 */
package com.mivorio.dev665279.app975260;

final class Radio257905ShowTrackInfoRunnable
  implements Runnable
{
  final Radio257905 owner;
  final AudioItem track;

  Radio257905ShowTrackInfoRunnable(Radio257905 paramRadio257905, AudioItem paramAudioItem)
  {
    this.owner = paramRadio257905;
    this.track = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Shows dialog 2 with only the track's own title and description; artist, album, year and
    // shoutcast stay empty.
    this.owner.removeDialog(3);
    this.owner.resetTrackInfo();
    this.owner.prepareTrackInfoDialog();
    this.owner.trackInfoTitle = this.track.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.track.description;
    this.owner.checkTrackInfo();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
