/*
 * Tests the static calls on Fennotro that the Qt side makes. These include starting mpk screens
 * from a pool of three, the pool's file of assigned screens, unzipping, signing and listing apps,
 * starting activities and system screens, orientation, the progress dialog, toasts and device
 * queries. Each test builds a QtActivity and clears recorded toasts and native calls. The running
 * helper sets the process list the pool reads, so which screen a call gets depends on the
 * processes set before it.
 */
package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.fennotro.MpkFactory;
import com.fennotro.login.ShadowFennotro;
import com.fennotro.mos.mpk.MpkActivity1;
import com.fennotro.mos.mpk.MpkPreview;
import com.fennotro.network.MBrowserProvider;
import com.fennotro.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowFennotro.class, QtCallsTest.ShadowStatusBar.class})
public class QtCallsTest {
    /** The platform's status bar service: it counts the requests to expand the notification panel. */
    @Implements(className = "android.app.StatusBarManager", isInAndroidSdk = false)
    public static class ShadowStatusBar {
        /**
         * Static, so the count carries across calls and tests. Checks compare against a value read
         * just before each call.
         */
        static int sExpanded;

        @Implementation
        protected void expandNotificationsPanel() {
            sExpanded++;
        }
    }

    // The Qt activity built in start(). started() reads the next intent it launched.
    private QtActivity qt;

    @Before
    public void start() {
        qt = Robolectric.buildActivity(QtActivity.class).setup().get();
        ShadowToast.reset();
        ShadowFennotro.sNativeCalls.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Each call consumes the next started intent, or returns null when none is left.
    private Intent started() {
        return shadowOf(qt).getNextStartedActivity();
    }

    // Replaces the running process list with entries named as given. A pooled screen counts as
    // busy while its process, such as com.fennotro:mpk2, is listed.
    private static void running(String... processes) {
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        for (String name : processes) {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            info.processName = name;
            list.add(info);
        }
        ActivityManager am = (ActivityManager) QtNative.activity().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(list);
    }

    /** An installed mpk folder; with home.json only, it is shown upright. */
    private File mpk(String name, boolean upright) throws Exception {
        // Makes mpkapp/<name>.mpk holding {} in Layout/home.json when upright, or in
        // Layout/home_horizontal.json otherwise.
        File dir = new File(qt.getFilesDir(), "mpkapp/" + name + ".mpk");
        new File(dir, "Layout").mkdirs();
        Files.write(new File(dir, upright ? "Layout/home.json" : "Layout/home_horizontal.json").toPath(), "{}".getBytes());
        return dir;
    }

    @Test
    public void startMpkActivityPreviewsOrTakesAPooledScreenThatPassesTheMpkOn() throws Exception {
        // Only the main process runs, so every pooled screen is free.
        running("com.fennotro");
        String reader = mpk("reader", true).getPath();
        // Type 100 opens MpkPreview with Type 5 instead of taking a pooled screen.
        Fennotro.startMpkActivity("dev-7", reader, "{\"page\":2}", 100);
        Intent preview = started();
        assertEquals(MpkPreview.class.getName(), preview.getComponent().getClassName());
        assertEquals(5, preview.getIntExtra("Type", 0));

        // Type 3 takes MpkActivity1. Calling again for the same mpk reuses that screen, and a
        // second mpk gets MpkActivity2. Each assignment is written to files/activitympk as one
        // path=class line.
        Fennotro.startMpkActivity("dev-7", reader, "{\"page\":2}", 3);
        Intent first = started();
        assertEquals("com.fennotro.mos.mpk.MpkActivity1", first.getComponent().getClassName());
        Fennotro.startMpkActivity("dev-7", reader, null, 3);
        assertEquals(first.getComponent(), started().getComponent());
        String puzzle = mpk("puzzle", false).getPath();
        Fennotro.startMpkActivity("dev-7", puzzle, null, 4);
        assertEquals("com.fennotro.mos.mpk.MpkActivity2", started().getComponent().getClassName());
        assertEquals(Arrays.asList(reader + "=com.fennotro.mos.mpk.MpkActivity1", puzzle + "=com.fennotro.mos.mpk.MpkActivity2"),
                Files.readAllLines(new File(qt.getFilesDir(), "activitympk").toPath()));

        // Starting the pooled screen publishes its mpk path, device id, data and type to the
        // getters. An upright mpk also sets sensor portrait.
        MpkActivity1 screen = Robolectric.buildActivity(MpkActivity1.class, first).setup().get();
        assertEquals(reader, Fennotro.getMpkPath());
        assertEquals("dev-7", Fennotro.getDeviceId_2());
        assertEquals("{\"page\":2}", Fennotro.getMpkData());
        assertEquals(3, Fennotro.getMpkType());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, screen.getRequestedOrientation());

        // With process mpk2 running, only the puzzle mpk counts as running. Uninstalling it
        // broadcasts MPKUNINSTALLED naming its screen, and after the unknown path the last
        // broadcast still names MpkActivity2.
        running("com.fennotro", "com.fennotro:mpk2");
        assertEquals(Arrays.asList(puzzle), Fennotro.getRunningMpks());
        Fennotro.mpkUninstalled(puzzle);
        Fennotro.mpkUninstalled("/nowhere.mpk");
        List<Intent> sent = shadowOf(qt.getApplication()).getBroadcastIntents();
        Intent uninstalled = sent.get(sent.size() - 1);
        assertEquals("com.fennotro.MPKUNINSTALLED", uninstalled.getAction());
        assertEquals("com.fennotro.mos.mpk.MpkActivity2", uninstalled.getStringExtra("ClassName"));
    }

