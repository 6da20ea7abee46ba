/*
 * StreamInfoTask callback holding one Radio257880 and AudioItem. A success calls
 * outer.handleStreamInfo with both, and a failure may record its message in outer.lastBadHtml.
 */
package com.mivorio.dev665279.app975260;

final class Radio257880StreamInfoDownloadListener implements StreamInfoTask.DownloadListener
{
    final Radio257880 outer;
    final AudioItem item;
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo)
    {
        // The item fixed at construction goes with every result this listener delivers.
        outer.handleStreamInfo(item, streamInfo);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 record the message in lastBadHtml. Any other error code is dropped
        // without effect.
        switch (n) {
            case -3:
            case -1: {
                outer.lastBadHtml = s;

                // The shared case ends here, and there is no default branch.
                break;
            }
        }
    }
    
    Radio257880StreamInfoDownloadListener(final Radio257880 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
}
