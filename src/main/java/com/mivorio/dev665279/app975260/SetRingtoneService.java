package com.mivorio.dev665279.app975260;

import android.app.IntentService;
import android.content.Intent;

/**
 * Sets a downloaded track as the ringtone, notification or alarm sound. SKELETON: the AudioService
 * part completes it.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException("skeleton"); }
}
