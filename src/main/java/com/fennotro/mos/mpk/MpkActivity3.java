package com.fennotro.mos.mpk;

import org.qtproject.qt5.android.bindings.MpkActivity;

/** One of the pooled mpk screens MpkFactory hands out, in its own process (:mpk3). */
public class MpkActivity3 extends MpkActivity {
}
