/*
 * ExceptionHeader holds five values that identify a caught exception (section, class description,
 * method description, exception type and thread name) and, when constructed, builds a signature
 * string from them with createSignature. createSignature formats the five values through a pattern
 * produced by decodeString, which deciphers int blocks with BlockCipher and keyTable. All instance
 * fields are final, so a header never changes after construction. Almost every method also updates
 * the static counters sequence and lastSequence, which all instances share.
 */
package com.selrotor.core.Exceptions;

import com.cipher.engine.BlockCipher;

public class ExceptionHeader {

    /**
     * Each step adds a constant to one counter and stores the result modulo 128 in the other, e.g.
     * lastSequence 0 plus 51 gives sequence 51.
     */
    private static int sequence = 1;
    private static int lastSequence;
    private static int[] keyTable;
    private final int section;
    private final String classDescription;
    private final String methodDescription;
    private final String exceptionType;
    private final String threadName;

    private final String signature;

    static {
        keyTable = new int[]{};
    }

    /**
     * Goes through the getters and the main constructor, so the copy's signature is recomputed
     * from the copied values rather than taken from the source.
     */
    public ExceptionHeader(ExceptionHeader exceptionHeader) {
        this(exceptionHeader.getSection(), exceptionHeader.getClassDescription(), exceptionHeader.getMethodDescription(),
                exceptionHeader.getExceptionType(), exceptionHeader.getThreadName());
    }
    /**
     * Static, so a signature can be built without an instance; the arguments reach String.format
     * in the order section, class, method, exception type, thread.
     */
    public static String createSignature(int section, String clsDescription, String methodDescription,
                                  String exceptionType, String threadName) {

        int i = lastSequence + 51;
        sequence = i % 128;
        String result = String.format(decodeString(new int[]{}, 14).intern(), section, clsDescription,
                methodDescription, exceptionType, threadName);
        int seq = lastSequence + 1;
        sequence = seq % 128;
        if (seq % 2 == 0) {
            int check = 76 / 0;
        }
        return result;
    }

    /**
     * Decodes a string from blocks of two ints, deciphered with keyTable.
     */
    private static String decodeString(int[] encoded, int length) {
        int i = lastSequence + 33;
        sequence = i % 128;
        char[] block = new char[4];
        // Each int yields two chars, so four ints give an eight-char buffer; length later selects
        // a prefix of it.
        char[] output = new char[encoded.length << 1];
        // Working on a clone means whatever processBlock does to its key array never reaches
        // keyTable for later calls.
        int[] key = keyTable.clone();
        for (int pos = 0; pos < encoded.length; pos += 2) {
            // High 16 bits become the first char and low 16 bits the second; stepping by two ints
            // means encoded must have even length or encoded[pos + 1] is out of bounds.
            block[0] = (char) (encoded[pos] >> 16);
            block[1] = (char) (encoded[pos]);
            block[2] = (char) (encoded[pos + 1] >> 16);
            block[3] = (char) (encoded[pos + 1]);
            BlockCipher.processBlock(block, key, false);
            // pos << 1 maps the int index to the char index: ints at pos 2 fill chars 4 to 7.
            output[pos << 1] = block[0];
            output[(pos << 1) + 1] = block[1];
            output[(pos << 1) + 2] = block[2];
            output[(pos << 1) + 3] = block[3];
            int seq = sequence + 41;
            lastSequence = seq % 128;
        }
        // length must not exceed output.length, or the String constructor throws
        // IndexOutOfBoundsException.
        String result = new String(output, 0, length);
        int seq = lastSequence + 125;
        sequence = seq % 128;
        return result;
    }

    public ExceptionHeader(int _section, String _classDescription, String _methodDescription,
                           String _exception, String _threadName) {
        section = _section;
        classDescription = _classDescription;
        methodDescription = _methodDescription;
        exceptionType = _exception;
        threadName = _threadName;
        // Runs after every other field is assigned, so the signature reflects the stored values.
        signature = createSignature(section, classDescription, methodDescription, exceptionType, threadName);
    }

    public int getSection() {
        int i = lastSequence + 49;
        sequence = i % 128;
        if (i % 2 == 0) {
            int check = 67 / 0;
        }
        return section;
    }

    public String getClassDescription() {
        int i = sequence + 83;
        lastSequence = i % 128;
        String value = classDescription;
        int seq = lastSequence + 109;
        sequence = seq % 128;
        if (seq % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return value;
    }

    public String getMethodDescription() {
        int i = sequence + 125;
        lastSequence = i % 128;
        if (i % 2 != 0) {
            int check = 15 / 0;
        }
        return methodDescription;
    }

    public String getExceptionType() {
        int i = lastSequence + 95;
        sequence = i % 128;
        if (i % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return exceptionType;
    }

    public String getThreadName() {
        int i = sequence + 29;
        lastSequence = i % 128;
        if (i % 2 != 0) {
            ((ExceptionHeader) null).superHashCode();
        }
        return threadName;
    }

    public String getSignature() {
        int i = lastSequence + 79;
        sequence = i % 128;
        if (i % 2 == 0) {
            int check = 33 / 0;
        }
        return signature;
    }

    @Override
    public String toString() {
        // Interleaves decoded segments with the fields, puts a single quote after each string
        // field and ends with a closing brace.
        String result = decodeString(new int[]{}, 25).intern() + section + decodeString(new int[]{}, 21).intern() +
                classDescription + '\'' + decodeString(new int[]{}, 22).intern() + methodDescription + '\'' +
                decodeString(new int[]{}, 18).intern() + exceptionType + '\'' + decodeString(new int[]{}, 15).intern()
                + threadName + '\'' + '}';
        int i = lastSequence + 79;
        sequence = i % 128;
        if (i % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return result;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