    /** Three pooled screens: a fourth mpk gets one only once a screen's process has ended. */
    @Test
    public void poolHandsOutFreeScreensAndTakesBackThoseNoLongerRunning() {
        running("com.fennotro");
        MpkFactory pool = new MpkFactory(qt);
        for (String mpk : new String[] {"/a.mpk", "/b.mpk", "/c.mpk"})
            assertTrue(pool.requestActivity(mpk).startsWith("com.fennotro.mos.mpk.MpkActivity"));
        // All three screens' processes run, so a fourth mpk gets null. Once mpk2 ends, /d.mpk
        // takes MpkActivity2 and /b.mpk loses its screen.
        running("com.fennotro", "com.fennotro:mpk1", "com.fennotro:mpk2", "com.fennotro:mpk3");
        assertNull(pool.requestActivity("/d.mpk"));
        running("com.fennotro", "com.fennotro:mpk1", "com.fennotro:mpk3");
        assertEquals("com.fennotro.mos.mpk.MpkActivity2", pool.requestActivity("/d.mpk"));
        assertNull(pool.getActivity("/b.mpk"));
        // A new MpkFactory reads the same assignments, so they outlive one instance.
        assertEquals("com.fennotro.mos.mpk.MpkActivity1", new MpkFactory(qt).getActivity("/a.mpk"));

        // The file is lost while screens 1 and 2 run: a new mpk gets neither of them.
        pool.clear();
        // Screens 1 and 2 are busy by process, so after clear the first free screen is
        // MpkActivity3.
        running("com.fennotro", "com.fennotro:mpk1", "com.fennotro:mpk2");
        assertEquals("com.fennotro.mos.mpk.MpkActivity3", new MpkFactory(qt).requestActivity("/e.mpk"));
    }

    @Test
    public void filesUnzipSignAndListTheApps() throws Exception {
        File zip = new File(qt.getCacheDir(), "lesson.zip");
        // The zip holds a file, a directory entry and a file inside that directory, and unzip must
        // recreate them.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("Layout/home.json"));
            out.write("{\"title\":\"lesson\"}".getBytes());
            out.putNextEntry(new ZipEntry("images/"));
            out.putNextEntry(new ZipEntry("images/cover.txt"));
            out.write("cover".getBytes());
        }
        File dir = new File(qt.getFilesDir(), "mpkapp/lesson.mpk");
        assertTrue(Fennotro.unzip(zip.getPath(), dir.getPath()));
        assertEquals("cover", new String(Files.readAllBytes(new File(dir, "images/cover.txt").toPath())));
        // A missing zip makes unzip return false.
        assertFalse(Fennotro.unzip(new File(qt.getCacheDir(), "missing.zip").getPath(), dir.getPath()));

