/*
 * Drives SetRingtoneService's onHandleIntent with an AudioItem, folder and ringtone type, then
 * checks the last broadcast action and the bytes stored behind the new default sound. set builds
 * the intent, runs the handler synchronously on the test thread and returns the final broadcast's
 * action. assertSet adds a read of the default URI through the content resolver and compares it
 * byte for byte with the source file.
 */
package net.mivorio.dev526925.app498956;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService as the screens start it, on the host's media store (Robolectric's FakeMediaProvider). */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's extra keys and of its RINGTONE_SET and ERROR broadcast actions.
     */
    private static final String P = "net.mivorio.dev526925.app498956.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    private String set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "Audio75265");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // The handler runs synchronously here, so every broadcast it sends is recorded before the
        // list is read.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is returned; with none recorded, get throws
        // IndexOutOfBoundsException.
        return sent.get(sent.size() - 1).getAction();
    }

    /** Sets the item as the given kind of sound and checks that the default row holds these bytes. */
    private void assertSet(AudioItem item, int type, byte[] bytes) throws Exception {
        assertEquals(P + "RINGTONE_SET", set(item, type));
        // The default URI for the type is read back from system settings, so this checks the
        // service updated that setting.
        Uri row = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (InputStream in = app.getContentResolver().openInputStream(row)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void clipBecomesTheNotificationSound() throws Exception {
        // The asset's expected bytes are read straight from the assets source folder.
        assertSet(new AudioItem("morning_chime.wav", "Morning chime", "", "asset"), RingtoneManager.TYPE_NOTIFICATION,
                Files.readAllBytes(new File("src/main/assets/Audio75265/morning_chime.wav").toPath()));
    }

    @Test
    public void remoteFileBecomesTheRingtone() throws Exception {
        // The runner's stand-in, unless one already serves the same files on its port.
        Object server = StartRunner.startStandIn();
        try {
            // The expected bytes come from stubs/files/low_drone.wav, the file named in the item's
            // URL.
            assertSet(new AudioItem("http://localhost:8765/files/low_drone.wav", "Low drone", "", "file"),
                    RingtoneManager.TYPE_RINGTONE, Files.readAllBytes(new File("stubs/files/low_drone.wav").toPath()));
        } finally {
            if (server != null) {
                server.getClass().getMethod("stop").invoke(server);
            }
        }
    }

    @Test
    public void missingClipEndsInError() {
        assertEquals(P + "ERROR", set(new AudioItem("no_such_clip.wav", "None", "", "asset"), RingtoneManager.TYPE_ALARM));
        // A failed copy must leave the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
