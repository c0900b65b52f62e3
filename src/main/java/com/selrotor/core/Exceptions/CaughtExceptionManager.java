package com.selrotor.core.Exceptions;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cipher.engine.CipherGrid;

public class CaughtExceptionManager {

    private static char[] charTable;
    private static char charKey;

    /**
     * The exception handler, if set.
     * Receives every exception passed to handleException.
     */
    private static ICaughtExceptionHandler caughtExceptionHandler;

    /**
     * Handler thread for notifying exceptions
     */
    private static HandlerThread handlerThread;
    private static int sequence = 1;

    /**
     * Message callback, passes the exception to ICaughtExceptionHandler
     */
    private static Handler.Callback messageCallback;

    private static int lastSequence;

    /**
     * Handler that delivers exceptions on the handler thread
     */
    private static Handler handler;

    static {
        initTables();
        messageCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.obj != null) {
                    Throwable ex = (Throwable) msg.obj;
                    caughtExceptionHandler.handleException(ex);
                    return true;
                }
                return false;
            }
        };
        int i = lastSequence + 65;
        sequence = i % 128;
        if (i % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    public synchronized static void handleException(Throwable ex) {
        int i = sequence + 123;
        lastSequence = i % 128;
        if (i % 2 == 0) {
            if (caughtExceptionHandler == null) {
                return;
            }
        } else {
            ICaughtExceptionHandler exceptionHandler = caughtExceptionHandler;
            ((CaughtExceptionManager) null).superHashCode();
            if (exceptionHandler == null) {
                return;
            }
        }

        if (handler != null) {
            int seq = sequence + 87;
            lastSequence = seq % 128;
            try {
                if (seq % 2 == 0) {
                    Message msg = Message.obtain();
                    msg.obj = ex;
                    handler.sendMessage(msg);
                    return;
                }
                Message msg = Message.obtain();
                msg.obj = ex;
                handler.sendMessage(msg);
                int length = ((Object[]) null).length;
                return;
            } catch (Throwable e) {
                decodeString("", 9, (byte) 14).intern();
            }
        }
    }

    public static synchronized void setCaughtExceptionHandler(ICaughtExceptionHandler _caughtExceptionHandler) {
        int i = sequence + 97;
        lastSequence = i % 128;
        if (handlerThread == null) {
            handlerThread = new HandlerThread(decodeString("", 42, (byte) (15 + 16)).intern()) {
                @Override
                protected void onLooperPrepared() {
                    super.onLooperPrepared();
                    handler = new Handler(handlerThread.getLooper(), messageCallback);
                }
            };
            handlerThread.start();
            int seq = sequence + 43;
            lastSequence = seq % 128;
        }
        caughtExceptionHandler = _caughtExceptionHandler;
    }

    /**
     * Decodes a string pairwise through charTable, keyed by charKey.
     */
    private static String decodeString(String encoded, int length, byte offset) {
        char[] input;
        if (encoded != null)
            input = encoded.toCharArray();
        else
            input = null;
        char[] table = charTable;
        char key = charKey;
        char[] output = new char[length];
        if (length % 2 != 0) {
            length--;
            output[length] = (char) (input[length] - offset);
        }
        if (length > 1) {
            for (int pos = 0; pos < length; pos += 2) {
                int seq = sequence + 123;
                lastSequence = seq % 128;
                char first;
                char second;
                if (seq % 2 != 0) {
                    first = input[pos];
                    second = input[pos >>> 1];
                } else {
                    first = input[pos];
                    second = input[pos + 1];
                }
                if (first == second) {
                    output[pos] = (char) (first - offset);
                    output[pos + 1] = (char) (second - offset);
                    continue;
                }

                int firstRow = CipherGrid.rowOf(first, key);
                int firstColumn = CipherGrid.columnOf(first, key);
                int secondRow = CipherGrid.rowOf(second, key);
                int secondColumn = CipherGrid.columnOf(second, key);
                if (firstColumn != secondColumn) {
                    if (firstRow == secondRow) {
                        int rowSeq = sequence + 33;
                        lastSequence = rowSeq % 128;
                        int firstShifted = CipherGrid.shift(firstColumn, key);
                        int secondShifted = CipherGrid.shift(secondColumn, key);
                        int firstIndex = CipherGrid.cellIndex(firstRow, firstShifted, key);
                        int secondIndex = CipherGrid.cellIndex(secondRow, secondShifted, key);
                        output[pos] = table[firstIndex];
                        output[pos + 1] = table[secondIndex];
                    } else {
                        int firstIndex = CipherGrid.cellIndex(firstRow, secondColumn, key);
                        int secondIndex = CipherGrid.cellIndex(secondRow, firstColumn, key);
                        output[pos] = table[firstIndex];
                        output[pos + 1] = table[secondIndex];
                    }
                } else {
                    int firstShifted = CipherGrid.shift(firstRow, key);
                    int secondShifted = CipherGrid.shift(secondRow, key);
                    int firstIndex = CipherGrid.cellIndex(firstShifted, firstColumn, key);
                    int secondIndex = CipherGrid.cellIndex(secondShifted, secondColumn, key);
                    output[pos] = table[firstIndex];
                    output[pos + 1] = table[secondIndex];
                }
            }
        }
        return new String(output);
    }

    static void initTables() {
        charTable = new char[] {}
        ;
        charKey = '\u0005';
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
