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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound (RINGTONE_TYPE, one of
 * RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM). The track (AUDIO_ITEM, an asset
 * under AUDIO_FOLDER, a local file or a remote file read from its URL) is added to the media store
 * in the folder for that kind of sound with its kind's flag, its bytes are written into the new
 * row, and the row is set as the default. RINGTONE_SET is broadcast when done, ERROR when any step
 * fails (a missing file, a refused media-store row, a default that did not take).
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("net.mivorio.dev526925.app498956.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("net.mivorio.dev526925.app498956.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("net.mivorio.dev526925.app498956.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "net.mivorio.dev526925.app498956.SetRingtoneService.ERROR";
		try {
			if (item != null && setSound(item, folder, type)) {
				result = "net.mivorio.dev526925.app498956.SetRingtoneService.RINGTONE_SET";
			}
		} catch (IOException | RuntimeException e) {
			// reported as ERROR below
		}
		Intent broadcast = new Intent();
		broadcast.setAction(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String name = new File(item.getUri()).getName();
		InputStream in = item.getSource().isAsset() ? getAssets().open(folder + "/" + item.getUri())
				: item.getSource().isRemote() ? new URL(item.getUri()).openStream() : new FileInputStream(item.getUri());

		String title = item.getTitle();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName + "/");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		Uri row = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (row == null) {
			in.close();
			return false;
		}
		try (InputStream from = in; OutputStream to = getContentResolver().openOutputStream(row)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = from.read(buffer)) > 0; ) {
				to.write(buffer, 0, n);
			}
		}
		// RingtoneManager ignores a row whose type the media store does not give as audio.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, row);
		return row.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
	}
}
