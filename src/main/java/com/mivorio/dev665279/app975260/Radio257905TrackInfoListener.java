/*
 * Fills Radio257905's track info fields for one track from a loaded TrackInfo and opens dialog 2.
 * Artist, album and year come from the result, title and description from the track, and shoutcast
 * is always blank.
 */
package com.mivorio.dev665279.app975260;

final class Radio257905TrackInfoListener
  implements TrackInfoListener
{
  final Radio257905 owner;
  final AudioItem track;

  Radio257905TrackInfoListener(Radio257905 paramRadio257905, AudioItem paramAudioItem)
  {
    this.owner = paramRadio257905;
    this.track = paramAudioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed and dialog 2 shown whether or not track info arrived.
    this.owner.removeDialog(3);
    this.owner.resetTrackInfo();
    this.owner.trackInfoTitle = this.track.title;
    // With a null result, dialog 2 still opens with title and description, and artist, album and
    // year left blank.
    if (paramTrackInfo != null)
    {
      this.owner.trackInfoArtist = paramTrackInfo.artist;
      this.owner.trackInfoAlbum = paramTrackInfo.album;
      this.owner.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.track.description;
    this.owner.checkTrackInfo();
    this.owner.showingTrackInfo = true;
    // Here prepareTrackInfoDialog follows the writes and the flag. The runnable calls it right
    // after resetTrackInfo instead.
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
  }
}
