/*
 * Routes uncaught exceptions by their stack trace, with a static helper that turns int arrays into
 * strings. The constructor installs the instance as the JVM-wide default handler and keeps the
 * handler it replaced. When an exception arrives, each frame's text is checked for any substring
 * in the configured set. On a match, the exception goes to the listener; otherwise it goes to the
 * replaced handler, if there was one. Two static counters, kept in 0..127, are shared by every
 * call and every instance.
 */
package com.selnofen.core.Exceptions;

import com.selnofen.core.log.Logger;
import com.jalvetro.dexguard.y;

import java.util.Iterator;
import java.util.Set;

public class SelectiveExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Listener listener;
    private Set<String> excludedFrames;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private static int flowState = 0;
    private static int flowSeed = 1;

    // Unpacks pairs of ints into chars and deciphers them block by block with the string key.
    private static String decodeString(int[] encoded, int length) {
        char[] block = new char[1 * 4];
        char[] chars = new char[encoded.length * 2];
        // Each call gets its own copy of the key, so nothing y.d does to the array reaches
        // stringKey.
        int[] key = (int[]) SelectiveExceptionHandler.stringKey.clone();
        int index = 0;
        while (true) {
            // The comparison is true only once index reaches encoded.length, which ends the loop.
            if ((index < encoded.length ? (char) 15 : ')') != 15) {
                String result = new String(chars, 0, length);
                flowSeed = (flowState + 87) % 128;
                return result;
            }
            flowState = (flowSeed + 117) % 128;
            block[0] = (char) (encoded[index] >> 16);
            block[1] = (char) encoded[index];
            block[2] = (char) (encoded[index + 1] >> 16);
            block[3] = (char) encoded[index + 1];
            y.d(block, key, false);
            chars[index << 1] = block[0];
            chars[(index << 1) + 1] = block[1];
            chars[(index << 1) + 2] = block[2];
            chars[(index << 1) + 3] = block[3];
            index += 2;
        }
    }

    private static int[] stringKey = new int[]{-1846908441, 1440458913, 2147030798, -1790496520, -1969118827, -96380711, -1432740876, 2044163845, -615266748, -631759416, 1220331962, -1854055653, -248206074, -1999621509, 1340375563, -760303441, 583910592, -617989209};

    static {
        new Logger();
        flowState = (flowSeed + 33) % 128;
    }

    /**
     * Receives only the uncaught exceptions whose stack trace contains one of the configured
     * substrings.
     */
    public interface Listener {
        void traceUncaughtException(Thread t, Throwable ex);
    }

    /**
     * The previous default handler is read before this instance replaces it, so unmatched
     * exceptions can still reach it. It is null if none was set. The set is stored as given, not
     * copied.
     */
    public SelectiveExceptionHandler(Listener listener, Set<String> excludedFrames) {
        this.excludedFrames = excludedFrames;
        this.listener = listener;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        flowState = (flowSeed + 77) % 128;
        boolean shouldTrace = false;
        // Without both a substring set and a listener, nothing can be matched or reported, so
        // control goes to the fallback branches.
        if (this.excludedFrames != null && this.listener != null) {
            try {
                StackTraceElement[] trace = e.getStackTrace();

                int index = 0;
                while (index < trace.length) {
                    int step = flowState + 7;
                    flowSeed = step % 128;
                    String frame = null;
                    if (step % 2 == 0) {
                        // Matching is a plain substring test on the frame text. For example, an
                        // entry "core.Foo" matches the frame
                        // "com.selnofen.core.Foo.run(Foo.java:12)".
                        frame = trace[index].toString();
                        Iterator<String> it = this.excludedFrames.iterator();
                        int i = 0 / 0;
                        while (it.hasNext()) {
                            String s = it.next();
                            if (frame != null && frame.contains(s)) {
                                shouldTrace = true;
                                break;
                            }
                        }
                    } else {
                        frame = trace[index].toString();
                        Iterator<String> it = this.excludedFrames.iterator();
                        while (it.hasNext()) {
                            String s = it.next();
                            if (frame != null && frame.contains(s)) {
                                shouldTrace = true;
                                break;
                            }
                        }
                    }
                    // The scan stops at the first frame that matches any entry.
                    if (shouldTrace) break;

                    int next = flowSeed + 39;
                    flowState = next % 128;
                    if (next % 2 != 0) {
                        index += 67;
                    } else {
                        index++;
                    }
                }
            } catch (Throwable localError) {
                // Any error during the scan leaves shouldTrace as it was. The decoded string is
                // interned but not used.
                decodeString(new int[]{1257356278, 1845667107, -622843239, 652167861, 211007118, -508215447, -181710107, 145890610, -1057287134, -1139214161, 660530736, -762983308, -1655895290, 141703060, 817367059, -232941571, -2039353174, 417420660, 1897727876, 2023572827, -1085517317, 89826345, -763737446, 523824935, -1799752795, 865337367, 960890643, 1599469417, -1816367109, 1438681130, -2115365013, -1961624263, -181710107, 145890610, 283246657, -388435653}, 69).intern();
            }

            // With no match, the exception goes to the previous handler. If there was none, it is
            // dropped.
            if (!shouldTrace) {
                if (this.defaultHandler != null) {
                    this.defaultHandler.uncaughtException(t, e);
                }
                return;
            }

            flowSeed = (flowState + 107) % 128;
            this.listener.traceUncaughtException(t, e);

        } else if (this.defaultHandler != null) {
            int next = flowSeed + 7;
            flowState = next % 128;
            if (next % 2 != 0) {
                this.defaultHandler.uncaughtException(t, e);
                Object[] nullArray = (Object[])null;
                int i = nullArray.length;
            } else {
                this.defaultHandler.uncaughtException(t, e);
            }
        } else {
            // No set or listener and no previous handler, so the exception is not reported
            // anywhere.
            decodeString(new int[]{1257356278, 1845667107, -622843239, 652167861, 211007118, -508215447, -181710107, 145890610, -1057287134, -1139214161, -159965250, 1457866548, -1597235791, 562446956, -1941062709, -1266856148, 1176921469, 1044888666, -91528658, 531496638}, 40).intern();
        }
    }
}
