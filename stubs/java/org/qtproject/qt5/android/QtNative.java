/*
 * Stand-in for the Java host class of Qt for Android, which cannot be had here. It keeps the
 * activity that hosts the Qt program and its delegate; the native Qt program itself is not run.
 */
package org.qtproject.qt5.android;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class QtNative
{
    private static Activity m_activity = null;
    private static QtActivityDelegate m_activityDelegate = null;

    public static Activity activity()
    {
        return m_activity;
    }

    public static QtActivityDelegate activityDelegate()
    {
        return m_activityDelegate;
    }

    public static void setActivity(Activity qtMainActivity, QtActivityDelegate qtActivityDelegate)
    {
        m_activity = qtMainActivity;
        m_activityDelegate = qtActivityDelegate;
    }

    public static void hideSoftwareKeyboard()
    {
        if (m_activity == null)
            return;
        View view = m_activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
