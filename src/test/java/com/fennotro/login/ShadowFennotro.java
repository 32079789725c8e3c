/*
 * A Robolectric shadow of Fennotro. Each @Implementation replaces the native static method with
 * the same signature, so in tests these calls are stored in two static lists instead of reaching
 * native code. sReceived holds broadcast intents in arrival order. sNativeCalls holds strings such
 * as "audioPlayerPrepared 3". Nothing here clears either list, so a test clears a list before
 * checking it, as AccountTest does with sReceived.
 */
package com.fennotro.login;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.qtproject.qt5.android.bindings.Fennotro;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/** Records the intents that reach the Qt side's native onReceiveBroadcast, and other native calls. */
@Implements(Fennotro.class)
public class ShadowFennotro extends ShadowApplication {
    public static final List<Intent> sReceived = new ArrayList<Intent>();

    @Implementation
    protected static void onReceiveBroadcast(Intent intent) {
        sReceived.add(intent);
    }

    /** The players' and dialogs' native calls, as "name id". */
    public static final List<String> sNativeCalls = new ArrayList<String>();

    @Implementation
    protected static void audioPlayerPrepared(int id) {
        sNativeCalls.add("audioPlayerPrepared " + id);
    }

    @Implementation
    protected static void audioPlayerCompletion(int id) {
        sNativeCalls.add("audioPlayerCompletion " + id);
    }

    @Implementation
    protected static void emediaPlayerCompleted(int id) {
        sNativeCalls.add("emediaPlayerCompleted " + id);
    }

    @Implementation
    protected static void progressDialogDismissed() {
        sNativeCalls.add("progressDialogDismissed");
    }

    @Implementation
    protected static void mediaCompleted() {
        sNativeCalls.add("mediaCompleted");
    }
}
