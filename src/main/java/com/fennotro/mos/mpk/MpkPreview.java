package com.fennotro.mos.mpk;

import org.qtproject.qt5.android.bindings.MpkActivity;

/** Opens an mpk for preview (type 100), in the main process. */
public class MpkPreview extends MpkActivity {
}
