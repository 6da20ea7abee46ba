/*
 * Checks that SetRingtoneService turns an audio item into a MediaStore entry and makes it the
 * default sound for the requested type, or refuses it with an error broadcast. Each request runs
 * synchronously through setSound. The local broadcasts it sends are caught by the receiver
 * registered in setUp, so assertions can read them straight after. The shadow content resolver
 * stands in for MediaStore: expectEntry predicts the URI of each insert and captures the bytes
 * written to it. The audio cache is held statically under a name, so tearDown clears it for the
 * next test.
 */
package com.mivorio.dev665279.app975260;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.mivorio.dev665279.app975260.SetRingtoneService.";
    private static final String URL = "http://localhost:8765/257940/track.mp3";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowContentResolver resolver = shadowOf(context.getContentResolver());
    /**
     * Action names with the prefix stripped, in arrival order; errors holds the matching
     * ERROR_MESSAGE extra at the same index, or null for a broadcast that has none.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
                errors.add(intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Drops the cache registered under this name so one test's downloaded entry is not seen by
        // another; the refusal test relies on there being no cached file.
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Radio257899/radio_playlist_975260_665279_257899");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread. The main looper is then idled
        // because LocalBroadcastManager hands broadcasts to receivers there; without this,
        // broadcasts stays empty.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The MediaStore entry that the n-th insert makes, with its contents written to copy. */
    private Uri expectEntry(int n, ByteArrayOutputStream copy) {
        // The shadow resolver numbers inserts from 1, so a test's first insert is expected at
        // EXTERNAL_CONTENT_URI/1 and its second at /2. Registering the stream makes writes to that
        // URI land in copy.
        Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(n));
        resolver.registerOutputStream(uri, copy);
        return uri;
    }

    @Test
    public void aDownloadedFileBecomesTheRingtoneAndAnAssetTheAlarmSound() throws IOException {
        // The three bytes are written where AudioCacheMap looks, and the map records URL as cached
        // under that file name, so the service finds a local file instead of the remote one.
        AudioCacheMap.directory = context.getCacheDir().getAbsolutePath();
        FileOutputStream out = new FileOutputStream(new File(AudioCacheMap.directory, "track.mp3"));
        out.write(new byte[]{1, 2, 3});
        out.close();
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFileName(URL, "track.mp3");
        cache.setCached(URL, true);
        AudioCacheService.putCache("audio_cache.dat", cache);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        Uri entry = expectEntry(1, copy);

        setSound(new AudioItem(URL, "Track of the day", "", AudioItem.Type.FILE), RingtoneManager.TYPE_RINGTONE);
        assertEquals("[RINGTONE_SET]", broadcasts.toString());
        assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        // The entry holds exactly the cached file's bytes, so the service copied the file rather
        // than writing anything derived from the URL.
        assertArrayEquals(new byte[]{1, 2, 3}, copy.toByteArray());
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(Boolean.TRUE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(Environment.DIRECTORY_RINGTONES, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

        ByteArrayOutputStream assetCopy = new ByteArrayOutputStream();
        // This is the second insert of this test, hence id 2.
        Uri assetEntry = expectEntry(2, assetCopy);
        setSound(new AudioItem("a.mp3", "Station jingle", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_ALARM);
        assertEquals(assetEntry, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        // Only non-emptiness is checked, because the asset's bytes come from the packaged assets
        // and are not fixed by this test.
        assertTrue(assetCopy.size() > 0);
    }

    @Test
    public void aLiveStreamOrAFileNotDownloadedIsRefused() {
        setSound(new AudioItem("http://localhost:8765/257940/stream", "Live", "", AudioItem.Type.STREAM), RingtoneManager.TYPE_RINGTONE);
        // No cache is registered here, so this file URL has no downloaded copy and is refused even
        // though its type is FILE.
        setSound(new AudioItem(URL, "Track of the day", "", AudioItem.Type.FILE), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("[ERROR, ERROR]", broadcasts.toString());
        assertEquals(context.getString(R.string.unable_to_set_live_stream, context.getString(R.string.ringtone)), errors.get(0));
        assertEquals(context.getString(R.string.ringtone_error_no_file, "Track of the day"), errors.get(1));
        // Both refusals happen before anything is inserted into MediaStore.
        assertTrue(resolver.getInsertStatements().isEmpty());
    }
}
