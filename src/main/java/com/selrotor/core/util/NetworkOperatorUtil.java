/*
 * Reads the current network operator, SIM operator and roaming flag from Android's
 * TelephonyManager and returns them together, or null on any failure. The system service is
 * fetched by calling a method on the context's ContextWrapper through reflection, with the
 * argument, the class name and the method name all produced by decodeString from encodedChars and
 * decodeKey, which the static initializer sets.
 */
package com.selrotor.core.util;

import android.content.ContextWrapper;
import android.telephony.TelephonyManager;

import com.selrotor.core.log.Logger;

@SuppressWarnings("ALL")
public class NetworkOperatorUtil {

    private static long decodeKey;

    private static char[] encodedChars;

    static {
        initConstants();
        new Logger();
    }


    /**
     * Holder for the three values; its fields are public and mutable, and its constructor is
     * package-private.
     */
    public static final class NetworkOperatorDetails {
        public String phoneOperatorDetails;
        public String simOperatorDetails;
        public boolean isRoaming;

        NetworkOperatorDetails(final String phoneOperatorDetails, final String simOperatorDetails, final boolean isRoaming) {
            this.phoneOperatorDetails = phoneOperatorDetails;
            this.simOperatorDetails = simOperatorDetails;
            this.isRoaming = isRoaming;
        }
    }


    public static NetworkOperatorDetails getPhoneOperatorDetails(final IContext context) {
        ContextWrapper wrapper;
        String serviceName;
        try {
            wrapper = context.getContext();
            // Any failure here, including a null context, ends in a null result.
            serviceName = decodeString(0, '\0', 5).intern();
        } catch (Throwable e) {
            decodeString(85, '\ua23d', 46).intern();
            return null;
        }

        Object service;
        try {
            // the system service is looked up through reflection
            Object[] args = new Object[]{serviceName};
            service = Class.forName(decodeString(5, '\0', 30).intern())
                    .getMethod(decodeString(35, '\u1e5f', 16).intern(), String.class)
                    .invoke(wrapper, args);
        } catch (Throwable e) {
            // Unwraps an InvocationTargetException to its cause, but the inner catch treats either
            // throwable alike, so every reflection failure returns null.
            try {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                } else {
                    throw e;
                }
            } catch (Throwable ignored1) {
                decodeString(85, '\ua23d', 46).intern();
                return null;
            }
        }

        try {
            // A service of another type throws ClassCastException, which the catch below turns
            // into null.
            TelephonyManager manager = (TelephonyManager) service;

            if (manager != null) {
                String phoneOperator = manager.getNetworkOperator();
                String simOperator = manager.getSimOperator();
                // Values are passed on as TelephonyManager reports them, with no check for empty
                // operator strings.
                boolean isRoaming = manager.isNetworkRoaming();

                return new NetworkOperatorDetails(phoneOperator, simOperator, isRoaming);
            } else {
                decodeString(51, '\uab6e', 34).intern();
                return null;
            }
        } catch (Throwable e) {
            decodeString(85, '\ua23d', 46).intern();
            return null;
        }
    }

    /**
     * Builds a string of length chars from encodedChars beginning at start, xoring each with key
     * and with offset * decodeKey cut to a char; at offset 0 only key applies, since 0 * decodeKey
     * is 0.
     */
    private static String decodeString(int start, char key, int length) {
        {
            char[] c = new char[length];

            int offset = 0;
            while (offset < length) {

                c[offset] = (char) (encodedChars[start + offset] ^ (offset) * decodeKey ^ key);

                offset = offset + (char) 1;

            }

            return new String(c);
        }
    }

    static void initConstants() {
        // Set once from the static initializer, before getPhoneOperatorDetails can call
        // decodeString.
        decodeKey = -6933663366969942643L;
        encodedChars = new char[]{};
    }

}
