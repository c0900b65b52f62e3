/*
 * Converts a value to bytes with Java object serialization and back, through in-memory byte-array
 * streams. toBytes writes one object graph and fromBytes reads one back. Each wraps stream
 * failures in SerializeException, closes its object stream in a finally block and builds its
 * messages with decodeString, which uses the static key set at class load.
 */
package com.selnofen.core.util;

import com.selnofen.core.log.Logger;
import com.jalvetro.dexguard.J;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializeUtility<T> implements ISerialize<T> {

    /**
     * Mixed into every character decodeString produces; it is set in the static initializer,
     * before any method here can run.
     */
    private static char cipherKey;

    static {
        cipherKey = '\ucd4a';
        new Logger();
    }

    @Override
    public byte[] toBytes(T obj) throws NullPointerException, SerializeException {

        // Null is rejected before writeObject, so callers get NullPointerException rather than
        // SerializeException.
        if (obj == null) {
            throw new NullPointerException(decodeString('\0', "", "", "", 0).intern());
        }

        byte[] bytes;
        ObjectOutputStream outputStream = null;

        try {

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            outputStream = new ObjectOutputStream(byteArrayOutputStream);
            outputStream.writeObject(obj);
            // Flushing before toByteArray moves bytes the object stream still buffers into the
            // array, so the result holds the whole stream.
            outputStream.flush();
            byteArrayOutputStream.flush();
            bytes = byteArrayOutputStream.toByteArray();

        } catch (IOException e) {

            decodeString('\u6b10', "", "", "", -2058541245).intern();
            throw new SerializeException(e);

        } finally {

            if (outputStream != null) {

                try {

                    // A failure on close is swallowed so it cannot replace the returned bytes or
                    // the exception already in flight.
                    outputStream.close();
                } catch (Throwable e) {
                    decodeString('\0', "", "", "", -1477497669).intern();
                }
            }
        }

        return bytes;
    }

    @Override
    public T fromBytes(byte[] data) throws NullPointerException, SerializeException {

        if (data == null) {
            throw new NullPointerException(decodeString('\u59a0', "", "", "", 0).intern());
        }

        Object result;
        ObjectInputStream inputStream = null;

        try {

            // The ObjectInputStream constructor reads the stream header at once, so data not
            // written by ObjectOutputStream fails here and becomes SerializeException.
            inputStream = new ObjectInputStream(new ByteArrayInputStream(data));
            result = inputStream.readObject();

        } catch (IOException | ClassNotFoundException e) {

            decodeString('\0', "", "", "", 1887941854).intern();
            throw new SerializeException(e);

        } finally {

            if (inputStream != null) {

                try {

                    inputStream.close();
                } catch (Throwable e) {

                    decodeString('\0', "", "", "", -1477497669).intern();
                }
            }
        }

        // The cast is unchecked under erasure, so an object of another type surfaces only where
        // the caller uses it as T.
        return (T) result;
    }

    // Decodes an obfuscated string: the state and key arrays are advanced per character by J.b
    private static String decodeString(char mask, String keyText, String data, String stateText, int offset) {
        char[] state = stateText != null ? stateText.toCharArray() : null;
        char[] cipherText = data != null ? data.toCharArray() : null;
        char[] key = keyText != null ? keyText.toCharArray() : null;
        char[] stateCopy = state.clone();
        char[] keyCopy = key.clone();
        // The mask and offset change the starting state and key before any character is produced.
        stateCopy[0] ^= mask;
        keyCopy[2] += (char) offset;
        int length = cipherText.length;
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            J.b(stateCopy, keyCopy, i);
            // Character i is XORed with stateCopy[(i + 3) % 4], as left by J.b for that index,
            // then with cipherKey; for i = 1 that is stateCopy[0].
            result[i] = (char) (int) ((long) (cipherText[i] ^ stateCopy[(i + 3) % 4]) ^ cipherKey);
        }
        return new String(result);
    }
}
