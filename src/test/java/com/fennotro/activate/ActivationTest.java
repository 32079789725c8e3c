/*
 * Robolectric tests for the MotoActivity activation screen. They check that a boot broadcast opens
 * the screen, and that bad serial lengths are refused before any request. They check that a
 * refused licence check, answered by the server that ServerProcess runs, activates nothing. They
 * also cover the Wi-Fi button, Wi-Fi state broadcasts and the cancel button. Replies come back on
 * a background path, so the tests idle the main looper to let them reach the views.
 */
package com.fennotro.activate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fennotro.R;

import start.ServerProcess;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    /**
     * setup() takes the activity through create, start and resume, so its views and click handlers
     * are ready on return.
     */
    private static MotoActivity start() {
        return Robolectric.buildActivity(MotoActivity.class).setup().get();
    }

    /**
     * The click runs synchronously, so any local validation toast can be read as soon as this
     * returns.
     */
    private static void enter(MotoActivity activity, String serial) {
        ((EditText) activity.findViewById(R.id.sn)).setText(serial);
        activity.findViewById(R.id.ok).performClick();
    }

    private static String message(Activity activity) {
        return ((TextView) activity.findViewById(R.id.Text1)).getText().toString();
    }

    @Test
    public void bootOpensActivationWhileNotActivated() {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage makes the broadcast explicit, so only this app's receivers get it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // Idling delivers the queued broadcast; without it, no activity would have been started
        // yet.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MotoActivity.class.getName(), started.getComponent().getClassName());
        // The activity is started from a receiver, not from an activity, and such a start needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void serialIsCheckedBeforeAnyRequest() {
        MotoActivity activity = start();
        enter(activity, "");
        assertEquals(activity.getString(R.string.inputsn), ShadowToast.getTextOfLatestToast());
        // 19 characters and 21 characters are both refused with sn_length. The 20-character serial
        // in the next test gets through to the request.
        enter(activity, "1234567890123456789");
        assertEquals(activity.getString(R.string.sn_length), ShadowToast.getTextOfLatestToast());
        enter(activity, "123456789012345678901");
        assertEquals(activity.getString(R.string.sn_length), ShadowToast.getTextOfLatestToast());
        // The progress bar stays GONE, which shows that none of the refused serials started a
        // request.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());
    }

    @Test
    public void licenceServerRefusesAndNothingIsActivated() throws Exception {
        // The licence check goes to the server, so it must be up before the tap.
        ServerProcess.ensureRunning();
        MotoActivity activity = start();
        enter(activity, "ABCDE12345FGHIJ67890");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());
        String refused = activity.getString(R.string.activate_err);
        // Polls for up to 400 × 25 ms = 10 s. Each pass idles the main looper so the background
        // reply can update the message view.
        for (int i = 0; i < 400 && !refused.equals(message(activity)); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(refused, message(activity));
        // The server log shows that the serial arrived together with a device id.
        assertTrue(ServerProcess.log().contains("licence check for serial ABCDE12345FGHIJ67890 from device "));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());
        assertFalse(activity.isFinishing());
        // A refusal writes no activation file, and checkfile agrees.
        assertFalse(new File(MotoActivity.sFilename).exists());
        assertFalse(activity.checkfile());
    }

    @Test
    public void cancelWifiButtonAndWifiStateChanges() {
        MotoActivity activity = start();
        activity.findViewById(R.id.btwifi).performClick();
        // The Wi-Fi button opens the system Wi-Fi settings screen.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // The message view follows EXTRA_WIFI_STATE: disabled shows nowifi and enabled shows
        // wifiopened. Each broadcast needs an idle before it is delivered.
        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.nowifi), message(activity));
        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.wifiopened), message(activity));

        // Cancel finishes the screen with RESULT_CANCELED.
        activity.findViewById(R.id.cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
