/*
 * Runnable for Radio257891's no-lookup path, driven through the activity's static helpers in a
 * fixed order. finishTrackInfoRequest and prepareTrackInfoDialog run after the progress dialog is
 * removed and before any field is written. formatTrackInfo runs once all six fields hold this
 * item's values, and only then are showingTrackInfo set and dialog 2 shown.
 */
package com.mivorio.dev665279.app975260;

/**
 * Shows the track info dialog with only the item's own title and description, blanking every
 * looked-up field.
 */
final class Radio257891ShowTrackInfoRunnable implements Runnable
{
  final Radio257891 radio;
  final AudioItem item;

  Radio257891ShowTrackInfoRunnable(Radio257891 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio257891.finishTrackInfoRequest(this.radio);
    Radio257891.prepareTrackInfoDialog(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    // The item's description is used as is, since nothing else supplies one on this path.
    Radio257891 target = this.radio;
    AudioItem audioItem = this.item;
    target.trackInfoDescription = audioItem.description;
    Radio257891.formatTrackInfo(this.radio);
    // The flag is set just before showDialog(2), so any code reading it while the dialog is
    // prepared already sees it true.
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
