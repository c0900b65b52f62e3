/*
 * Base for the Volley requests here: it holds a fixed body, a lazily built mutable header map and
 * an optional content-type override. Network errors reach the NetworkCallback wrapped in
 * BaseNetworkError through the constructor's error listener, and also reach any ICallback given to
 * setErrorCallback through parseNetworkError. Successful results go to the subclass's
 * handleResponse. Every header change runs extractBodyContentType, which moves one particular
 * header out of the map, so its value is reported by getBodyContentType instead of getHeaders.
 */
package com.selrotor.core.network;

import com.security.strings.StringDecoder;
import com.selrotor.core.async.ICallback;
import com.selrotor.core.volley.Request;
import com.selrotor.core.volley.VolleyError;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class SimpleGenericRequest<T> extends Request<T> {
    private Map<String, String> headers;
    private final byte[] body;
    private String bodyContentType;
    private ICallback<Exception> errorCallback;

    SimpleGenericRequest(int method, String url, byte[] payLoad, NetworkCallback<T> callback) {
        super(method, url, new com.selrotor.core.volley.Response.ErrorListener() {
            @Override
            public final void onErrorResponse(VolleyError error) {
                // With a null callback the error is not reported through this listener.
                if (callback != null) {
                    callback.onError(new BaseNetworkError(error));
                }
            }
        });

        body = payLoad;

    }

    @Override
    public byte[] getBody() {
        return body;
    }


    @Override
    public String getBodyContentType() {
        // Falls back to Volley's default until a content-type header has been extracted.
        return bodyContentType != null ? bodyContentType : super.getBodyContentType();
    }

    @Override
    public Map<String, String> getHeaders() {

        // The headers from super are copied once into a HashMap so later puts change a mutable
        // copy; later calls return that same instance.
        if (headers == null) {
            try {
                Map<String, String> tempHeader = super.getHeaders();
                headers = new HashMap<>();
                headers.putAll(tempHeader);

            } catch (com.selrotor.core.volley.AuthFailureError e) {
                // The headers field stays null here, so the next call tries super.getHeaders
                // again.
                return Collections.emptyMap();
            }

        }


        return headers;
    }

    public void addRequestHeader(String key, String header) {
        // Going through getHeaders makes sure the map exists before the put.
        headers = getHeaders();
        headers.put(key, header);
        extractBodyContentType();

    }

    public void setRequestHeaders(Map<String, String> header) {
        headers = getHeaders();
        headers.putAll(header);
        extractBodyContentType();

    }

    // Moves one header out of the header map and keeps its value as the body content type.
    private void extractBodyContentType() {
        if (headers != null) {
            final String headerKey = decodeString("").intern();
            if (headers.containsKey(headerKey)) {
                bodyContentType = headers.get(headerKey);
                headers.remove(headerKey);
            }
        }
    }

    @Override
    public final void deliverResponse(T response) {
        handleResponse(response);
    }

    @Override
    public com.selrotor.core.volley.VolleyError parseNetworkError(com.selrotor.core.volley.VolleyError volleyError) {

        // This runs in addition to the constructor's error listener; the error is then passed to
        // super unchanged.
        if (errorCallback != null) {
            errorCallback.onFinished(volleyError);
        }

        return super.parseNetworkError(volleyError);
    }

    protected void setErrorCallback(ICallback<Exception> callback) {
        this.errorCallback = callback;
    }

    abstract void handleResponse(T response);


    /**
     * The same key is used for the StringDecoder call and for the per-character XOR in
     * decodeString.
     */
    private static long DECODE_KEY = 5956919765742119066L;

    // Decodes an obfuscated string constant; the first four decoded chars are a mask and are not returned.
    private static String decodeString(String str) {
        char[] chars = (str != null) ? str.toCharArray() : null;

        chars = StringDecoder.decode(DECODE_KEY, chars);

        for (int i = 4; i < chars.length; i++) {

            // The XOR result is a long, and the cast keeps its low 16 bits. The mask character
            // cycles through the first four, so at i = 5 it is chars[1] with 1 * DECODE_KEY, and
            // at i = 8 it is chars[0] with 4 * DECODE_KEY.
            chars[i] = (char) (chars[i] ^ chars[i % 4] ^ (i - 4) * DECODE_KEY);

        }

        return new String(chars, 4, chars.length - 4);
    }


}
