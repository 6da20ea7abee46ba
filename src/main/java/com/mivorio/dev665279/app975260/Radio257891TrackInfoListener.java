/*
 * Applies a track metadata result to Radio257891 for one captured item. The order is fixed: the
 * progress dialog is removed and finishTrackInfoRequest runs first. Then all six fields are
 * written and formatTrackInfo formats them. prepareTrackInfoDialog and showDialog(2) come last,
 * after showingTrackInfo is set.
 */
package com.mivorio.dev665279.app975260;

/**
 * Fills the track info fields from a lookup result and shows dialog 2 in place of dialog 3.
 */
final class Radio257891TrackInfoListener implements TrackInfoListener
{
  final Radio257891 radio;
  final AudioItem item;

  Radio257891TrackInfoListener(Radio257891 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    Radio257891.finishTrackInfoRequest(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and year blanked so the previous
    // track's values don't remain.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // Always cleared, since this path has no Shoutcast data.
    this.radio.trackInfoShoutcast = "";
    // The description always comes from the item, since only artist, album and year are read from
    // the result.
    this.radio.trackInfoDescription = this.item.description;
    Radio257891.formatTrackInfo(this.radio);
    this.radio.showingTrackInfo = true;
    Radio257891.prepareTrackInfoDialog(this.radio);
    this.radio.showDialog(2);
  }
}
