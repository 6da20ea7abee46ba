/*
 * Runs each request on the IntentService worker thread, one at a time. onHandleIntent checks the
 * extras and opens the source stream, then hands it to insertSound, which writes the copy and
 * returns the new MediaStore uri. That uri then becomes the default for the requested type. Every
 * outcome goes out as a local broadcast through send, so only receivers registered with
 * LocalBroadcastManager hear it.
 */
package com.mivorio.dev665279.app975260;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification or alarm sound: a downloaded file from the download
 * cache or an asset of the playlist's folder. The track is copied to the shared sounds folder of
 * its kind and entered in the MediaStore, and that entry becomes the default sound. It broadcasts
 * RINGTONE_SET, or ERROR with a message; a live stream is refused.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.mivorio.dev665279.app975260.SetRingtoneService.ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The IntentService contract allows a null intent. Nothing is reported in that case.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra, the type is a ringtone. Any value other than notification or alarm
        // gets the ringtone folder and name, but then none of the IS_ flags is set.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        if (item == null || item.uri == null) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // A null type is allowed and counts as not live.
        if (item.type != null && item.type.isLiveStream()) {
            sendError(getString(R.string.unable_to_set_live_stream, getTypeName(type)));
            return;
        }
        try {
            InputStream in;
            // Assets are read from the playlist folder: folder music and uri a.mp3 give the asset
            // path music/a.mp3.
            if (item.isAsset()) {
                in = getAssets().open(folder + "/" + item.uri);
            } else {
                // Other items must already be in the download cache. A null path means there is no
                // local copy, which is reported by the item title.
                String path = AudioService.getCachedPath(item.uri);
                if (path == null) {
                    sendError(getString(R.string.ringtone_error_no_file, item.title));
                    return;
                }
                in = new FileInputStream(path);
            }
            Uri uri;
            // The inner finally closes the source even when insertSound throws, and the exception
            // still reaches the outer catch.
            try {
                uri = insertSound(item, type, in);
            } finally {
                in.close();
            }
            // Runs only after the copy has been fully written, so the default is set to a complete
            // entry.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            Intent broadcast = new Intent(ACTION_RINGTONE_SET);
            // The receiver learns which kind of sound was set from the same type extra.
            broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
            send(broadcast);
        } catch (IOException | RuntimeException e) {
            // A SecurityException says the app may not write the system settings.
            sendError(getString(R.string.ringtone_error_setting, getTypeName(type), e.getMessage()));
        }
    }

    /** Copies the track into the shared folder of its kind and enters it in the MediaStore. */
    private Uri insertSound(AudioItem item, int type, InputStream in) throws IOException {
        // The last segment of the item uri names the copy and is the title when the item has none.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        // An unknown or missing extension leaves mimeType null, and audio/mpeg is stored instead.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Notification and alarm sounds go to their own public folders. Every other type goes to
        // the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Only the flag that matches the type is true, and IS_MUSIC is false, so the entry is
        // marked as a sound of that one kind.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        OutputStream out;
        // From Android 10 on, the MediaStore places the file from RELATIVE_PATH and the app writes
        // through the content uri. Older versions write the file directly and record its path in
        // DATA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert may return null. Then no stream is opened and the check below fails.
            out = uri != null ? resolver.openOutputStream(uri) : null;
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored. An existing folder is fine, and a folder that could
            // not be made fails when the FileOutputStream is opened.
            dir.mkdirs();
            File file = new File(dir, fileName);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            out = new FileOutputStream(file);
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        // A failed insert or a missing stream becomes an IOException carrying the file name, which
        // onHandleIntent reports as a setting error.
        if (uri == null || out == null) {
            throw new IOException(fileName);
        }
        try {
            // Copies in 8 KB chunks until read returns -1. The output is closed here, and the
            // input is closed by the caller.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
        return uri;
    }

    private String getTypeName(int type) {
        // Any type other than notification or alarm is named a ringtone, matching the folder
        // choice in insertSound.
        return getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
    }

    private void sendError(String message) {
        Intent broadcast = new Intent(ACTION_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(broadcast);
    }

    private void send(Intent intent) {
        // Local broadcasts stay inside the app process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
