/*
 * Receives one item's stream info download. A result is shown for the captured item through
 * Radio257899.showTrackInfo. A failure never shows or closes a dialog but may record the stream
 * url in lastFailedUrl.
 */
package com.mivorio.dev665279.app975260;

final class Radio257899StreamInfoDownloadListener implements StreamInfoDownloader.DownloadListener {
	final Radio257899 radio_257899;
  final AudioItem item;

Radio257899StreamInfoDownloadListener(Radio257899 radio, AudioItem paramAudioItem)
  {
	  radio_257899 = radio;
    item = paramAudioItem;
  }

  @Override
  public final void onStreamInfo(StreamInfo info) {
	  // Passes the item captured at construction, not any item that is current later.
	  Radio257899.showTrackInfo(radio_257899, item, info);
  }

  @Override
  public final void onError(String streamUrl, int failure) {
    // Only failures -3 and -1 remember the stream
    if ((failure == -3) || (failure == -1)) {
    	// Other failure codes leave any earlier lastFailedUrl unchanged.
    	radio_257899.lastFailedUrl = streamUrl;
    }
  }
}
