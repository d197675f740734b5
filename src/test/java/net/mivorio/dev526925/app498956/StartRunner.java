/*
 * Starts one launcher activity inside Robolectric and keeps it running for a set time on the wall
 * clock, then writes a text report and a PNG of its screen. start() first resolves the launch
 * intent. It then prepares the environment (the local HTTP server if the port is free, the media
 * player's known sources, mounted storage) before the activity is built. After that it alternates
 * between draining the queue of started services and advancing the main looper. The static
 * services map is shared by the bindService shadow, the start loop and the report, so a service
 * that is both bound and started is created only once.
 */
package net.mivorio.dev526925.app498956;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The start: plays Android's part for one launcher activity, with Robolectric as the host.
 * Run by scripts/start.sh NAME (-Dstart.activity=NAME, -Dstart.seconds=S). It resolves the manifest's launcher
 * activity NAME, starts it, runs the main looper in step with real time, creates and runs the services the app
 * starts and hands over the ones it binds (Robolectric records both but runs neither), tells the host's
 * MediaPlayer about the shipped clips and the live stream, mounts external storage, passes showDialog and removeDialog
 * to Android's own Activity code, then writes the screen's visible state to target/start-NAME.txt and a
 * screenshot to target/start-NAME.png. The stand-in server (stubs/StreamStandIn.java) is started in-process
 * on port 8765 when nothing listens there yet. Not a test: its name keeps it out of the suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi", shadows = { StartRunner.HostContextImpl.class, StartRunner.HostActivity.class })
public class StartRunner {
    static final int PORT = 8765;
    // Keyed by fully qualified class name, with one instance per class for the whole run; its keys
    // are also the report's "services running" list.
    static final Map<String, Service> services = new HashMap<>();

