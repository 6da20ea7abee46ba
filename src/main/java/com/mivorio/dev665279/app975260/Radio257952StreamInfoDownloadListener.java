/*
 * Receives the outcome of a stream info download for one Radio257952 item. A result goes to the
 * activity's showTrackInfo together with the captured item. An error with code -1 or -3 stores its
 * string in lastBadUrl.
 */
package com.mivorio.dev665279.app975260;

final class Radio257952StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Radio257952 this$0;
    final AudioItem val$item;

    Radio257952StreamInfoDownloadListener(Radio257952 radio257952, AudioItem audioitem) {
        this$0 = radio257952;
        val$item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
               // Shows the stream details for the item captured when this listener was created.
               this$0.showTrackInfo(val$item, streaminfo);
    }

        @Override
        public final void onError(String s, int i) {
            // Only codes -1 and -3 record the URL, and other codes leave lastBadUrl unchanged.
            if(i == -1 || i == -3) this$0.lastBadUrl = s;
        }
}
