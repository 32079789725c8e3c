/*
 * Calls View.postOnAnimation, an API 16 method, to run a Runnable on the next animation frame.
 */
package com.fennotro.teacher;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(16)
public class SDK16 {

	static public void postOnAnimation(View v, Runnable r) {
		v.postOnAnimation(r);
	}
}
