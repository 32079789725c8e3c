package com.fennotro;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.qtproject.qt5.android.bindings.Fennotro;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import start.ServerProcess;

/** The tests' hands on the screens: start the app, open a screen, read, type, tap, see a toast. */
public final class Screens {
    private Screens() {
    }

    /** As in a new process, with the stand-in server up: the launcher sets up the request queue. */
    public static QtActivity launch() throws Exception {
        ServerProcess.ensureRunning();
        Fennotro.mRequestQueue = null;
        QtActivity qt = Robolectric.buildActivity(QtActivity.class).setup().get();
        ShadowToast.reset();
        return qt;
    }

    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Taps the view, after forgetting the last toast. */
    public static void click(Activity activity, int id) {
        ShadowToast.reset();
        activity.findViewById(id).performClick();
    }

    /** Waits for the toast, then checks it. */
    public static void toastIs(final String expected) throws Exception {
        Idle.until(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }
}
