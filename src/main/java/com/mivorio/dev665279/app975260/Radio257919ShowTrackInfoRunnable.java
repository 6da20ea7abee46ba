/*
 * Opens dialog 2 on Radio257919 for one captured item without using looked-up info. The run
 * removes dialog 3, calls access$5200 and access$5400, and writes the six trackInfo fields. Once
 * they are all set it calls access$5000, and only then sets showingTrackInfo and calls
 * showDialog(2).
 */
package com.mivorio.dev665279.app975260;

final class Radio257919ShowTrackInfoRunnable
  implements Runnable
{
  final Radio257919 radio;
  final AudioItem item;

  Radio257919ShowTrackInfoRunnable(Radio257919 radio257919, AudioItem audioItem)
  {
    this.radio = radio257919;
    this.item = audioItem;
  }

  /**
   * Fallback that shows dialog 2 with only the item's title and description. All other track
   * fields are blank.
   */
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio257919.access$5200(this.radio);
    Radio257919.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio257919.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
