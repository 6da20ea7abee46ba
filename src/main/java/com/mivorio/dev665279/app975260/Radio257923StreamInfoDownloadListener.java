/*
 * Listens to a Radio257923 stream-info download for one AudioItem. A successful download is
 * handed, together with the item, to access$3100 on the activity. An error never reaches the user
 * from here and can only update lastBadHtml.
 */
package com.mivorio.dev665279.app975260;

final class Radio257923StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final com.mivorio.dev665279.app975260.Radio257923 outer;
    final com.mivorio.dev665279.app975260.AudioItem item;

    Radio257923StreamInfoDownloadListener(com.mivorio.dev665279.app975260.Radio257923 radio, com.mivorio.dev665279.app975260.AudioItem audioItem) {
        super();
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onDownloaded(com.mivorio.dev665279.app975260.StreamInfo streaminfo) {
        // Passes the downloaded stream info to the activity along with the item it was requested
        // for.
        com.mivorio.dev665279.app975260.Radio257923.access$3100(this.outer, this.item, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other errors are ignored.
        if (i == -3 || i == -1) {
            // The stored value is the string the task reports in s, not the item's uri.
            this.outer.lastBadHtml = s;
        }
    }
}
