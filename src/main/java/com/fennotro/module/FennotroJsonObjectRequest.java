/*
 * A Volley request that sends the given params as the form body and hands the reply, parsed as a
 * JSON object, to the listener. Volley calls parseNetworkResponse with the raw reply and then
 * passes its result to deliverResponse. A decoding or JSON failure becomes a ParseError, which
 * goes to the error listener instead of the listener.
 */
package com.fennotro.module;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley request that sends params form-encoded (none when params is null or empty) and delivers
 * the reply as a JSONObject. Callers may override getHeaders.
 */
public class FennotroJsonObjectRequest extends Request<JSONObject> {

    private final Map<String, String> mParams;
    private final Response.Listener<JSONObject> mListener;

    public FennotroJsonObjectRequest(int method, String url, Map<String, String> params,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mParams = params;
        mListener = listener;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley's getBody form-encodes this map and sends no body when it is null or empty.
        return mParams;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the reply's Content-Type header, with UTF-8 when none is
            // named.
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // The cache entry is built from the reply headers, so Volley's cache follows what the
            // server sent.
            return Response.success(new JSONObject(json),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            // Malformed or non-object JSON, such as an array at the top level, ends here.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Called with the object built in parseNetworkResponse, only when parsing succeeded.
        mListener.onResponse(response);
    }
}
