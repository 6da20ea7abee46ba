package com.mivorio.dev665279.app975260;

final class Radio257893$15 implements StreamInfoFetcher.DownloadListener {
	final Radio257893 outer;
	final AudioItem val$item;
	
	Radio257893$15(Radio257893 radio, AudioItem item)
	{
		this.outer = radio;
		val$item = item;
	}
	
	/**
	 * The info is shown for the item captured when this listener was made.
	 */
	@Override
	public final void onStreamInfo(StreamInfo theCopiedExtraTrackInfo)
	{
		// Show the info.
		outer.showTrackInfo(val$item, theCopiedExtraTrackInfo);
	}
	
	@Override
	public final void onError(String message, int status)
	{
		// Only statuses -3 and -1 keep the message as lastBadHtml; other errors are ignored.
		if (status == -3 || status == -1) {
			outer.lastBadHtml = message;
		}
	}
}
