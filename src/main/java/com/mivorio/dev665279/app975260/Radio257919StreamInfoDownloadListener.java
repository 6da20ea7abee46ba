/*
 * Ties one StreamInfoTask download to Radio257919 and a captured item. onTrackResolved passes
 * both, with the StreamInfo unchanged, to access$3100. onResolveFailed never calls access$3100 and
 * can only overwrite lastBadHtml, so other error codes have no effect here.
 */
package com.mivorio.dev665279.app975260;

/**
 * Listener bound to one audio item that hands a resolved stream to the radio.
 */
final class Radio257919StreamInfoDownloadListener
  implements StreamInfoTask.DownloadListener
{
  final Radio257919 radio;
  final AudioItem item;

  Radio257919StreamInfoDownloadListener(Radio257919 radio257919, AudioItem audioItem)
  {
    this.radio = radio257919;
    this.item = audioItem;
  }

  @Override
  public final void onTrackResolved(StreamInfo streamInfo)
  {
    Radio257919.access$3100(this.radio, this.item, streamInfo);
  }

  @Override
  public final void onResolveFailed(String html, int error)
  {
    // Only error codes -3 and -1 store the HTML in lastBadHtml. Other failures leave it unchanged.
    if (error == -3 || error == -1)
	    this.radio.lastBadHtml = html;
  }
}
