/*
 * Robolectric tests of app start-up: the application's onCreate, the first QtActivity launch, and
 * the service start that the Qt side asks for. The first test checks the receivers and static
 * fields of Fennotro. It then polls the res_unzipped preference through waitForUnzip until the
 * asset unpack is done, and checks that a second launch does not unpack again. The second test
 * sends an intent through Fennotro.nativeStartService and builds FennotroService by hand to check
 * its foreground notification.
 */
package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;


import com.easemob.chat.EMChatManager;
import com.fennotro.ConnectionChangedReceiver;
import com.fennotro.FennotroService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Runs the main looper until the unpacking task has recorded its result. */
    static void waitForUnzip(Context context) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 seconds; on timeout it returns without failing, so
        // the file checks that follow report it.
        for (int i = 0; i < 200 && !context.getSharedPreferences("fennotro", Context.MODE_PRIVATE)
                .getBoolean(Fennotro.RES_UNZIPPED, false); i++) {
            Thread.sleep(25);
            // Runs tasks queued on the paused main looper, so any unpack step posted to the main
            // thread gets to run between polls.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void launcherStartsAndUnpacksOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Fennotro);
        // DATADIR must end in a slash, e.g. /x/files gives /x/files/data/.
        assertEquals(app.getFilesDir().getAbsolutePath() + "/data/", Fennotro.DATADIR);
        boolean registered = false;
        // The connectivity receiver must be registered by the application alone, before any
        // activity exists.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            registered |= w.broadcastReceiver instanceof ConnectionChangedReceiver
                    && w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION);
        assertTrue(registered);

        Fennotro.mRequestQueue = null; // as in a new process: an earlier test's start left it set
        QtActivity activity = Robolectric.buildActivity(QtActivity.class).setup().get();
        assertEquals(activity, QtNative.activity());
        assertNotNull(Fennotro.mRequestQueue);
        assertTrue(ImageLoader.getInstance().isInited());
        boolean chatReceiver = false;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            chatReceiver |= w.intentFilter.hasAction(EMChatManager.getInstance().getNewMessageBroadcastAction());
        assertTrue(chatReceiver);
        assertTrue(Fennotro.sScreenWidth > 0 && Fennotro.sScreenHeight > 0 && Fennotro.s_density > 0);
        // sIsPortrait must follow the measured sizes: 480 wide by 800 high gives true, while 800
        // by 480, or equal sides, gives false.
        assertEquals(Fennotro.sScreenHeight > Fennotro.sScreenWidth, Fennotro.sIsPortrait);

        waitForUnzip(app);
        File unzip = new File(app.getFilesDir(), "data/unzip");
        assertTrue(unzip.canExecute());
        assertTrue(new File(app.getFilesDir(), "data/mpkprofile/appInfo").exists());
        assertTrue(new File(app.getFilesDir(), "MathJax").isDirectory());
        assertTrue(Fennotro.sResUnzipped);

        // A second start finds res_unzipped set and unpacks nothing.
        unzip.delete();
        Robolectric.buildActivity(QtActivity.class).setup();
        // The pause and idle give an unwanted second unpack time to recreate the deleted unzip
        // file, so its absence shows that none ran.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(unzip.exists());
    }

    @Test
    public void qtSideStartsForegroundService() {
        QtActivity activity = Robolectric.buildActivity(QtActivity.class).setup().get();
        Fennotro.nativeStartService(new Intent(activity, FennotroService.class));
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(FennotroService.class.getName(), started.getComponent().getClassName());

        // Robolectric only records started services, so the service is built from the recorded
        // intent; create() must put it in the foreground with id 1.
        FennotroService service = Robolectric.buildService(FennotroService.class, started).create().get();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Fennotro", shadowOf(n).getContentTitle());
    }
}
