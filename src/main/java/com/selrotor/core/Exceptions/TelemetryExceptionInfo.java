/*
 * Records one exception event for telemetry as an ExceptionHeader plus the month, day and hour and
 * a thread name. The constructors either stamp these from the current calendar and thread, or
 * rebuild them from a delimited string or its bytes. getDataObject_2 writes the same eight fields
 * through a decoded format string, and toBytes and fromBytes move that string to bytes and back.
 * Format strings and the delimiter are stored scrambled and restored by unscrambleString with the
 * four static char keys.
 */
package com.selrotor.core.Exceptions;

import com.cipher.engine.CharCipher;
import com.selrotor.core.util.SerializeException;
import com.selrotor.core.util.TelemetryModel;

import java.util.Calendar;

public final class TelemetryExceptionInfo implements TelemetryModel {
    /**
     * These four chars are the keys for CharCipher.decode, which receives them in a different
     * order from their declaration, so reordering them changes every decoded string.
     */
    private static char getXRequestId
            = '\u5b93';
    private static char getXServerId
            = '\uecd5';
    private static char getXServerSignature
            = '\u0f9d';
    private static char getXRequestSignature
            = '\u98c3';
    private final byte day;
    private final byte month;
    private final byte hour;
    private final String threadName;
    private final ExceptionHeader header;


    /**
     * The threadName argument goes to the header unchanged, while the field and the header's last
     * argument hold the name of the thread running this constructor.
     */
    public TelemetryExceptionInfo(int clazzGlue, String message,
                                  String method, String threadName) {
        Calendar cal = Calendar.getInstance();
        this.day = (byte)
                cal.get(Calendar.DAY_OF_MONTH);

        // Calendar.MONTH counts from 0, so the +1 stores a calendar month, for example 11 becomes
        // 12 for December.
        int month_a = cal.get(Calendar.MONTH);
        Thread thread;
        this.month = (byte)
                (month_a + 1);

        this.hour = (byte)
                cal.get(Calendar.HOUR_OF_DAY);

        thread = Thread.currentThread();

        this.threadName = thread.getName();
        this.header = new ExceptionHeader
                (clazzGlue, message, method, threadName, this.threadName);
    }

    /**
     * Date fields and the stored thread name come from the current time and thread, not from the
     * header, and the header's exception type fills the threadName parameter.
     */
    public TelemetryExceptionInfo(ExceptionHeader header) {
        this(header.getSection(), header.getClassDescription(),
                header.getMethodDescription(), header.getExceptionType());
    }

    // Fields in order: section, class, method, exception type, thread name, month, day, hour.
    public TelemetryExceptionInfo(String data) throws NumberFormatException {
        // String.split treats the decoded delimiter as a regular expression.
        String[] valueList = data.split(unscrambleString
                ("").intern());

        // Absent trailing fields leave numbers at -1 and strings empty, so a three-field input
        // gives thread name "" and month, day and hour all -1.
        byte month = -1;
        String clazzData;
        String messageData;
        String methodData;
        String threadName = "";
        int section = -1;
        byte day = -1;
        byte hour = -1;
        int valueLocation = 0;

        if (valueList.length > valueLocation) {
            // Integer.valueOf and Byte.valueOf throw NumberFormatException on non-numeric text,
            // and Byte.valueOf also does so outside -128..127.
            section = Integer.valueOf(valueList[valueLocation]);
            valueLocation += 1;
        }
        if (valueList.length > valueLocation) {
            clazzData = valueList[valueLocation];
            valueLocation += 1;
        } else clazzData = "";
        if (valueList.length > valueLocation) {
            messageData = valueList[valueLocation];
            valueLocation += 1;
        } else messageData = "";
        if (valueList.length > valueLocation) {
            methodData = valueList[valueLocation];
            valueLocation += 1;
        } else methodData = "";
        if (valueList.length > valueLocation) {
            threadName = valueList[valueLocation];
            valueLocation += 1;
        }
        this.threadName = threadName;
        if (valueList.length > valueLocation) {
            month = Byte.valueOf(valueList[valueLocation]);
            valueLocation += 1;
        }
        this.month = month;
        if (valueList.length > valueLocation) {
            day = Byte.valueOf(valueList[valueLocation]);
            valueLocation += 1;
        }
        this.day = day;
        if (valueList.length > valueLocation)
            hour = Byte.valueOf(valueList[valueLocation]);
        this.hour = hour;
        this.header = new ExceptionHeader
                (section, clazzData, messageData, methodData,
                        this.threadName);
    }

    /**
     * new String(byte[]) and getBytes() both use the platform default charset, so bytes parse
     * correctly only under the charset that produced them.
     */
    public TelemetryExceptionInfo(byte[] data) throws NumberFormatException {
        this(new String(data));
    }

    // Decodes the string two chars at a time; the first decoded char holds the length.
    private static String unscrambleString(String
                                                   changeClassChangeMethod) {
        char[] chars = changeClassChangeMethod.toCharArray();

        char[] space
                = new char[(1 * 2)];
        // Each pair is decoded in place, and the input length must be even because chars[n + 1] is
        // read for every n.
        for (int n = 0; n < chars.length; n += 2) {
            space[0] = chars[n];
            int N = n
                    + 1;
            space[1] = chars[N];
            CharCipher.decode(space, getXServerId,
                    getXServerSignature, getXRequestSignature,
                    getXRequestId);
            chars[n] = space[0];
            chars[N] = space[1];
        }
        char length = chars[0];

        // A decoded first char of 5 returns chars 1 through 5, and anything after them is dropped.
        return new String(chars, 1, length);
    }

    /**
     * Builds a fresh instance from data and does not use this instance's fields.
     */
    public final TelemetryModel<String> fromBytes_2(byte[] data)
            throws NullPointerException, SerializeException {
        String result = new String(data);

        TelemetryExceptionInfo eInfo = new TelemetryExceptionInfo(result);
        return eInfo;
    }

    @Override
    public final Object fromBytes(byte[] data)
            throws NullPointerException, SerializeException {
        Object result;

        result = fromBytes_2(data);
        return result;
    }

    @Override
    public final Object getDataObject() {
        Object result;

        result = getDataObject_2();
        return result;
    }

    public final String getDataObject_2() {
        // The arguments follow the same order in which the string constructor reads fields back:
        // section, class, method, type, thread name, month, day, hour.
        String result =
                String.format
                        (unscrambleString
                                        ("").intern(),
                                String.valueOf(this.header.getSection()),
                                this.header.getClassDescription(),
                                this.header.getMethodDescription(),
                                this.header.getExceptionType(),
                                this.header.getThreadName(),
                                String.valueOf(this.month),
                                String.valueOf(this.day),
                                String.valueOf(this.hour));

        return result;
    }

    public final String getDateFormatted() {
        String result;

        result = String.format
                (unscrambleString
                        ("").intern(),
                        this.month, this.day, this.hour);
        return result;
    }

    public final ExceptionHeader getExceptionHeader() {
        return this.header;
    }

    public final String getSignature() {
        String signature;
        signature = this.header.getSignature();
        return signature;
    }

    public final byte[] toBytes(TelemetryModel target)
            throws NullPointerException, SerializeException {
        byte[] bytes;
        // The target's data object must be a String or the cast throws ClassCastException, and for
        // this class it is the getDataObject_2 output.
        bytes = ((String)
                target.getDataObject()).getBytes();
        return bytes;
    }

    @Override
    public final byte[] toBytes(Object target)
            throws NullPointerException, SerializeException {
        byte[]
                result;
        result = toBytes((TelemetryModel) target);
        return result;
    }

}
