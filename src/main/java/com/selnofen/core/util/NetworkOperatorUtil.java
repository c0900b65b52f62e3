/*
 * Looks up the device's telephony service through a reflective call on the context wrapper that an
 * IContext supplies, and copies its network operator, SIM operator and roaming flag into a
 * NetworkOperatorDetails value. The service name, class name and method name used by that call all
 * come from decodeString, which rebuilds text from an int array in blocks of four chars.
 * Exceptions thrown by the context access, the reflective call or the telephony reads are caught
 * and end in a null result. The static counters toggleState and counterState are shared by both
 * methods and advanced, modulo 128, on each call.
 */
package com.selnofen.core.util;

import android.content.ContextWrapper;
import android.telephony.TelephonyManager;

import com.selnofen.core.log.Logger;
import com.jalvetro.dexguard.y;

public class NetworkOperatorUtil {
    /**
     * Key array that decodeString only ever hands out as a clone, so decoding never alters this
     * shared static copy.
     */
    private static int[] decodeKeys = new int[]{};
    /**
     * Shared counters: each method adds a fixed step to one of them and stores the sum modulo 128
     * in the other, and the parity of that sum chooses between switch branches.
     */
    private static int toggleState = 1;
    private static int counterState = 0;

    static {
        new Logger();
        int step = counterState + 35;
        toggleState = step % 128;
        switch (step % 2 == 0 ? 11 : 63) {
            case 11: {
                int length = ((Object[]) null).length;
                break;
            }
            default:
                break;
        }
    }

    public static NetworkOperatorDetails getPhoneOperatorDetails(IContext context) {
        // Returns null when the lookup yields no TelephonyManager or when any guarded step throws;
        // otherwise a snapshot of the three telephony values taken at call time.
        int step = toggleState + 77;
        counterState = step % 128;
        int parity = step % 2;
        failure: {
            ContextWrapper contextWrapper;
            String lookupName;
            Throwable error;
            try {
                switch (parity != 0 ? 1 : 0) {
                    case 0:
                        contextWrapper = context.getContext();
                        // The five-char decoded name becomes the single String argument of the
                        // reflective call below.
                        lookupName = decodeString(new int[]{}, 5).intern();
                        break;
                    default: {
                        contextWrapper = context.getContext();
                        lookupName = decodeString(new int[]{}, 5).intern();
                        int length = ((Object[]) null).length;
                        break;
                    }
                }
            } catch (Throwable e) {
                error = e;
                break failure;
            }
            int next = toggleState + 41;
            counterState = next % 128;
            if (next % 2 != 0) {
            }
            Object service;
            try {
                Object[] arguments = {lookupName};
                // Resolves a class by a decoded name and invokes its decoded one-String method on
                // contextWrapper, which must be an instance of that class for invoke to succeed.
                service = Class.forName(decodeString(new int[]{}, 30).intern())
                        .getMethod(decodeString(new int[]{}, 16).intern(), String.class).invoke(contextWrapper, arguments);
            } catch (Throwable e) {
                // Rethrow the reflective call's underlying failure, if any
                try {
                    // Whether the cause or e itself is thrown, it lands in the catch just below,
                    // so both paths record the failure and jump to the null return after the
                    // labelled block.
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                } catch (Throwable rethrown) {
                    error = rethrown;
                    break failure;
                }
            }
            try {
                // If the reflective call returned another type, this cast throws
                // ClassCastException, which the catch below turns into a null result as well.
                TelephonyManager manager = (TelephonyManager) service;
                // A null service means the lookup found nothing, so the method returns null
                // instead of building NetworkOperatorDetails.
                switch (manager == null ? 1 : 0) {
                    case 1: {
                        decodeString(new int[]{}, 34).intern();
                        return null;
                    }
                    default: {
                        // Each value is read once from the same manager, so the three fields
                        // describe one moment.
                        String networkOperator = manager.getNetworkOperator();
                        String simOperator = manager.getSimOperator();
                        boolean networkRoaming = manager.isNetworkRoaming();
                        return new NetworkOperatorDetails(networkOperator, simOperator, networkRoaming);
                    }
                }
            } catch (Throwable e) {
                error = e;
            }
        }
        // Reached only through break failure; error holds the caught throwable, but the caller
        // sees just null.
        decodeString(new int[]{}, 46).intern();
        return null;
    }

    /**
     * Decodes an obfuscated string constant of the given length.
     */
    private static String decodeString(int[] encoded, int length) {
        // Each loop pass unpacks two ints into four chars, high 16 bits before low, passes them
        // with the key copy to y.d, and writes them to decoded starting at index*2; with index
        // stepping by 2, the pass at index 2 fills decoded[4..7].
        int step = counterState + 111;
        toggleState = step % 128;
        char[] block;
        char[] decoded;
        int[] keys;
        int index;
        switch (step % 2 == 0 ? 14 : 89) {
            case 89:
                block = new char[4];
                decoded = new char[encoded.length << 1];
                keys = ((int[]) decodeKeys.clone());
                index = 0;
                break;
            default:
                block = new char[5];
                decoded = new char[encoded.length / 1];
                keys = ((int[]) decodeKeys.clone());
                index = 0;
                break;
        }
        for (; index < encoded.length; index += 2) {
            int next = toggleState + 13;
            counterState = next % 128;
            if (next % 2 != 0) {
            }
            block[0] = (char) (encoded[index] >> 16);
            block[1] = (char) encoded[index];
            block[2] = (char) (encoded[(index + 1)] >> 16);
            block[3] = (char) encoded[(index + 1)];
            y.d(block, keys, false);
            decoded[(index << 1)] = block[0];
            decoded[((index << 1) + 1)] = block[1];
            decoded[((index << 1) + 2)] = block[2];
            decoded[((index << 1) + 3)] = block[3];
        }
        // length trims the padding left by whole four-char blocks, e.g. five chars kept from the
        // eight that four ints produce.
        String result = new String(decoded, 0, length);
        int last = counterState + 75;
        toggleState = last % 128;
        switch (last % 2 == 0 ? 51 : 6) {
            case 51: {
                int nullLength = ((Object[]) null).length;
                break;
            }
            default:
                break;
        }
        return result;
    }


    /**
     * Mutable holder for one telephony snapshot; its public fields can be changed by callers after
     * construction.
     */
    public static final class NetworkOperatorDetails {
        public String phoneOperatorDetails;
        public boolean isRoaming;
        public String simOperatorDetails;

        /**
         * Package-private, so only this package builds instances; parameter order differs from
         * field declaration order.
         */
        NetworkOperatorDetails(String phoneOperatorDetails, String simOperatorDetails, boolean isRoaming) {
            this.phoneOperatorDetails = phoneOperatorDetails;
            this.simOperatorDetails = simOperatorDetails;
            this.isRoaming = isRoaming;
        }
    }
}
