package com.fennotro.network;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.fennotro.R;
import com.fennotro.util.FetchJsonTask;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Looks up the download of a missing plug-in (extra json_url: its version record) and opens the
 * record's url to get it; without one it tells so and closes.
 */
public class MUpdateJumpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new FetchJsonTask() {
            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject record = new JSONObject(result);
                    JSONObject data = record.optJSONObject("data");
                    String url = (data != null ? data : record).getString("url");
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    Toast.makeText(MUpdateJumpActivity.this, R.string.web_update_missing, Toast.LENGTH_LONG).show();
                }
                finish();
            }
        }.execute(new HttpGet(getIntent().getStringExtra("json_url")));
    }
}
