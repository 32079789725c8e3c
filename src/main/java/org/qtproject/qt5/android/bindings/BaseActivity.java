/*
 * Sets up process-wide state, then starts the Qt program with this activity as host and forwards
 * input and result callbacks to it. onCreate's order matters: Fennotro's figures and init come
 * first, then the content layout, the delegate and QtNative's host. After that come initOnCreate,
 * the library path from getMainLibrary, and last startApplication. A callback the delegate does
 * not handle falls back to the Activity's own behaviour.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;

import com.fennotro.MUnzipTask;

import org.qtproject.qt5.android.QtActivityDelegate;
import org.qtproject.qt5.android.QtNative;

/**
 * Loads the Qt program into this activity. onCreate sets the screen figures Fennotro keeps, runs
 * Fennotro's delayed init once per process, unpacks the bundled resources on the first run, and
 * hands the Qt host this activity and its delegate. Subclasses add to the start through
 * initOnCreate, getMainLibrary and APPLICATION_PARAMETERS. Each input and result callback is
 * offered to the delegate first through Fennotro.invokeDelegate, which finds the delegate method by
 * the name of the callback that calls it.
 */
public class BaseActivity extends Activity
{
    /**
     * Passed unchanged as the second argument of startApplication; subclasses may set it before
     * that runs, such as in initOnCreate.
     */
    public String APPLICATION_PARAMETERS = "";
    private FrameLayout m_layout;
    private QtActivityDelegate m_delegate;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Fennotro.sScreenWidth = metrics.widthPixels;
        Fennotro.sScreenHeight = metrics.heightPixels;
        Fennotro.s_density = metrics.density;
        // A square screen counts as not portrait: 1080 by 1080 gives false.
        Fennotro.sIsPortrait = metrics.heightPixels > metrics.widthPixels;
        // The null check keeps initDelay from running again when a later activity is created while
        // the queue exists.
        if (Fennotro.mRequestQueue == null)
            Fennotro.instance().initDelay();

        SharedPreferences prefs = getSharedPreferences("fennotro", Context.MODE_PRIVATE);
        // The flag lives in the private "fennotro" preferences and reads as false until true is
        // stored, so a fresh install starts the unpack task.
        Fennotro.sResUnzipped = prefs.getBoolean(Fennotro.RES_UNZIPPED, false);
        if (!Fennotro.sResUnzipped)
            new MUnzipTask(this).execute();

        m_layout = new FrameLayout(this);
        setContentView(m_layout);
        m_delegate = new QtActivityDelegate(this);
        // Registered before initOnCreate, so a subclass hook runs with the Qt host already set.
        QtNative.setActivity(this, m_delegate);
        initOnCreate();
        Bundle loaderParams = new Bundle();
        // getMainLibrary fills loaderParams; an override must put "main.library", whose value is
        // read below and passed to startApplication.
        getMainLibrary(loaderParams);
        // Fennotro gets the delegate before the program starts, so invokeDelegate can forward
        // callbacks from the first event on.
        Fennotro.setQtActivityDelegate(m_delegate);
        m_delegate.startApplication(loaderParams.getString("main.library"), APPLICATION_PARAMETERS);
    }

    protected void initOnCreate()
    {
    }

    protected void getMainLibrary(Bundle loadParams)
    {
        // The default library is libfennotro.so in the app's native library folder.
        loadParams.putString("main.library", getApplicationInfo().nativeLibraryDir + "/libfennotro.so");
    }

    /**
     * The view the Qt program draws in.
     */
    public View getLayout()
    {
        // The FrameLayout made in onCreate; null before onCreate runs.
        return m_layout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result goes to the delegate first; the Activity's own handling runs only when no
        // delegate method was invoked.
        if (!Fennotro.invokeDelegate(requestCode, resultCode, data).invoked)
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        Fennotro.InvokeResult res = Fennotro.invokeDelegate(event);
        // The delegate method is found by this method's name, so renaming an override breaks its
        // forwarding. When a method was invoked, its return is unboxed as this method's boolean.
        return res.invoked ? (Boolean) res.methodReturns : super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
    {
        Fennotro.InvokeResult res = Fennotro.invokeDelegate(event);
        return res.invoked ? (Boolean) res.methodReturns : super.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        Fennotro.InvokeResult res = Fennotro.invokeDelegate(ev);
        return res.invoked ? (Boolean) res.methodReturns : super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev)
    {
        Fennotro.InvokeResult res = Fennotro.invokeDelegate(ev);
        return res.invoked ? (Boolean) res.methodReturns : super.dispatchTrackballEvent(ev);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event)
    {
        Fennotro.InvokeResult res = Fennotro.invokeDelegate(event);
        return res.invoked ? (Boolean) res.methodReturns : super.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev)
    {
        Fennotro.InvokeResult res = Fennotro.invokeDelegate(ev);
        return res.invoked ? (Boolean) res.methodReturns : super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // onKeyDown, onKeyUp, onKeyLongPress and onKeyShortcut pass the same arguments, so only
        // the calling method's name decides which delegate method runs.
        Fennotro.InvokeResult res = Fennotro.invokeDelegate(keyCode, event);
        return res.invoked ? (Boolean) res.methodReturns : super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
    {
        // The only callback here that forwards three arguments, including repeatCount.
        Fennotro.InvokeResult res = Fennotro.invokeDelegate(keyCode, repeatCount, event);
        return res.invoked ? (Boolean) res.methodReturns : super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        Fennotro.InvokeResult res = Fennotro.invokeDelegate(keyCode, event);
        return res.invoked ? (Boolean) res.methodReturns : super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        Fennotro.InvokeResult res = Fennotro.invokeDelegate(keyCode, event);
        return res.invoked ? (Boolean) res.methodReturns : super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event)
    {
        Fennotro.InvokeResult res = Fennotro.invokeDelegate(keyCode, event);
        return res.invoked ? (Boolean) res.methodReturns : super.onKeyShortcut(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        Fennotro.InvokeResult res = Fennotro.invokeDelegate(event);
        return res.invoked ? (Boolean) res.methodReturns : super.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event)
    {
        Fennotro.InvokeResult res = Fennotro.invokeDelegate(event);
        return res.invoked ? (Boolean) res.methodReturns : super.onTrackballEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        Fennotro.InvokeResult res = Fennotro.invokeDelegate(event);
        return res.invoked ? (Boolean) res.methodReturns : super.onGenericMotionEvent(event);
    }
}
