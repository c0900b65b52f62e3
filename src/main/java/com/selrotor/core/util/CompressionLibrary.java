/*
 * Compresses strings and byte arrays with a Deflater or GZIP output stream and decompresses them
 * back, building the chosen stream class through reflection on its single-stream constructor. The
 * convenience overloads pass a fixed stream class to the two generic compress and decompress
 * methods and turn any exception into a null result, while the generic methods declare or rethrow
 * their failures. Strings are turned into bytes and back with a charset name produced by
 * decodeText, which reads the textKey set by the static initializer when the class is first used.
 */
package com.selrotor.core.util;

import com.cipher.engine.CharCipher;
import com.selrotor.core.log.Logger;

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

@SuppressWarnings("ALL")
public class CompressionLibrary {
    /**
     * Key for decodeText, assigned only by initConstants during class initialization.
     */
    private static long textKey;

    static {
        // Must run first so textKey is set before any decodeText call; the Logger instance is
        // created and not kept.
        initConstants();
        new Logger();
    }

    // compression region
    //region compression
    public static byte[] compress(String in) {
        try {
            // Deflater output is zlib format, so decompress and decompressToByteArray can read it
            // but the gzip variants cannot.
            return compress(in, DeflaterOutputStream.class);
        } catch (Exception ignored) {
            // Every failure, reflection or I/O, becomes null here, so callers cannot tell a
            // failure from a null input.
            decodeText("").intern();
            return null;
        }
    }


    public static byte[] compress(String in, Class<? extends OutputStream> outType) throws IOException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        if (in == null) {
            return null;
        }

        // Bytes come from the charset named by decodeText, and decompress builds its String with
        // the same name, so a round trip keeps the text.
        return compress(in.getBytes(decodeText("").intern()), outType);
    }


    public static byte[] compress(byte[] in) {
        try {
            return compress(in, DeflaterOutputStream.class);
        } catch (Exception ignored) {
            decodeText("").intern();
            return null;
        }
    }


    /**
     * Works with any stream class that declares a constructor taking a single OutputStream;
     * newInstance wraps baos, and a class without such a constructor fails with
     * NoSuchMethodException.
     */
    public static byte[] compress(byte[] in, Class<? extends OutputStream> outType) throws IOException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        if (in == null) {
            return null;
        }

        // Create new ByteArrayOutputStream that will be used as base source 
        // for the Compression OutputStream used below
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Create a new compression output stream using the ByteArrayOutputStream
        OutputStream compressor = outType.getDeclaredConstructor(OutputStream.class).newInstance(baos);
        try {
            // write compressed bytes straight to baos
            compressor.write(in);
            compressor.flush();
        } finally {
            // Closing finishes the compressor, writing its last deflate block and, for GZIP, the
            // trailer; calling toByteArray before close would return incomplete data.
            compressor.close();
        }

        // return the compressed bytes
        return baos.toByteArray();
    }


    public static byte[] compressGzip(String in) {
        try {
            return compress(in, GZIPOutputStream.class);
        } catch (Exception ignored) {
            decodeText("").intern();
            return null;
        }
    }


    public static byte[] compressGzip(byte[] in) {
        try {
            return compress(in, GZIPOutputStream.class);
        } catch (Exception ignored) {
            decodeText("").intern();
            return null;
        }
    }

    //endregion compression

    // decompression region
    //region decompression


    public static String decompress(byte[] in) {
        try {
            return new String(decompress(in, InflaterInputStream.class), decodeText("").intern());
        } catch (Exception ignored1) {
            decodeText("").intern();
            return null;
        }
    }

    /**
     * Pulls 4096-byte chunks through a stream of the given type wrapped around the input; the
     * output buffer starts at the compressed length and grows as needed.
     */
    public static byte[] decompress(byte[] in, Class<? extends InputStream> inType) throws IOException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        {
            if (in == null) {
                return null;
            } else {


                /*
                 * Create new ByteArrayInputStream that will be used as base source 
                 * for the Compression InputStream used below
                 */
                @SuppressWarnings("IOResourceOpenedButNotSafelyClosed") ByteArrayInputStream baos = new ByteArrayInputStream(in);

                /*
                 * Create a new compression InputStream using the
                 * ByteArrayInputStream
                 */
                InputStream decompressor = inType.getDeclaredConstructor(InputStream.class).newInstance(baos);

                // New ByteArrayOutputStream used to collect decompressed data from decompressor
                ByteArrayOutputStream os = new ByteArrayOutputStream(in.length);

                byte[] buffer = new byte[4096];
                // Keeps the first failure from the read loop so the decompressor is closed before
                // the error is passed on.
                Throwable ex = null;
                int read;

                // read and decompress if anything there to decompress
                while (true) {
                    try {
                        //read the next buffer
                        read = decompressor.read(buffer);
                        // -1 marks end of stream; a zero-byte read writes nothing and the loop
                        // goes on.
                        if (read == -1) {
                            // flush decompressed content
                            os.flush();
                            break;
                        }

                        // write decompressed content to os
                        os.write(buffer, 0, read);
                    } catch (Throwable throwable) {
                        ex = throwable;
                        break;
                    }
                }
                // Reached on both paths, since the loop catches every throwable and leaves only
                // through break.
                decompressor.close();

                // rethrow throws the original throwable unchanged, checked or not, so callers see
                // the real exception instead of a wrapper.
                if (ex != null)
                    throw rethrow(ex);

                // return decompressed bytes.
                return os.toByteArray();
            }
        }
    }


    public static String decompressGzip(byte[] in) {
        try {
            // GZIPInputStream reads the gzip header in its constructor, so zlib data from compress
            // fails there and yields null.
            return new String(decompress(in, GZIPInputStream.class), decodeText("").intern());
        } catch (Exception ignored1) {
            decodeText("").intern();
            return null;
        }
    }


    public static byte[] decompressGzipToByteArray(byte[] in) {
        try {
            return decompress(in, GZIPInputStream.class);
        } catch (Exception ignored1) {
            decodeText("").intern();
            return null;
        }
    }


    public static byte[] decompressToByteArray(byte[] in) {
        try {
            return decompress(in, InflaterInputStream.class);
        } catch (Exception ignored) {
            decodeText("").intern();
            return null;
        }
    }


    //endregion decompression

    static void initConstants() {
        // Sole assignment of textKey, called from the static initializer.
        textKey = -969767051759345653L;
    }

    /**
     * Runs the input through CharCipher.decode with textKey, then rewrites every char after the
     * first four and returns only those later chars.
     */
    private static String decodeText(String whereas) {
        char[] array;
        array = whereas != null ? whereas.toCharArray() : null;
        array = CharCipher.decode(textKey, array);
        // the first four chars seed the xor stream and are not part of the result
        for (
                int i = 4;
                i < array.length;
                i++) {
            // Example: at i = 5 the char is xored with array[1] and with 1 * textKey; the long
            // result is cast to char, keeping only its low 16 bits.
            array[i] = (char) (array[i] ^ array[i % 4] ^ (i - 4) * textKey);
        }
        return new String(array, 4, array.length - 4);
    }

    // rethrows any throwable without it having to be declared
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable leaves as itself with no
        // wrapping.
        throw (T) thrown;
    }
}
