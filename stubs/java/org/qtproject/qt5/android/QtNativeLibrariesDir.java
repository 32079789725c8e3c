/*
 * Stand-in for Qt for Android's QtNativeLibrariesDir: where the native Qt libraries of this app
 * lie. The libraries themselves are not shipped here.
 */
package org.qtproject.qt5.android;

import android.content.Context;

public class QtNativeLibrariesDir
{
    public static String nativeLibrariesDir()
    {
        Context context = QtNative.activity();
        return context.getApplicationInfo().nativeLibraryDir + "/";
    }
}
