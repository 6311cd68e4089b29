/*
 * Handles one sound request per intent on the IntentService worker thread. It picks the target
 * folder and label from the ringtone type, copies the track from an asset, a URL or a local file,
 * registers it in the media store, and sets the resulting content URI as the system default. On
 * Android 10 and up the media store creates the file and the copy is written through its URI;
 * below that the file is written directly and its row is inserted afterwards. Every run ends in
 * one local broadcast and a toast posted to the main thread.
 */
package com.ixlerel.dev499794.app950031;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track out of the app into the shared folder of a sound type (ringtones, notifications
 * or alarms), adds it to the media store and makes it the default sound of that type. It tells the
 * user with a toast, and sends a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Shared prefix that keeps these extra and action names apart from other components' keys.
     */
    private static final String PREFIX = "com.ixlerel.dev499794.app950031.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    /**
     * onHandleIntent runs off the main thread, so toasts are posted through this handler bound to
     * the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra falls back to TYPE_RINGTONE; any value other than TYPE_ALARM or
        // TYPE_NOTIFICATION is treated as a ringtone here and in the folder choice below.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        final String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        // Built before the try so the success and error paths fill the same intent.
        final Intent result = new Intent();
        // An intent's categories must all appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to get this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file name is the URI's last path segment, e.g. "sounds/bell.mp3" gives
            // "bell.mp3"; it names the file and is used to guess the MIME type.
            final String name = Uri.parse(item.uri).getLastPathSegment();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the extension only; an unknown extension stores a null MIME type.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Exactly one of the three type flags is true, matching the folder chosen above.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            final Uri sound;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on, the store makes the file in the folder it is given, and the
                // track is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // A null result skips the copy and is turned into an IOException below.
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (sound != null) {
                    copy(item, folder, getContentResolver().openOutputStream(sound));
                }
            } else {
                // Before Android 10 the shared folder is written directly, so it is created first
                // if missing.
                final File parent = Environment.getExternalStoragePublicDirectory(directory);
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Unable to make " + parent);
                }
                final File file = new File(parent, name);
                // An existing file of the same name in the folder is overwritten.
                copy(item, folder, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                // Chooses the audio table that matches where the file was written.
                final Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getPath());
                // A copy set before is replaced, as the store takes each file once.
                getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()});
                sound = getContentResolver().insert(table, values);
            }
            if (sound == null) {
                throw new IOException("The media store did not take " + name);
            }
            // Needs the WRITE_SETTINGS permission; a SecurityException here is a RuntimeException
            // and ends in the error broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result.setAction(BROADCAST_RINGTONE_SET);
            toast(getString(R.string.sound_set, item.title, typeName));
        } catch (IOException | RuntimeException e) {
            result.setAction(BROADCAST_ERROR);
            // The message may be null when the exception carries none.
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            toast(getString(R.string.unable_to_set_sound, typeName));
        }
        // Sent after either branch, so listeners get one result per intent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the track into the given stream, which it closes. */
    private void copy(AudioItem item, String folder, OutputStream destination) throws IOException {
        final InputStream in;
        // Assets are looked up under the folder extra when it is non-empty, e.g. folder "audio"
        // and uri "bell.mp3" open "audio/bell.mp3"; remote items are streamed from their URL and
        // anything else is read as a local file path.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.isRemote()) {
            in = new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(item.uri);
        }
        // Both streams are closed when the copy ends or fails.
        try (InputStream source = in; OutputStream out = destination) {
            final byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            for (int n; (n = source.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * Toasts use the application context because the service can stop once onHandleIntent returns,
     * before the posted runnable runs.
     */
    private void toast(final String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
