/*
 * Serves TrackInfoListener for one captured item on Radio257919, filling the six trackInfo fields
 * and opening dialog 2 for a result and a null alike. After access$5200 and the field writes it
 * calls access$5000, sets the flag, then calls access$5400 before showDialog(2).
 * Radio257919ShowTrackInfoRunnable calls access$5400 before writing fields.
 */
package com.mivorio.dev665279.app975260;

final class Radio257919TrackInfoListener
  implements TrackInfoListener
{
  final Radio257919 radio;
  final AudioItem item;

  Radio257919TrackInfoListener(Radio257919 radio257919, AudioItem audioItem)
  {
    this.radio = radio257919;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo info)
  {
    // Dialog 3 is removed before the track info fields are filled.
    this.radio.removeDialog(3);
    Radio257919.access$5200(this.radio);
    // The title and description always come from the item, not from the loaded info.
    this.radio.trackInfoTitle = this.item.title;
    if (info != null) {
      this.radio.trackInfoArtist = info.artist;
      this.radio.trackInfoAlbum = info.album;
      this.radio.trackInfoYear = info.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // Cleared on both branches; info supplies nothing for shoutcast.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio257919.access$5000(this.radio);
    // The flag is set before dialog 2 is shown.
    this.radio.showingTrackInfo = true;
    Radio257919.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
