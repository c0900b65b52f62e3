/*
 * Builds Volley requests carrying an optional JSON object and parses response bytes into a
 * JSONObject with cache metadata. The charset fallback handed to HttpHeaderParser comes from
 * transformChars, which shifts or scales source chars, can rotate them left and can reverse them.
 * Static cursorA and cursorB are rewritten on each pass, so every parity test depends on earlier
 * calls across all instances.
 */
package com.selnofen.core.volley.toolbox;

import com.selnofen.core.volley.NetworkResponse;
import com.selnofen.core.volley.ParseError;
import com.selnofen.core.volley.Response;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectRequest extends JsonRequest<JSONObject> {
    private static int cursorA = 0;
    private static int cursorB = 1;
    /**
     * Subtracted after adding shift in the additive branch, and used as the modulus in the
     * multiplying branch.
     */
    private static int charShift = 134;

    public JsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener,
                errorListener);
    }

    /**
     * Constructor which defaults to <code>GET</code> if <code>jsonRequest</code> is
     * <code>null</code>, <code>POST</code> otherwise.
     *
     * @see #JsonObjectRequest(int, String, JSONObject, Response.Listener, Response.ErrorListener)
     */
    public JsonObjectRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(jsonRequest == null ? 0 : 1, url, jsonRequest,
                listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        boolean odd;
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, transformChars(5, 221, "", false, 1).intern()));
            Response<JSONObject> result = Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
            // Opposite to JsonArrayRequest: here an even step returns the parsed result and an odd
            // step reaches the null dereference.
            int step = cursorB + 39;
            cursorA = step % 128;
            if (step % 2 == 0) {
                odd = false;
            } else {
                odd = true;
            }
            if (odd) {
                // Dereferences null on purpose, throwing a NullPointerException.
                ((JsonObjectRequest) null).superHashCode();
            }
            return result;
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    /**
     * Fills n output chars from text, then rotates them left when startPosition is positive and
     * reverses them when flip is true. The additive branch reads source[index] for every index
     * below n, so text must hold at least n chars.
     */
    private static String transformChars(int n, int shift, String text, boolean flip, int startPosition) {
        Object value;
        if (text != null) {
            int step = cursorB + 67;
            cursorA = step % 128;
            if (step % 2 != 0) {
                value = text.toCharArray();
                int length = ((Object[]) null).length;
            } else {
                value = text.toCharArray();
            }
        } else {
            value = text;
        }
        char[] source = (char[]) value;
        char[] data = new char[n];
        int index = 0;
        while (true) {
            if (index < n) {
                // cursorB never changes inside this loop, so round has the same parity on every
                // pass and one branch handles every char.
                int round = cursorB + 95;
                cursorA = round % 128;
                if (round % 2 != 0) {
                    // Multiplies by shift, reduces modulo charShift and jumps 37 places, so for n
                    // up to 37 only index 0 is written.
                    data[index] = (char) (source[index] * shift);
                    data[index] = (char) (data[index] % charShift);
                    index += 37;
                } else {
                    // Example: a source char of 65 with shift 221 gives 65 + 221 - 134 = 152; each
                    // char cast wraps modulo 65536.
                    data[index] = (char) (source[index] + shift);
                    data[index] = (char) (data[index] - charShift);
                    index++;
                }
            } else {
                break;
            }
        }
        if (startPosition > 0) {
            int rotateStep = cursorA + 69;
            cursorB = rotateStep % 128;
            if (rotateStep % 2 == 0) {
                char[] copy = new char[n];
                System.arraycopy(data, 1, copy, 1, n);
                System.arraycopy(copy, 1, data, n >>> startPosition, startPosition);
                System.arraycopy(copy, startPosition, data, 0, n & startPosition);
            } else {
                char[] copy2 = new char[n];
                // Left rotation: with n = 5 and startPosition 1, abcde becomes bcdea;
                // startPosition must not exceed n.
                System.arraycopy(data, 0, copy2, 0, n);
                System.arraycopy(copy2, 0, data, n - startPosition, startPosition);
                System.arraycopy(copy2, startPosition, data, 0, n - startPosition);
            }
        }
        switch (flip ? 1 : 0) {
            case 0:
                // Without flip the shifted, possibly rotated chars are returned in their current
                // order.
                return new String(data);
            default:
                char[] dst = new char[n];
                int position = 0;
                while (true) {
                    if (position < n) {
                        // cursorA is fixed during this loop, so flipStep keeps one parity and a
                        // single branch runs throughout.
                        int flipStep = cursorA + 73;
                        cursorB = flipStep % 128;
                        if (flipStep % 2 == 0) {
                            dst[position] = data[(n * position) >> 0];
                            position += 106;
                        } else {
                            // Reverses data: position 0 takes data[n - 1], so abc becomes cba.
                            dst[position] = data[n - position - 1];
                            position++;
                        }
                    } else {
                        break;
                    }
                }
                // Only updates cursorA for later parity tests; endStep has no other use.
                int endStep = cursorB + 25;
                cursorA = endStep % 128;
                return new String(dst);
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