    /** Android creates a service on bindService(BIND_AUTO_CREATE) and hands its binder over: so does this. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class HostContextImpl extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            // An intent without an explicit component skips registration and goes straight to the
            // default behaviour.
            ComponentName component = intent.getComponent();
            if (component != null) {
                // The service is created on the first bind, but onBind runs again on every
                // bindService call with the same instance.
                IBinder binder = service(component.getClassName(), intent).onBind(intent);
                // Registered before super runs, so the connection callback that super delivers
                // receives this binder for this intent.
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
            }
            return super.bindService(intent, connection, flags);
        }
    }

    /**
     * Android calls onPrepareDialog on every showDialog and dismisses on removeDialog; Robolectric's
     * ShadowActivity does neither, so both are handed to Android's own Activity code.
     */
    @Implements(Activity.class)
    public static class HostActivity extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // The reflector with @Direct calls Activity's real showDialog and not this shadow,
            // which avoids recursing back into it.
            return reflector(DirectActivity.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(DirectActivity.class, realActivity).removeDialog(id);
        }
    }

    // Each @Direct method reaches the framework's implementation on realActivity, bypassing
    // whichever shadow is installed.
    @ForType(Activity.class)
    interface DirectActivity {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    /** A device has its external storage mounted; Robolectric reports it "removed" unless told. */
    static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A live stream has no duration and does not end: one no-op event far ahead keeps the host's player from completing it. */
    static ShadowMediaPlayer.MediaInfo liveStream() {
        // The duration is -1 (none), and preparation completes after 200 ms of looper time.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(-1, 200);
        // Integer.MAX_VALUE milliseconds is about 24.8 days of playback, far beyond any run length
        // given by start.seconds.
        info.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
        return info;
    }

    static Service service(String className, Intent intent) {
        // computeIfAbsent runs onCreate only once per class, and the first caller's intent becomes
        // the service's intent; later callers with other intents get the same instance.
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            } catch (ClassNotFoundException e) {
                // Wrapped as unchecked because the computeIfAbsent lambda cannot throw
                // ClassNotFoundException; asSubclass throws ClassCastException for a class that is
                // not a Service.
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void start() throws Exception {
        String name = System.getProperty("start.activity", "Audio75265");
        // Parsed as a double so fractional seconds work, e.g. "2.5" gives 2500 ms.
        long millis = (long) (Double.parseDouble(System.getProperty("start.seconds", "6")) * 1000);
        Application app = RuntimeEnvironment.getApplication();

        Intent launch = null;
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            String cls = info.activityInfo.name;
            // The name matches either the full class name or its simple name after a dot, so
            // "Audio" matches "x.Audio" but not "x.MyAudio". If several activities match, the last
            // one in query order wins.
            if (cls.equals(name) || cls.endsWith("." + name)) launch = new Intent(main).setClassName(app, cls);
        }
        // Thrown before any server starts, so a bad name leaves nothing running.
        if (launch == null) throw new IllegalArgumentException("no launcher activity " + name + " in the manifest");

        // Null when something already listens on the port; only a server started here is stopped
        // at the end.
        Object standIn = startStandIn();
        tellMediaPlayer(app);
        mountStorage();

        // setup() takes the activity through create, start, postCreate, resume and visible before
        // the loop begins.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // A single counter across all services, so start ids run 1, 2, 3… in the order the
        // requests were drained.
        int startId = 0;
        // Each pass sleeps 50 ms of real time, giving background threads and the HTTP server time
        // to work, then advances the looper by 50 ms so that posted messages keep pace. With the
        // default 6 s this makes at most about 120 passes. Services started during the final idle
        // are never run.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Intent started;
            // Each call removes one queued start, so a service started twice gets two
            // onStartCommand calls but only one onCreate.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                service(started.getComponent().getClassName(), started).onStartCommand(started, 0, ++startId);
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        // Relative to the working directory; an existing directory is fine.
        new File("target").mkdirs();
        // The second argument turns on autoflush, and the text is written in UTF-8 whatever the
        // platform default is.
        try (PrintStream out = new PrintStream(new FileOutputStream("target/start-" + name + ".txt"), true, "UTF-8")) {
            report(activity, out);
            out.println("screenshot: target/start-" + name + ".png");
        }
        screenshot(activity, new File("target/start-" + name + ".png"));
        if (standIn != null) standIn.getClass().getMethod("stop").invoke(standIn);
    }

    /** The stand-in for the outside world, when none runs yet. */
    static Object startStandIn() throws Exception {
        // A successful bind means nothing listens on the port. try-with-resources closes the probe
        // at once, so the port is free again for the server.
        try (ServerSocket probe = new ServerSocket(PORT, 1, InetAddress.getLoopbackAddress())) {
            probe.setReuseAddress(true);
        } catch (java.io.IOException inUse) {
            return null;
        }
        // Found by its unqualified name, so stubs/ must be on the test classpath; stubs/files is
        // resolved against the working directory.
        Class<?> type = Class.forName("StreamStandIn");
        Object standIn = type.getConstructor(int.class, File.class).newInstance(PORT, new File("stubs/files"));
        type.getMethod("start").invoke(standIn);
        return standIn;
    }

    /** The host's MediaPlayer knows the shipped clips (assets and the stand-in's files) and the live stream. */
    static void tellMediaPlayer(Application app) throws Exception {
        // The key for a descriptor source depends only on its start offset. Descriptors opened
        // separately on the same asset therefore map to the same registered info.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        File assets = new File("src/main/assets");
        // Only wav files one folder level below src/main/assets are registered; a missing assets
        // directory makes listFiles return null and the loop throw.
        for (File folder : assets.listFiles(File::isDirectory)) {
            for (File clip : folder.listFiles((d, n) -> n.endsWith(".wav"))) {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(wavMillis(clip), 0);
                try (AssetFileDescriptor fd = app.getAssets().openFd(folder.getName() + "/" + clip.getName())) {
                    // Registered under both the (descriptor, offset, length) form and the
                    // AssetFileDescriptor form, so either setDataSource overload the app uses
                    // finds the clip.
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), info);
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), info);
                }
            }
        }
        // Remote clips prepare after 100 ms of looper time, while bundled assets prepare at once.
        for (File clip : new File("stubs/files").listFiles((d, n) -> n.endsWith(".wav"))) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:" + PORT + "/files/" + clip.getName()),
                    new ShadowMediaPlayer.MediaInfo(wavMillis(clip), 100));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:" + PORT + "/stream"), liveStream());
    }

    static int wavMillis(File wav) throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
            byte[] h = new byte[44];
            f.readFully(h);
            // The little-endian byte rate sits at offset 28 of the canonical 44-byte header.
            int byteRate = (h[28] & 0xff) | (h[29] & 0xff) << 8 | (h[30] & 0xff) << 16 | (h[31] & 0xff) << 24;
            // This assumes the audio data starts right after the 44-byte header. For example, 44.1
            // kHz mono 16-bit gives 88200 bytes/s, so 88244 bytes yield 1000 ms. The math is done
            // in long before the cast, and a byte rate of 0 throws ArithmeticException.
            return (int) ((f.length() - 44) * 1000 / byteRate);
        }
    }

    static void report(Activity activity, PrintStream out) throws Exception {
        // Called reflectively, so the activity must declare getSupportActionBar and return a
        // non-null bar, or the report throws.
        Object actionBar = activity.getClass().getMethod("getSupportActionBar").invoke(activity);
        out.println("screen: " + activity.getClass().getSimpleName());
        out.println("action bar title: " + actionBar.getClass().getMethod("getTitle").invoke(actionBar)
                + (actionBar.getClass().getMethod("isShowing").invoke(actionBar).equals(true) ? "" : " (hidden)"));
        View content = activity.findViewById(android.R.id.content);
        AbsListView list = activity.findViewById(android.R.id.list);
        if (list != null) {
            // Only rows that are laid out are printed, numbered from the first visible position:
            // with first visible 3, child 0 is row 3.
            out.println("list: " + (list.getAdapter() == null ? 0 : list.getAdapter().getCount()) + " rows, first visible " + list.getFirstVisiblePosition());
            for (int i = 0; i < list.getChildCount(); i++) {
                out.println("  row " + (list.getFirstVisiblePosition() + i) + ": " + texts(list.getChildAt(i))
                        + (list.isItemChecked(list.getFirstVisiblePosition() + i) ? " (checked)" : ""));
            }
        }
        out.println("controls:");
        // The list is skipped here because its rows were already printed above.
        controls(content, list, out);
        out.println("services running: " + services.keySet().stream().map(n -> n.substring(n.lastIndexOf('.') + 1)).sorted().toList());
    }

    static String texts(View v) {
        // A TextView, Buttons included, gives its quoted text only when it is visible. Visibility
        // of groups is not checked, so a gone row still contributes the texts of its visible
        // children.
        if (v instanceof TextView) return v.getVisibility() == View.VISIBLE ? "\"" + ((TextView) v).getText() + "\"" : "";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                // Non-empty parts are joined depth-first: two children "A" and "B" give "A" | "B".
                if (!t.isEmpty()) s.append(s.length() > 0 ? " | " : "").append(t);
            }
        }
        return s.toString();
    }

    static void controls(View v, View skip, PrintStream out) {
        if (v == skip) return;
        // Prints views with an id other than the content root and skips non-clickable groups;
        // recursion below still visits their children. An id with no resource entry makes
        // getResourceEntryName throw.
        if (v.getId() != View.NO_ID && v.getId() != android.R.id.content && !(v instanceof ViewGroup && !v.isClickable())) {
            String line = "  " + v.getResources().getResourceEntryName(v.getId()) + " (" + v.getClass().getSimpleName() + "): "
                    + (v.getVisibility() == View.VISIBLE ? "visible" : v.getVisibility() == View.GONE ? "gone" : "invisible")
                    + (v.isEnabled() ? "" : ", disabled");
            if (v instanceof TextView) line += ", text \"" + ((TextView) v).getText() + "\"";
            // CompoundButton is checked after TextView, so a checkbox line carries both its text
            // and its checked state.
            if (v instanceof CompoundButton) line += ((CompoundButton) v).isChecked() ? ", checked" : ", unchecked";
            if (v instanceof ProgressBar) line += ", " + ((ProgressBar) v).getProgress() + "/" + ((ProgressBar) v).getMax();
            if (v instanceof ImageView) line += ", image " + drawableName((ImageView) v);
            out.println(line);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) controls(((ViewGroup) v).getChildAt(i), skip, out);
        }
    }

    static String drawableName(ImageView v) {
        if (v.getDrawable() == null) return "none";
        int id = shadowOf(v.getDrawable()).getCreatedFromResId();
        // A drawable built in code has no resource id, so its class name is printed instead.
        return id > 0 ? v.getResources().getResourceEntryName(id) : v.getDrawable().getClass().getSimpleName();
    }

    static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A decor view that was never laid out is sized to the display. With the configured
        // 360x640 dp at hdpi (×1.5), that is 540x960 pixels.
        if (root.getWidth() == 0) {
            android.util.DisplayMetrics m = activity.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, m.widthPixels, m.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode is what makes this draw real pixels.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
