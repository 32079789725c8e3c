/*
 * Starts the activation screen in a new task when the activation record file is absent. Any
 * exception raised while checking or launching ends handling without starting anything.
 */
package com.fennotro.activate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class FennoTroStart extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d("haha", "haha");

		FileService fs = new FileService(context);

			try {
				if (!fs.fileIsExists(MotoActivity.sFilename)) {
					Intent bootintent = new Intent(context, MotoActivity.class);
					// A receiver's context is not an activity, so starting an activity from it
					// requires a new task.
					bootintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(bootintent);
				}

			} catch (Exception e) {
				return;
			}

	}

}
