package com.selnofen.core.log;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.util.Utility;

import java.lang.reflect.Method;
import java.util.Locale;

public class Logger implements ILogger {

    private static char[] encodedChars = new char[]{};
    private static long decodeMultiplier = 4140240497206380505L;

    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;

    private String tag = null;
    protected static int level = VERBOSE;
    protected static boolean enabled = true;

    private static String globalTag = decodeString(10, '\0', 92).intern();

    private static Method errorLogMethod;
    private static Method userLogMethod;

    // Looks up, by reflection, the methods that error() and user() write through.
    static {
        try {
            Method[] methods = Class.forName(decodeString(12, '\0', 102).intern() + decodeString(4, '\0', 114).intern()).getMethods();
            for (Method method : methods) {
                if (decodeString(1, '\u8251', 118).intern().equals(method.getName())) {
                    errorLogMethod = method;
                } else if (decodeString(1, '\0', 119).intern().equals(method.getName())) {
                    userLogMethod = method;
                }
            }
        } catch (Throwable e) {
            CaughtExceptionManager.handleException(e);
            decodeString(6, '\0', 120).intern();
            decodeString(18, '\0', 126).intern();
            e.getMessage();
        }
    }

    /**
     * <p>Sets a static tag shared by all the Logger instances.</p>
     *
     * <p>Note that this will not override a tag set on a particular instance of Logger with
     * {@link Logger#setTag(String)}.</p>
     *
     * @param tag The globally-shared tag.
     */
    public static void setGlobalDefaultTag(String tag) {
        Logger.globalTag = tag;
    }

    /**
     * <p>Constructs a new Logger with no tag.</p>
     */
    public Logger() {
    }

    /**
     * <p>Constructs a new Logger with a specific tag.</p>
     *
     * @param tag The tag that will appear with all the Logger instance's log lines.
     */
    public Logger(String tag) {
        this.tag = tag;
    }

    /**
     * <p>Set the tag for this Logger instance. If not set, the global default tag is used.</p>
     *
     * @param tag A custom tag.
     */
    @Override
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * <p>Set the lowest level at which lines will be logged.</p>
     *
     * @param level The log level to use, from {@code VERBOSE} to {@code ASSERT}.
     *              Values outside that range are ignored.
     */
    public static void setLevel(int level) {
        if (level < VERBOSE) return;
        if (level > ASSERT) return;
        Logger.level = level;
    }

    /**
     * <p>Get the lowest level at which lines will be logged.</p>
     *
     * @return The current log level, from {@code VERBOSE} to {@code ASSERT}.
     */
    @Override
    public int currentLevel() {
        return level;
    }

    // Only the prefix is built here; nothing is written out.
    @Override
    public void v(String format, Object... args) {
        if (!enabled) return;
        if (level <= VERBOSE) {
            buildPrefix();
            decodeString(3, '\ude81', 0).intern();
        }
    }

    @Override
    public void d(String format, Object... args) {
        if (!enabled) return;
        if (level <= DEBUG) {
            buildPrefix();
            decodeString(3, '\ude81', 0).intern();
        }
    }

    @Override
    public void i(String format, Object... args) {
        if (!enabled) return;
        if (level <= INFO) {
            buildPrefix();
            decodeString(3, '\ude81', 0).intern();
        }
    }

    @Override
    public void w(String format, Object... args) {
        if (!enabled) return;
        if (level <= WARN) {
            buildPrefix();
            decodeString(3, '\ude81', 0).intern();
        }
    }

    @Override
    public void e(String format, Object... args) {
        if (!enabled) return;
        if (level <= ERROR) {
            buildPrefix();
            decodeString(3, '\ude81', 0).intern();
        }
    }

    @Override
    public void e(Throwable e) {
        if (!enabled) return;
        if (level <= ERROR) {
            buildPrefix();
            decodeString(3, '\ude81', 0).intern();
        }
    }

    @Override
    public void e(Throwable e, String format, Object... args) {
        if (!enabled) return;
        if (level <= ERROR) {
            buildPrefix();
            decodeString(3, '\ude81', 0).intern();
        }
    }

