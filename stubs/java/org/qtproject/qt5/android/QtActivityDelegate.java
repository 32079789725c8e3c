/*
 * Stand-in for Qt for Android's activity delegate, the object the loader hands to
 * Fennotro.setQtActivityDelegate. The real one passes input and results to the native Qt program;
 * here it has no input callbacks, so the activity handles keys and touches itself, and activity
 * results go to the Qt side's native onActivityResult.
 */
package org.qtproject.qt5.android;

import android.app.Activity;
import android.content.Intent;

import org.qtproject.qt5.android.bindings.Fennotro;

public class QtActivityDelegate
{
    private final Activity m_activity;
    private String m_mainLibrary;
    private String m_applicationParameters;

    public QtActivityDelegate(Activity activity)
    {
        m_activity = activity;
    }

    public void startApplication(String mainLibrary, String applicationParameters)
    {
        m_mainLibrary = mainLibrary;
        m_applicationParameters = applicationParameters;
        QtNative.setActivity(m_activity, this);
    }

    public String mainLibrary()
    {
        return m_mainLibrary;
    }

    public String applicationParameters()
    {
        return m_applicationParameters;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Fennotro.onActivityResult(requestCode, resultCode, data);
    }
}
