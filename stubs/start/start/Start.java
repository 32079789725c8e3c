/*
 * The start: plays the device's part under Robolectric, which stands in for the phone. It launches
 * the launcher activity as a device would and prints what the screen shows; given an activity
 * class (-Dactivity=...) and extras (-Dextras="key=value;key:int=5;key:bool=true"), it then starts
 * that screen the way the Qt side does (Fennotro.nativeStartActivity, or
 * nativeStartActivityForResult with -DrequestCode=N) and prints it too.
 * The stand-in server is started first (ServerProcess).
 * Run: mvn -q test -Dtest=Start [-Dactivity=com.fennotro.login.MWelcomeActivity] [-Dextras=...]
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QtNative;
import org.qtproject.qt5.android.bindings.Fennotro;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ServerProcess.ensureRunning();
        Activity launcher = Robolectric.buildActivity(QtActivity.class).setup().get();
        show(launcher);
        String name = System.getProperty("activity");
        if (name == null || name.isEmpty())
            return;
        Intent it = new Intent();
        it.setClassName(launcher.getPackageName(), name);
        String extras = System.getProperty("extras", "");
        for (String pair : extras.split(";")) {
            if (pair.indexOf('=') < 0)
                continue;
            String key = pair.substring(0, pair.indexOf('='));
            String value = pair.substring(pair.indexOf('=') + 1);
            if (key.endsWith(":int"))
                it.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
            else if (key.endsWith(":bool"))
                it.putExtra(key.substring(0, key.length() - 5), Boolean.parseBoolean(value));
            else
                it.putExtra(key, value);
        }
        if (System.getProperty("data") != null)
            it.setData(android.net.Uri.parse(System.getProperty("data")));
        String requestCode = System.getProperty("requestCode");
        if (requestCode == null)
            Fennotro.nativeStartActivity(it);
        else
            Fennotro.nativeStartActivityForResult(it, Integer.parseInt(requestCode));
        Intent started = shadowOf(QtNative.activity()).getNextStartedActivity();
        Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        show(Robolectric.buildActivity(cls, started).setup().get());
    }

    private static void show(Activity activity) throws InterruptedException {
        // a moment for the screen's requests and pictures, as a user would wait
        for (int i = 0; i < 80; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "  ");
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String id = "";
        try {
            if (view.getId() > 0x00ffffff)
                id = view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            // an id made at run time has no name
        }
        if (view instanceof TextView)
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": \"" + ((TextView) view).getText() + "\"");
        else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": " + picture(((ImageView) view).getDrawable()));
        else if (!id.isEmpty())
            System.out.println(indent + view.getClass().getSimpleName() + " " + id);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }

    /** A loaded picture, or the resource that the view shows. */
    private static String picture(Drawable drawable) {
        int res = shadowOf(drawable).getCreatedFromResId();
        if (res == -1)
            return "picture " + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight();
        return "@" + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(res);
    }
}