    @Override
    public void s(String format, Object... args) {
        if (!enabled) return;
        if (level <= ASSERT) {
            buildPrefix();
            decodeString(3, '\ude81', 0).intern();
        }
    }

    @Override
    public void x(String format, Object... args) {
        if (!enabled) return;
        if (level <= ASSERT) {
            buildPrefix();
            decodeString(3, '\ude81', 0).intern();
        }
    }

    @Override
    public void error(String format, Object... args) {
        if (!enabled) return;
        if (level <= ASSERT) {
            String line = buildPrefix() + decodeString(3, '\ude81', 0).intern() + String.format(Locale.US, format, args);
            try {
                Method m = errorLogMethod;
                m.invoke(null, tag != null ? tag : globalTag, line, null);
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                e.getMessage();
            }
        }
    }

    @Override
    public void user(String format, Object... args) {
        if (!enabled) return;
        if (level <= ASSERT) {
            String line = buildPrefix() + decodeString(3, '\ude81', 0).intern() + String.format(Locale.US, format, args);
            try {
                userLogMethod.invoke(null, tag != null ? tag : globalTag, line, null);
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                e.getMessage();
            }
        }
    }

    @Override
    public String getLogLine() {
        try {
            StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[4];//Come out of wrappers
            int lineNumber = stackTraceElement.getLineNumber();
            String fileName = stackTraceElement.getFileName();
            String logLine;
            logLine = decodeString(1, '\u5101', 3).intern() + fileName + decodeString(1, '\0', 4).intern() + lineNumber + decodeString(1, '\u13c2', 5).intern();
            return logLine;
        } catch (Exception e) {
            CaughtExceptionManager.handleException(e);
            e.getMessage();
            return "";
        }
    }

    /**
     * @return The logging prefix for a log statement, built from the calling thread's name and,
     * when the stack is deep enough, the calling class's name.
     */
    private static String buildPrefix() {
        try {
            String threadName = Thread.currentThread().getName();
            String stackTraceText;

            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

                if (stackTrace.length >= 5) {
                    String callerClass = stackTrace[4].getClassName();
                    return String.format(Locale.ENGLISH, decodeString(5, '\0', 6).intern(), threadName, callerClass);
                }
                stackTraceText = Utility.getCurrentStacktrace(Thread.currentThread());
            } catch (Exception e) {
                CaughtExceptionManager.handleException(e);
                decodeString(19, '\0', 73).intern();
                return String.format(Locale.ENGLISH, decodeString(15, '\0', 58).intern(), threadName);
            }

            Exception e;
            try {
                e = Exception.class.getDeclaredConstructor(String.class).newInstance(stackTraceText);
            } catch (Throwable t) {
                try {
                    if (t.getCause() != null) {
                        throw t.getCause();
                    } else {
                        throw t;
                    }
                } catch (Exception probablyStillEx) {
                    CaughtExceptionManager.handleException(probablyStillEx);
                    decodeString(19, '\0', 73).intern();
                    return String.format(Locale.ENGLISH, decodeString(15, '\0', 58).intern(), threadName);
                }
            }

            try {
                CaughtExceptionManager.handleException(e);
                decodeString(47, '\ue681', 11).intern();
                return String.format(Locale.ENGLISH, decodeString(15, '\0', 58).intern(), threadName);
            } catch (Exception handlingEx) {
                CaughtExceptionManager.handleException(handlingEx);
                decodeString(19, '\0', 73).intern();
                return String.format(Locale.ENGLISH, decodeString(15, '\0', 58).intern(), threadName);
            }
        } catch (Throwable undeclared) {
            throw sneakyRethrow(undeclared);
        }
    }

    private static String decodeString(int length, char key, int offset) {
        char[] cArr = new char[length];
        for(int i=0; i<length; ++i) {
            cArr[i] = (char) (encodedChars[offset + i] ^ i * decodeMultiplier ^ key);
        }

        return new String(cArr);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
