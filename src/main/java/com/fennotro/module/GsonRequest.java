/*
 * A Volley GET request whose JSON reply Gson turns into an instance of the given class, which is
 * then handed to the listener. parseNetworkResponse decodes the bytes with the reply's charset and
 * parses them. A failure becomes a ParseError for the error listener. Headers are either the
 * caller's map or Volley's defaults.
 */
package com.fennotro.module;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Volley GET request whose JSON reply is parsed with Gson into an object of the given class.
 * JSON keys map to the class's field names.
 */
public class GsonRequest<T> extends Request<T> {

    /**
     * Each request holds its own Gson with default settings, so field names must match the JSON
     * keys exactly.
     */
    private final Gson mGson = new Gson();
    private final Class<T> mClazz;
    private final Map<String, String> mHeaders;
    private final Response.Listener<T> mListener;

    /**
     * headers may be null for the default headers.
     */
    public GsonRequest(String url, Class<T> clazz, Map<String, String> headers,
            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        mClazz = clazz;
        mHeaders = headers;
        mListener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A null map falls back to Volley's default headers; a given map replaces them entirely.
        return mHeaders != null ? mHeaders : super.getHeaders();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset is taken from the Content-Type header, defaulting to UTF-8.
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // Gson ignores JSON keys with no matching field and leaves fields without a key at
            // their initial values, such as an empty list set in a field initializer.
            return Response.success(mGson.fromJson(json, mClazz),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            // Malformed JSON, or JSON whose types do not fit the class's fields, is reported as a
            // ParseError.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }
}