        // Signing with uid 10001 and then verifying passes. Changing one file's bytes makes
        // verification fail.
        assertTrue(Fennotro.signInstalledMpk(dir.getPath(), "10001"));
        assertTrue(Fennotro.verifySign(dir.getPath(), "10001"));
        Files.write(new File(dir, "images/cover.txt").toPath(), "changed".getBytes());
        assertFalse(Fennotro.verifySign(dir.getPath(), "10001"));

        // Waits for the startup unzip before using DATADIR.
        StartTest.waitForUnzip(qt);
        String profile = Fennotro.DATADIR + "mpkprofile/";
        // appInfo lists three mpks and defaultapp lists b.mpk with a trailing space. The rebuilt
        // fennotro_apk_info must start b, a, c, so the default comes first with the space dropped,
        // and launcher apps follow.
        Utils.writeFileFromString(profile + "appInfo", Arrays.asList("a.mpk", "b.mpk", "c.mpk"), "UTF8");
        Utils.writeFileFromString(profile + "defaultapp", Arrays.asList("b.mpk "), "UTF8");
        new File(profile + "fennotro_apk_info").delete();
        ActivityInfo dict = new ActivityInfo();
        dict.packageName = "com.android.settings";
        dict.name = "com.android.settings.Settings";
        dict.applicationInfo = new ApplicationInfo();
        dict.applicationInfo.packageName = dict.packageName;
        dict.nonLocalizedLabel = "Settings";
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = dict;
        launcher.nonLocalizedLabel = "Settings";
        shadowOf(qt.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        Fennotro.initAppInfo();
        List<String> apps = Utils.getStringList(profile + "fennotro_apk_info", "UTF8");
        assertEquals(Arrays.asList("b.mpk", "a.mpk", "c.mpk"), apps.subList(0, 3));
        // A launcher app is written as label?@?package?@?activity.apk.
        assertEquals("Settings?@?com.android.settings?@?com.android.settings.Settings.apk", apps.get(apps.size() - 1));
        ComponentName settings = new ComponentName(dict.packageName, dict.name);
        // A ColorDrawable is not a bitmap, yet updateActivityIcon must still write
        // apkicon/<activity>.png.
        shadowOf(qt.getPackageManager()).addActivityIcon(settings, new ColorDrawable(Color.GRAY));
        Fennotro.updateActivityIcon(dict.packageName, dict.name);
        assertTrue("an icon that is no bitmap is drawn", new File(qt.getFilesDir(), "apkicon/" + dict.name + ".png").exists());

        // restoreSDCard must create the six folders on external storage and a .nomedia file in
        // mpkapp.
        Fennotro.restoreSDCard();
        File sdcard = Environment.getExternalStorageDirectory();
        for (String folder : new String[] {"mpkapp", "book", "data", "photo", "video", "music"})
            assertTrue(folder, new File(sdcard, folder).isDirectory());
        assertTrue(new File(sdcard, "mpkapp/.nomedia").exists());
    }

