/*
 * Receives stream info download results for one Radio257905 track. A loaded StreamInfo goes
 * straight to owner.showTrackInfo with the track. Errors never open a dialog and record text for
 * only two codes.
 */
package com.mivorio.dev665279.app975260;

final class Radio257905StreamInfoDownloadListener
  implements StreamInfoTask.DownloadListener
{
  final Radio257905 owner;
  final AudioItem track;

  Radio257905StreamInfoDownloadListener(Radio257905 paramRadio257905, AudioItem paramAudioItem)
  {
    this.owner = paramRadio257905;
    this.track = paramAudioItem;
  }

  @Override
  public final void onStreamInfoLoaded(StreamInfo paramStreamInfo)
  {
    this.owner.showTrackInfo(this.track, paramStreamInfo);
  }

  @Override
  public final void onDownloadError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the returned text in lastBadHtml; all other codes are
    // ignored.
    if ((paramInt != -3) && (paramInt != -1))
      return;
    this.owner.lastBadHtml = paramString;
  }
}
