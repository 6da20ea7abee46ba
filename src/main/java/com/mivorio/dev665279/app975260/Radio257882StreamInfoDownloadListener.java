/*
 * StreamInfoTask callback tied to one Radio257882 and AudioItem. Received info goes with the item
 * to Radio257882.access$3100, and a -3 or -1 status stores its name in owner.lastInfoUrl.
 */
package com.mivorio.dev665279.app975260;

final class Radio257882StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
	Radio257882StreamInfoDownloadListener(Radio257882 arg1, AudioItem item) {
		owner = arg1;
		this.item = item;
	}
	@Override
	public final void onInfoReceived(StreamInfo info) {
		// The item passed at construction goes with every result.
		Radio257882.access$3100(owner, item, info);
	}
    // Keep the URL only for status codes -3 and -1
    @Override
    public final void onStatusChanged(String name, int status) {
        // Other status codes leave owner.lastInfoUrl unchanged, so it keeps the name from the
        // latest -3 or -1 report.
        if ((status != -3) && (status != -1)) {
            return;
        } else {
        	  owner.lastInfoUrl = name;
        }
    }
	private final Radio257882 owner;
	private final AudioItem item;
}
