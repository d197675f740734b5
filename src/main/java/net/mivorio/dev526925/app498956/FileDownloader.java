/*
 * Downloads one file at a time: the framework queues each intent and runs onHandleIntent on one
 * worker thread, while onStartCommand sees every intent on the main thread as it arrives. The two
 * threads share currentUri and cancelled, so a CANCEL can stop the running download between buffer
 * reads. A download streams into a scratch file that becomes TO_PATH only after the whole body is
 * read, so a cancel or failure never leaves a partial file at TO_PATH. Each outcome ends in
 * exactly one broadcast.
 */
package net.mivorio.dev526925.app498956;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, sending ACCEPT_HEADER and refusing a reply whose MIME
 * type is in UNACCEPTABLE_MIME_TYPES. The body goes to TO_PATH + ".tmp" (CacheStore.getTempPath)
 * and is moved to TO_PATH when complete. Without OVERWRITE an existing file at TO_PATH is kept and
 * reported as downloaded. Broadcasts DOWNLOADING (FROM_URI, TO_PATH), DOWNLOADED (FROM_URI,
 * TO_PATH, AUTOPLAY), CANCELLED (FROM_URI) or ERROR (FROM_URI, ERROR_MESSAGE).
 */
public class FileDownloader extends IntentService {
	/**
	 * URI of the download in progress, null between downloads; the main thread reads it to match a
	 * CANCEL, so it is volatile.
	 */
	private volatile String currentUri;
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intents wait in a queue behind the running download, so CANCEL is acted on here, on the
		// main thread, as it arrives; its queued copy then does nothing.
		if ("net.mivorio.dev526925.app498956.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String fromUri = intent.getStringExtra("net.mivorio.dev526925.app498956.extra.FROM_URI");
			// A CANCEL naming a URI that is only queued, or is not downloading at all, is dropped;
			// that queued download still runs later.
			if ((fromUri != null) && fromUri.equals(currentUri)) cancelled = true;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("net.mivorio.dev526925.app498956.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
		String fromUri = intent.getStringExtra("net.mivorio.dev526925.app498956.extra.FROM_URI");
		String toPath = intent.getStringExtra("net.mivorio.dev526925.app498956.extra.TO_PATH");
		boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev526925.app498956.extra.AUTOPLAY", false);
		File file = new File(toPath);
		// This early exit sends DOWNLOADED without DOWNLOADING, so receivers get the same end
		// broadcast for a kept file as for a fresh one.
		if (!intent.getBooleanExtra("net.mivorio.dev526925.app498956.extra.OVERWRITE", false) && file.exists()) {
			broadcastDownloaded(fromUri, toPath, autoPlay);
			return;
		}
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("net.mivorio.dev526925.app498956.extra.UNACCEPTABLE_MIME_TYPES");
		File temp = new File(toPath + ".tmp");
		HttpURLConnection connection = null;
		// Clearing the flag before publishing currentUri drops a cancel left over from the
		// previous download; a cancel arriving before currentUri is set is lost.
		cancelled = false;
		currentUri = fromUri;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("net.mivorio.dev526925.app498956.extra.ACCEPT_HEADER"));
			// Any code but 200 is an error, even another 2xx; a 404 becomes "HTTP 404 Not Found: "
			// followed by the URI.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				broadcastError(fromUri, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
				return;
			}
			String type = connection.getContentType();
			// Parameters and case are dropped before the check, so "Audio/MPEG; charset=x" is
			// compared as "audio/mpeg"; a missing header compares as "".
			type = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
			if ((unacceptable != null) && unacceptable.contains(type)) {
				broadcastError(fromUri, "Unacceptable content type " + type + ": " + fromUri);
				return;
			}
			broadcastDownloading(fromUri, toPath);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				// The flag is checked before each read, so a cancel takes effect after the read in
				// progress returns, at most one 8192-byte buffer later.
				for (int count; !cancelled && ((count = in.read(buffer)) != -1); ) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				temp.delete();
				broadcastCancelled(fromUri);
			} else if (temp.renameTo(file)) {
				broadcastDownloaded(fromUri, toPath, autoPlay);
			} else {
				// Thrown so that the catch below deletes the scratch file and broadcasts ERROR
				// like any other I/O failure.
				throw new IOException("cannot move " + temp + " to " + toPath);
			}
		} catch (IOException e) {
			temp.delete();
			broadcastError(fromUri, e.toString());
		} finally {
			// Runs on every exit, including the HTTP and content-type returns, so a late CANCEL
			// for this URI finds no match.
			currentUri = null;
			if (connection != null) connection.disconnect();
		}
	}

	private void broadcastDownloading(String fromUri, String toPath) {
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev526925.app498956.FileDownloader.broadcast.DOWNLOADING");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev526925.app498956.extra.FROM_URI", fromUri);
		broadcast.putExtra("net.mivorio.dev526925.app498956.extra.TO_PATH", toPath);
		this.sendBroadcast(broadcast);
	}

	private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev526925.app498956.FileDownloader.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev526925.app498956.extra.FROM_URI", fromUri);
		broadcast.putExtra("net.mivorio.dev526925.app498956.extra.TO_PATH", toPath);
		broadcast.putExtra("net.mivorio.dev526925.app498956.extra.AUTOPLAY", autoPlay);
		this.sendBroadcast(broadcast);
	}

	private void broadcastCancelled(String fromUri) {
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev526925.app498956.FileDownloader.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev526925.app498956.extra.FROM_URI", fromUri);
		this.sendBroadcast(broadcast);
	}

	private void broadcastError(String fromUri, String message) {
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev526925.app498956.FileDownloader.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev526925.app498956.extra.FROM_URI", fromUri);
		broadcast.putExtra("net.mivorio.dev526925.app498956.extra.ERROR_MESSAGE", message);
		this.sendBroadcast(broadcast);
	}
}