    @Test
    public void screensAndSystemCallsOfTheQtSide() throws Exception {
        Fennotro.startActivity("org.example.missing", "org.example.missing.Main");
        assertEquals("org.example.missing.Main", started().getComponent().getClassName());
        Fennotro.startActivity("org.example.maps", "org.example.maps.Main", "geo:39.9,116.4");
        assertEquals(Uri.parse("geo:39.9,116.4"), started().getData());
        Fennotro.startActivity("/sdcard/face/smile.fp");
        assertEquals("file:///sdcard/face/smile.fp", started().getDataString());

        // Expected action per code, indexed by code. Code 0 is instead checked by launcher
        // component, 6 must expand the notification panel and start nothing, 8 starts nothing, and
        // the remaining codes start the listed action.
        String[] actions = {null, "android.media.action.STILL_IMAGE_CAMERA", Settings.ACTION_SETTINGS,
                Intent.ACTION_MAIN, Intent.ACTION_DIAL, Intent.ACTION_PICK, null, Intent.ACTION_CHOOSER};
        for (int code = 0; code <= 8; code++) {
            int expanded = ShadowStatusBar.sExpanded;
            Fennotro.startSystemActivity(code);
            idle();
            assertEquals(code == 6 ? expanded + 1 : expanded, ShadowStatusBar.sExpanded);
            Intent it = started();
            if (code == 6 || code == 8)
                assertNull(String.valueOf(code), it);
            else if (code == 0)
                assertEquals("com.android.launcher2.Launcher", it.getComponent().getClassName());
            else
                assertEquals(String.valueOf(code), actions[code], it.getAction());
        }

        // An intent started for a result keeps request code 12.
        Fennotro.nativeStartActivityForResult(new Intent(Intent.ACTION_GET_CONTENT), 12);
        assertEquals(12, shadowOf(qt).getNextStartedActivityForResult().requestCode);
        Fennotro.nativeSendBroadcast(new Intent("fennotro.intent.action.TEST"));
        List<Intent> sent = shadowOf(qt.getApplication()).getBroadcastIntents();
        assertEquals("fennotro.intent.action.TEST", sent.get(sent.size() - 1).getAction());
        Fennotro.openURL("http://m.vendor.example/");
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        Fennotro.installPackage("/sdcard/dict.apk");
        assertEquals("application/vnd.android.package-archive", started().getType());
        Fennotro.removePackage("org.example.dict");
        assertEquals(Intent.ACTION_DELETE, started().getAction());

        // setOrientation codes 0 to 4 map to portrait, landscape, portrait, landscape and then
        // sensor.
        int[] orientations = {ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_SENSOR};
        for (int i = 0; i < orientations.length; i++) {
            Fennotro.setOrientation(i);
            assertEquals(orientations[i], qt.getRequestedOrientation());
        }

        Fennotro.showProgressDialog("正在打开");
        idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Dismissing from the Qt side hides the dialog without reporting progressDialogDismissed.
        // Cancelling it from the dialog does report it.
        Fennotro.dismissProgressDialog();
        idle();
        assertFalse(progress.isShowing());
        assertFalse(ShadowFennotro.sNativeCalls.contains("progressDialogDismissed"));
        Fennotro.showProgressDialog("正在打开");
        idle();
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(ShadowFennotro.sNativeCalls.contains("progressDialogDismissed"));

        // A duration of 7 is expected to give a short toast.
        Fennotro.toast("已保存", 7);
        idle();
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        // After setVolume(2), the reading must equal the earlier reading plus 2.
        int volume = Fennotro.getVolume();
        Fennotro.setVolume(2);
        assertEquals(volume + 2, Fennotro.getVolume());
        assertEquals(java.util.Locale.getDefault().toString(), Fennotro.getLanguage());
        assertTrue(Fennotro.getScreenWidth() > 0 && Fennotro.getScreenHeight() > 0 && Fennotro.screenDensity() > 0);
        assertTrue(Fennotro.getStatusBarHeight() >= 0);
        assertTrue("the Qt screen fills the display", Fennotro.isFullScreen());
        assertTrue(Fennotro.getTouchSlop() > 0);
        // The serial key must be 32 characters long.
        assertEquals(32, Fennotro.getSerialKey().length());
        assertTrue(Fennotro.isPackageInstalled("com.fennotro"));
        assertFalse(Fennotro.isPackageInstalled("org.example.absent"));
        // The web tools provider answers with an empty cursor, while an unknown authority gives
        // null.
        Cursor tools = Fennotro.queryContentProvider(MBrowserProvider.WebTools.CONTENT_URI.toString(), null, null, null, null);
        assertEquals(0, tools.getCount());
        tools.close();
        assertNull(Fennotro.queryContentProvider("content://org.example.none/x", null, null, null, null));
        assertEquals(Environment.getExternalStorageState(), Fennotro.getExternalStorageState());
        // These calls are only run, and their results are not checked.
        Fennotro.getAirplaneSetting();
        Fennotro.getBluetoothState();
        Fennotro.isNetworkConnected();
        Fennotro.get3GConnection();
    }
}
