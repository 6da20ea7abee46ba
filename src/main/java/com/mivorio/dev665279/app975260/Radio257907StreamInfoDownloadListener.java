/*
 * Receives stream info download results for one Radio257907 item. Loaded info goes to access$3100
 * with the item, and status callbacks only store a message.
 */
package com.mivorio.dev665279.app975260;

final class Radio257907StreamInfoDownloadListener implements StreamInfoTask.DownloadListener
{
    final Radio257907 owner;
    final AudioItem item;

    Radio257907StreamInfoDownloadListener(Radio257907 paramRadio, AudioItem paramAudioItem)
    {
        this.owner = paramRadio;
        this.item = paramAudioItem;
    }

    @Override
    public final void onDownloadComplete(StreamInfo paramStreamInfo)
    {
        Radio257907.access$3100(this.owner, this.item, paramStreamInfo);
    }

    @Override
    public final void onDownloadStatus(String paramString, int paramInt)
    {
        // Only codes -1 and -3 store the message. Code -2 and any other code leave
        // streamInfoMessage unchanged.
        switch (paramInt)
        {
            case -2:
            default:
                return;
            // These two labels leave the switch and reach the assignment below.
            case -3:
            case -1:
        }
        this.owner.streamInfoMessage = paramString;
    }
}
