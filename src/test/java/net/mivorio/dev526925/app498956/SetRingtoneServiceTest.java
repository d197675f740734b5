package net.mivorio.dev526925.app498956;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService with the clip Audio75265/morning_chime.wav, as the screens start it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "net.mivorio.dev526925.app498956.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Test stand-in for the device's media store: keeps inserted rows and gives their MIME type. */
    public static class MediaStoreStandIn extends ContentProvider {
        static final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override public boolean onCreate() { rows.clear(); return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    private String set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "Audio75265");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    private void assertSet(int type, String directory, String flag) {
        AudioItem clip = new AudioItem("morning_chime.wav", "Morning chime", "", "asset");
        assertEquals(P + "RINGTONE_SET", set(clip, type));
        File copy = new File(Environment.getExternalStoragePublicDirectory(directory), "morning_chime.wav");
        assertTrue(copy.length() > 0);
        ContentValues row = MediaStoreStandIn.rows.get(0);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Morning chime", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(flag));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    @Test
    public void ringtone() {
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void notificationSound() {
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void alarmSound() {
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void remoteOrMissingTrackEndsInError() {
        AudioItem remote = new AudioItem("http://localhost:8765/files/low_drone.wav", "Low drone", "", "file");
        assertEquals(P + "ERROR", set(remote, RingtoneManager.TYPE_RINGTONE));
        AudioItem missing = new AudioItem("no_such_clip.wav", "None", "", "asset");
        assertEquals(P + "ERROR", set(missing, RingtoneManager.TYPE_ALARM));
        assertTrue(MediaStoreStandIn.rows.isEmpty());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
