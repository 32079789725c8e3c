package com.fennotro.login;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.qtproject.qt5.android.bindings.Fennotro;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/** Records the intents that reach the Qt side's native onReceiveBroadcast. */
@Implements(Fennotro.class)
public class ShadowFennotro extends ShadowApplication {
    public static final List<Intent> sReceived = new ArrayList<Intent>();

    @Implementation
    protected static void onReceiveBroadcast(Intent intent) {
        sReceived.add(intent);
    }
}
