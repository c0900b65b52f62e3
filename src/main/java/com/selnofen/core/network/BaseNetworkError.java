/*
 * Wraps a VolleyError behind the INetworkError interface so callers can read status code, body,
 * headers and timing without touching the volley types. Status, body and headers come from the
 * wrapped error's networkResponse. They fall back to -1 or null when there is no error or no
 * response, while timing is read straight from the error. A static helper rebuilds text from a
 * shared character table, and a second helper rethrows any failure from it unchanged.
 */
package com.selnofen.core.network;

import com.selnofen.core.log.Logger;
import com.selnofen.core.volley.ParseError;
import com.selnofen.core.volley.VolleyError;

import java.util.Map;

public class BaseNetworkError
        implements
        INetworkError<VolleyError> {

    // Source characters for decodeChars
    private static char[] charTable;

    /**
     * Set once in the constructor and may be null, a case the status, body and header getters
     * check for.
     */
    private final VolleyError volleyError;

    static {
        BaseNetworkError.charTable = new char[]{};
        new Logger();
    }

    /**
     * Factory for an error that wraps a new ParseError, returned as the raw INetworkError type.
     */
    public static INetworkError createParseError() {
        final INetworkError ret = new BaseNetworkError(new ParseError());
        return ret;
    }

    public BaseNetworkError(final VolleyError volleyError) {
        super();
        this.volleyError = volleyError;
    }

    @Override
    public long getNetworkTimeMs() {
        // Requires a non-null wrapped error, since the value is read from it directly.
        final long networkTimeMs = this.volleyError.getNetworkTimeMs();
        return networkTimeMs;
    }

    @Override
    public int getStatusCode() {
        // Returns -1 when there is no wrapped error or it carries no response; any throwable
        // raised while reading also ends at the -1 below.
        try {
            if (this.volleyError == null) {
                return -1;
            }
            if (this.volleyError.networkResponse == null) {
                return -1;
            }
            return this.volleyError.networkResponse.statusCode;
        } catch (Throwable t) {
            // The decoded string is interned and dropped, and control falls through to return -1;
            // if decodeChars itself throws, sneakyThrow propagates that throwable instead.
            decodeChars(new int[]{}, false, "").intern();
        }
        return -1;
    }

    @Override
    public byte[] getResponseBody() {
        // Null when either the wrapped error or its response is missing; otherwise the response's
        // own array is returned, with no copy made here.
        if (this.volleyError == null || this.volleyError.networkResponse == null) {
            return null;
        }
        final byte[] data = this.volleyError.networkResponse.data;
        return data;
    }

    @Override
    public Map<String, String> getResponseHeaders() {
        // Same null rule as the body: no error or no response gives null rather than an empty map.
        if (this.volleyError == null || this.volleyError.networkResponse == null) {
            return null;
        }
        final Map<String, String> headers = this.volleyError.networkResponse.headers;
        return headers;
    }

    /**
     * Exposes the wrapped VolleyError typed as Exception; ErrorListener casts it back to
     * VolleyError.
     */
    public Exception getException() {
        return this.volleyError;
    }

    /**
     * Decodes a string from charTable. The array holds offset, length, shift and rotation;
     * the mask bytes select the odd/even step of the running difference.
     */
    private static String decodeChars(final int[] array, final boolean reverse, final String mask) {
        try {
            // A null mask skips the running-difference step below; a non-null mask needs at least
            // length bytes or the indexing fails.
            final byte[] maskBytes = (mask != null) ? mask.getBytes("") : null;
            final int offset = array[0];
            final int length = array[1];
            final int shift = array[2];
            final int rotation = array[3];
            final char[] table = BaseNetworkError.charTable;
            final char[] source = new char[length];
            // Copying length chars from offset means the later in-place steps never change the
            // table; offset plus length must fit inside it.
            System.arraycopy(table, offset, source, 0, length);
            char[] decoded;
            if (maskBytes != null) {
                decoded = new char[length];
                char previous = '\0';
                // Each char is twice the source char minus the previous decoded char, plus one
                // where the mask byte is 1; e.g. source {3,4} with mask {1,0} gives 6+1-0=7, then
                // 8-7=1.
                for (int i = 0; i < length; i++) {
                    if (maskBytes[i] == 1) {
                        decoded[i] = (char) ((source[i] << 1) + 1 - previous);
                    } else {
                        decoded[i] = (char) ((source[i] << 1) - previous);
                    }
                    previous = decoded[i];
                }
            } else {
                decoded = source;
            }
            // Rotates left by rotation places: for "abcde" with rotation 2 the first copy puts
            // "ab" at the end and the second moves "cde" to the front, giving "cdeab"; rotation
            // must not exceed length.
            if (rotation > 0) {
                final char[] copy = new char[length];
                System.arraycopy(decoded, 0, copy, 0, length);
                System.arraycopy(copy, 0, decoded, length - rotation, rotation);
                System.arraycopy(copy, rotation, decoded, 0, length - rotation);
            }
            final char[] chars;
            // Reversal runs after rotation, so swapping these steps would change the result.
            if (reverse) {
                chars = new char[length];
                for (int j = 0; j < length; j++) {
                    chars[j] = decoded[length - j - 1];
                }
            } else {
                chars = decoded;
            }
            // The shift is subtracted last, from every char; a zero or negative shift leaves the
            // chars unchanged.
            if (shift > 0) {
                for (int k = 0; k < length; ++k) {
                    chars[k] -= shift;
                }
            }
            return new String(chars);
        } catch (Throwable t) {
            // Any failure, such as a bad index or an unsupported charset name, leaves through
            // sneakyThrow without being wrapped.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased, so the throwable keeps its own type, checked or not; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
