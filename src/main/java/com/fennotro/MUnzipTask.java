/*
 * Unpacks two bundled assets, res.gif and MathJax.gif, into the app's files directory through
 * MZipUtil.unZip on a background thread. Back on the UI thread, a true result marks the resources
 * as unpacked and a false one shows a failure toast.
 */
package com.fennotro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.fennotro.util.MZipUtil;

import java.io.IOException;
import java.io.InputStream;

import org.qtproject.qt5.android.bindings.Fennotro;

public class MUnzipTask extends AsyncTask<Void, Integer, Boolean> {

    private Context mContext;

    public MUnzipTask(Context ct) {
        mContext = ct;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Both archives are unpacked in order. Any exception, including a missing asset, ends
            // the task with false, and if the first archive fails the second is never attempted.
            InputStream is = mContext.getAssets().open("res.gif");
            MZipUtil.unZip(is, mContext.getFilesDir().getAbsolutePath());
            is = mContext.getAssets().open("MathJax.gif");
            MZipUtil.unZip(is, mContext.getFilesDir().getAbsolutePath());
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            try {
                // On success the unzip binary is made executable, and completion is recorded both
                // in memory and under "res_unzipped" in the "fennotro" preferences.
                Runtime.getRuntime().exec("chmod 755 " + Fennotro.mFilesPath + "/data/unzip");
            }
            catch (IOException e) {
                // A failed chmod is only printed; the resources are still recorded as unpacked.
                e.printStackTrace();
            }
            Fennotro.sResUnzipped = true;
            SharedPreferences prefs = mContext.getSharedPreferences("fennotro", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(Fennotro.RES_UNZIPPED, true);
            editor.commit();
        }
        else {
            Toast.makeText(mContext, "Unzip resource failed!", Toast.LENGTH_SHORT).show();
        }
    }
}
