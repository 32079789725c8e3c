package com.fennotro.mos.mpk;

import org.qtproject.qt5.android.bindings.MpkActivity;

/** One of the pooled mpk screens MpkFactory hands out, in its own process (:mpk1). */
public class MpkActivity1 extends MpkActivity {
}
