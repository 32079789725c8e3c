/*
 * Replaces the shared Fennotro.m_progressDialog with a new MProgressDialog on the Qt activity and
 * shows it. A dialog already held there is dismissed first. When the new dialog is dismissed,
 * Fennotro.progressDialogDismissed is called.
 */
package org.qtproject.qt5.android.bindings;

import android.content.DialogInterface;

import com.fennotro.login.MProgressDialog;

import org.qtproject.qt5.android.QtNative;

class ShowProgressDialogTask implements Runnable{
		@Override
		public void run(){
        	// The null check lets the first run go ahead when no earlier dialog exists.
        	if(Fennotro.m_progressDialog != null) {
        		Fennotro.m_progressDialog.dismiss();
        	}
        	
        	Fennotro.m_progressDialog = new MProgressDialog(QtNative.activity());
        	Fennotro.m_progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					Fennotro.progressDialogDismissed();
				}
			});
        	Fennotro.m_progressDialog.show();
        }
	}
