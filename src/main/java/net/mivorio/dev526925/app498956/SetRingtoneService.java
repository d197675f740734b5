package net.mivorio.dev526925.app498956;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound (RINGTONE_TYPE, one of
 * RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM). The track (AUDIO_ITEM, an asset
 * under AUDIO_FOLDER or a local file) is copied into the public folder for that kind of sound,
 * added to the media store with its kind's flag, and set as the default. RINGTONE_SET is
 * broadcast when done, ERROR when any step fails (a remote track, a missing file, a refused
 * media-store row, a default that did not take).
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "net.mivorio.dev526925.app498956.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = PREFIX + "ERROR";
        try {
            if (item != null && !item.getSource().isRemote() && setSound(item, folder, type)) {
                result = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // reported as ERROR below
        }
        sendBroadcast(new Intent(result).setPackage(getPackageName()));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        String name = new File(item.getUri()).getName();
        File file = new File(dir, name);
        dir.mkdirs();
        InputStream in = item.getSource().isAsset() ? getAssets().open(folder + "/" + item.getUri())
                : new FileInputStream(item.getUri());
        try (InputStream from = in; OutputStream to = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = from.read(buffer)) > 0; ) {
                to.write(buffer, 0, n);
            }
        }

        String title = item.getTitle();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A row left by an earlier copy of the same file is replaced.
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
        Uri row = getContentResolver().insert(table, values);
        if (row == null) {
            return false;
        }
        // RingtoneManager ignores a row whose type the media store does not give as audio.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, row);
        return row.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }
}
