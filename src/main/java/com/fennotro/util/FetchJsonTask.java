package com.fennotro.util;

import android.os.AsyncTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Runs one HTTP request off the UI thread and hands its reply body to onPostExecute: each line
 * followed by "\n", or "" when the request fails or the status is not 2xx.
 * Callers override onPostExecute(String).
 */
public class FetchJsonTask extends AsyncTask<HttpUriRequest, Void, String> {

    private volatile HttpUriRequest mRequest;

    public FetchJsonTask() {
    }

    @Override
    protected String doInBackground(HttpUriRequest... requests) {
        DefaultHttpClient client = new DefaultHttpClient();
        mRequest = requests[0];
        try {
            HttpResponse response = client.execute(requests[0]);
            HttpEntity entity = response.getEntity();
            int status = response.getStatusLine().getStatusCode();
            if (entity == null || status < 200 || status >= 300) {
                return "";
            }
            String charset = EntityUtils.getContentCharSet(entity);
            StringBuilder sb = new StringBuilder();
            for (String line : Utils.getStringList(entity.getContent(), charset == null ? "UTF-8" : charset)) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            mRequest = null;
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Stops the request if it is still running; onPostExecute is then not called.
     * Does nothing harmful once the task has ended.
     */
    public void cancelDownload() {
        cancel(true);
        HttpUriRequest request = mRequest;
        if (request != null) {
            request.abort();
        }
    }
}
