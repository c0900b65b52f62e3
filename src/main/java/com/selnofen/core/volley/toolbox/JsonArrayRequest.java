/*
 * Builds Volley requests whose body is an optional JSON array as text, and parses response bytes
 * into a JSONArray with cache metadata from HttpHeaderParser. The charset fallback comes from
 * decodeText. Both methods rewrite the static cursorA and cursorB, so the branch each parity test
 * picks depends on earlier calls from any instance.
 */
package com.selnofen.core.volley.toolbox;

import com.selnofen.core.volley.NetworkResponse;
import com.selnofen.core.volley.ParseError;
import com.selnofen.core.volley.Response;
import com.jalvetro.dexguard.k;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrayRequest extends JsonRequest<JSONArray> {
    /**
     * Shared counters; each method sets one from the other, and the parity of that sum chooses a
     * branch.
     */
    private static int cursorA = 0;
    private static int cursorB = 1;
    private static char keyA = '\uc252';
    private static char keyB = '\u8da7';
    private static char keyC = '\uf1bf';
    private static char keyD = '\u7f52';
    public JsonArrayRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(0, url, null, listener, errorListener);
    }

    public JsonArrayRequest(int method, String url, JSONArray jsonRequest, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        // A null array passes a null body string rather than serializing anything.
        super(method, url, jsonRequest == null ? null : jsonRequest.toString(), listener,
                errorListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        boolean odd;
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, decodeText("").intern()));
            Response<JSONArray> result = Response.success(new JSONArray(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
            // The result is already built, so an odd step returns it and only an even step reaches
            // the null dereference.
            int step = cursorA + 3;
            cursorB = step % 128;
            if (step % 2 == 0) {
                odd = false;
            } else {
                odd = true;
            }
            if (!odd) {
                // Dereferences null on purpose, throwing a NullPointerException.
                ((JsonArrayRequest) null).superHashCode();
            }
            return result;
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
    /**
     * Processes text two chars at a time: each pair goes to k.a with the four keys, and whatever
     * pair then holds is stored at the same offsets. The first output char is the length of the
     * result, which starts at index 1, so {3, x, y, z} yields xyz.
     */
    private static String decodeText(String text) {
        Object value;
        int step = cursorB + 61;
        cursorA = step % 128;
        if (step % 2 != 0) {
            // Always throws an ArithmeticException.
            int trap = 61 / 0;
        }
        if (text == null) {
            value = text;
        } else {
            char[] chars = text.toCharArray();
            int next = cursorA + 73;
            cursorB = next % 128;
            value = chars;
        }
        char[] encoded = (char[]) value;
        char[] decoded = new char[encoded.length];
        char[] pair = new char[2];
        int index = 0;
        while (true) {
            if (index < encoded.length) {
                pair[0] = encoded[index];
                // Reads index + 1, so encoded needs an even length or the last pass throws
                // ArrayIndexOutOfBoundsException.
                pair[1] = encoded[index + 1];
                k.a(pair, keyA, keyB, keyD, keyC);
                decoded[index] = pair[0];
                decoded[index + 1] = pair[1];
                index += 2;
                int round = cursorB + 117;
                cursorA = round % 128;
                if (round % 2 != 0) {
                    int length = ((Object[]) null).length;
                }
            } else {
                return new String(decoded, 1, decoded[0]);
            }
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
