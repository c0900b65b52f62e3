/*
 * Static helpers that render bytes as bit strings and millisecond counts as clock text.
 */
package com.tellavel.tools.mp3cutter.others;

public class Encoder {
    /**
     * Writes eight characters per byte, most significant bit first, for indices from start up to
     * limit exclusive; e.g. byte 0x05 gives 00000101, and a limit at or below start gives an empty
     * string.
     */
    public static String bytesToBinString(byte[] bytes, int start, int limit) {
        StringBuffer sb = new StringBuffer();
        for (int i = start; i < limit; i++) {
            if ((bytes[i] & 128) == 128) {
                sb.append("1");
            } else {
                sb.append("0");
            }
            if ((bytes[i] & 64) == 64) {
                sb.append("1");
            } else {
                sb.append("0");
            }
            if ((bytes[i] & 32) == 32) {
                sb.append("1");
            } else {
                sb.append("0");
            }
            if ((bytes[i] & 16) == 16) {
                sb.append("1");
            } else {
                sb.append("0");
            }
            if ((bytes[i] & 8) == 8) {
                sb.append("1");
            } else {
                sb.append("0");
            }
            if ((bytes[i] & 4) == 4) {
                sb.append("1");
            } else {
                sb.append("0");
            }
            if ((bytes[i] & 2) == 2) {
                sb.append("1");
            } else {
                sb.append("0");
            }
            if ((bytes[i] & 1) == 1) {
                sb.append("1");
            } else {
                sb.append("0");
            }
        }
        return sb.toString();
    }

    /**
     * Truncates to whole seconds and formats mm:ss; e.g. 125999 ms gives 125 s, min 2, sec 5, so
     * 02:05, and minutes above 99 just widen the field.
     */
    public static String convertToClock(int duration) {
        int total = duration / 1000;
        int min = total / 60;
        int sec = total - (min * 60);
        return String.format("%02d:%02d", new Object[]{Integer.valueOf(min), Integer.valueOf(sec)});
    }

    /**
     * Keeps only the millisecond remainder after a leading dot, e.g. 125042 gives .042.
     */
    public static String getMilisecondOnly(int milis) {
        return String.format(".%03d", new Object[]{Integer.valueOf(milis % 1000)});
    }
}
