/*
 * Converts strings and byte arrays to and from zlib (Deflater) or GZIP form in memory. Two generic
 * methods take the stream class to use, build it reflectively around an in-memory stream and copy
 * all bytes through it. The public wrappers fix the class, convert between text and bytes with a
 * charset name produced by decodeString, and turn any exception into a null result. Null input
 * also yields null.
 */
package com.selnofen.core.util;

import com.selnofen.core.log.Logger;
import com.jalvetro.dexguard.k;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

public class CompressionLibrary
{
    // Keys passed to the pairwise string cipher in decodeString
    private static char firstKey = '\u9676';
    private static char secondKey = '\u1f93';
    private static char fourthKey = '\uce97';
    private static char thirdKey = '\u659b';
    
    static {
        new Logger();
    }
    
    /**
     * The stream class needs a constructor taking a single OutputStream that reflection can call,
     * as GZIPOutputStream and DeflaterOutputStream have.
     */
    public static byte[] compress(final String s, final Class<? extends OutputStream> clazz) throws IOException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        if (s == null) {
            return null;
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final OutputStream outputStream = clazz.getDeclaredConstructor(OutputStream.class).newInstance(byteArrayOutputStream);
        // The charset name comes from decodeString; an unsupported name throws here, before any
        // data is written.
        final byte[] bytes = s.getBytes(decodeString("").intern());
        try {
            outputStream.write(bytes);
            outputStream.flush();
        }
        finally {
            // Closing before toByteArray is what writes the compressor's remaining data and
            // trailer, so reading the buffer earlier would give truncated output.
            outputStream.close();
        }
        return byteArrayOutputStream.toByteArray();
    }
    
    public static byte[] compress(final String s) {
        final byte[] compress;
        try {
            // Every exception, reflective or I/O, becomes null here, so a caller cannot tell a
            // failure from null input.
            compress = compress(s, DeflaterOutputStream.class);
        }
        catch (Exception ex) {
            decodeString("").intern();
            return null;
        }
        return compress;
    }
    
    public static byte[] compressGzip(final String s) {
        final byte[] compress;
        try {
            // Same as compress but with GZIP framing, so output from the two methods is not
            // interchangeable.
            compress = compress(s, GZIPOutputStream.class);
        }
        catch (Exception ex) {
            decodeString("").intern();
            return null;
        }
        return compress;
    }
    
    /**
     * The stream class needs a constructor taking a single InputStream.
     */
    public static byte[] decompress(final byte[] array, final Class<? extends InputStream> clazz) throws IOException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        if (array == null) {
            return null;
        }
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
        final InputStream inputStream = clazz.getDeclaredConstructor(InputStream.class).newInstance(byteArrayInputStream);
        // The buffer starts at the compressed size and grows as the inflated data exceeds it.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(array.length);
        final byte[] buffer = new byte[4096];
        try {
            int read;
            // Reads in 4096-byte chunks until the stream returns -1 for end of data.
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        }
        finally {
            // Closing the decompressing stream also closes the in-memory stream it wraps.
            inputStream.close();
        }
        return out.toByteArray();
    }
    
    public static String decompress(final byte[] array) {
        final String s;
        try {
            final byte[] bytes = decompress(array, InflaterInputStream.class);
            // Text is rebuilt with the same decoded charset name the compress methods use, so a
            // round trip keeps the characters.
            s = new String(bytes, decodeString("").intern());
        }
        catch (Exception ex) {
            decodeString("").intern();
            return null;
        }
        return s;
    }
    
    public static String decompressGzip(final byte[] array) {
        final String s;
        try {
            final byte[] bytes = decompress(array, GZIPInputStream.class);
            s = new String(bytes, decodeString("").intern());
        }
        catch (Exception ex) {
            decodeString("").intern();
            return null;
        }
        return s;
    }
    
    public static byte[] decompressGzipToByteArray(final byte[] array) {
        final byte[] bytes;
        try {
            // Returns the raw inflated bytes without any charset step, for GZIP input.
            bytes = decompress(array, GZIPInputStream.class);
        }
        catch (Exception ex) {
            decodeString("").intern();
            return null;
        }
        return bytes;
    }
    
    public static byte[] decompressToByteArray(final byte[] array) {
        final byte[] bytes;
        try {
            // Returns the raw inflated bytes without any charset step, for zlib input.
            bytes = decompress(array, InflaterInputStream.class);
        }
        catch (Exception ex) {
            decodeString("").intern();
            return null;
        }
        return bytes;
    }
    
    /**
     * Decodes an encoded string two characters at a time; the first decoded
     * character holds the length of the result.
     */
    private static String decodeString(final String s) {
        final char[] encoded = (s != null) ? s.toCharArray() : null;
        final char[] decoded = new char[encoded.length];
        final char[] pair = new char[2];
        // Characters are handled in pairs, so the encoded string must have an even length.
        for (int n = 0; n < encoded.length; n += 2) {
            pair[0] = encoded[n];
            pair[1] = encoded[n + 1];
            // After each call to k.a, the pair array's contents are copied into decoded, two
            // positions at a time.
            k.a(pair, firstKey, secondKey, thirdKey, fourthKey);
            decoded[n] = pair[0];
            decoded[n + 1] = pair[1];
        }
        // The result skips index 0 and takes that many chars, e.g. a first char of 5 yields
        // decoded[1..5]; the count must not exceed the encoded length minus one.
        final char length = decoded[0];
        return new String(decoded, 1, length);
    }
}
