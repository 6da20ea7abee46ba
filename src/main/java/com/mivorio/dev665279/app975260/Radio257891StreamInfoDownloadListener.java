/*
 * Bridges StreamInfoTask back to Radio257891 for the item captured at construction. A result goes
 * straight to the static showTrackInfo; a failure at most updates the activity's lastBadHtml and
 * calls no show method.
 */
package com.mivorio.dev665279.app975260;

/**
 * Receives the stream info lookup result for one AudioItem.
 */
final class Radio257891StreamInfoDownloadListener implements StreamInfoTask.DownloadListener
{
  final Radio257891 radio;
  final AudioItem item;

  Radio257891StreamInfoDownloadListener(Radio257891 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    Radio257891.showTrackInfo(this.radio, this.item, streamInfo);
  }

  @Override
  public final void onFailure(String html, int code)
  {
    // Only codes -1 and -3 record the failing HTML; every other code is ignored.
    switch (code)
    {
    // The switch falls through: -3 and -1 leave it and reach the assignment after it, while every
    // other code returns first. Example: code -2 returns without writing anything.
    default:
      return;
    case -3:
    case -1:
    }
    
    this.radio.lastBadHtml = html;
  }
}
