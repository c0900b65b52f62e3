/*
 * Runs Task objects one at a time on a dedicated HandlerThread that moves through the states
 * NOT_STARTED, STARTED, READY and QUIT. start() launches the thread. Once its looper is prepared,
 * flushPendingTasks builds the Handler, posts every task buffered so far and reports READY through
 * the start callback. Tasks posted while not yet READY are kept with their absolute due uptime;
 * later ones go straight to the Handler. Each message carries the task as obj and its token as
 * what, and messageCallback executes it and reports success or error back to the task.
 */
package com.selnofen.core.async;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.log.Logger;
import com.selnofen.core.util.IContext;
import com.selnofen.core.util.Status;
import com.jalvetro.dexguard.y;

import java.util.ArrayList;

public class AsyncTaskQueue<T extends Task> {

    /**
     * Passed straight to the HandlerThread constructor as its thread priority.
     */
    public static final int PRIORITY_FOREGROUND = Process.THREAD_PRIORITY_FOREGROUND;
    public static final int PRIORITY_DEFAULT = Process.THREAD_PRIORITY_DEFAULT;
    public static final int PRIORITY_BACKGROUND = Process.THREAD_PRIORITY_BACKGROUND;
    // Packed character table and seed used by decodeString
    private static char[] decodeChars = new char[]{};
    private static long decodeSeed = 6398128582899687004L;
    private static final Logger logger = new Logger();

    private final HandlerThread thread;
    private final Object taskLock = new Object();
    /**
     * Tasks posted before the Handler exists, guarded by taskLock and drained in order by
     * flushPendingTasks.
     */
    private final ArrayList pendingTasks = new ArrayList<>();
    // Uptime at which each pending task is due, in the order of pendingTasks
    private final ArrayList<Long> pendingTimes = new ArrayList<>();
    private IContext context;
    private ICallback<Boolean> startCallback;
    /**
     * Volatile so a read sees the latest transition; every write here happens inside a
     * synchronized method.
     */
    private volatile QueueState state;
    /**
     * Null until the looper is prepared and again after quit(), so callers check it before use.
     */
    private Handler handler;
    /**
     * Runs on the queue thread for each delivered message.
     */
    private final Handler.Callback messageCallback = new Handler.Callback() {
        private final int[] blockKey = {};

        @Override
        public final boolean handleMessage(Message msg) {
            // Stays false when obj is null or the task throws, so only a successful run reports
            // the message as handled.
            boolean result = false;
            if (msg.obj != null) {
                final Task task = (Task) msg.obj;
                try {
                    // The status becomes FinishedSuccessfully before onFinished runs, so the
                    // callback already sees the final status.
                    task.updateStatus(Status.Running);
                    Object output = task.execute();

                    task.updateStatus(Status.FinishedSuccessfully);
                    task.onFinished(output);
                    // Message text is built but not emitted
                    decodeBlocks(new int[]{}, 21).intern();
                    String.format(decodeBlocks(new int[]{}, 30).intern(), Integer.valueOf(task.getToken()), Long.valueOf(task.getTotalTime()), Long.valueOf(task.getExecutionTime()));
                    result = true;
                } catch (Throwable e) {
                    String message = String.format(decodeBlocks(new int[]{}, 30).intern(), Integer.valueOf(task.getToken()), Long.valueOf(task.getTotalTime()), Long.valueOf(task.getExecutionTime()));
                    CaughtExceptionManager.handleException(new Exception(message, e));
                    decodeBlocks(new int[]{}, 17).intern();
                    e.getMessage();
                    // onError runs before the status becomes FinishedWithError, the reverse of the
                    // success path.
                    task.onError(e);
                    task.updateStatus(Status.FinishedWithError);
                }
            } else {
                decodeBlocks(new int[]{}, 30).intern();
            }
            return result;
        }

        // Decodes an obfuscated string packed as pairs of 16-bit characters per int
        private String decodeBlocks(int[] data, int length) {
            char[] block = new char[4];
            // Two chars per int, e.g. 6 ints give 12 chars.
            char[] out = new char[data.length << 1];
            int[] key = (int[]) blockKey.clone();
            for (int i = 0; i < data.length; i += 2) {
                block[0] = (char) (data[i] >> 16);
                block[1] = (char) data[i];
                block[2] = (char) (data[i + 1] >> 16);
                block[3] = (char) data[i + 1];
                y.d(block, key, false);
                out[i << 1] = block[0];
                out[(i << 1) + 1] = block[1];
                out[(i << 1) + 2] = block[2];
                out[(i << 1) + 3] = block[3];
            }
            return new String(out, 0, length);
        }
    };

    /**
     * Only the name is required; context may be null, and the thread is created here but not
     * started.
     */
    public AsyncTaskQueue(String name, IContext context, int priority) throws NullPointerException {
        if (name == null) {
            throw new NullPointerException(decodeString(51, 0, '\0').intern());
        } else {
            this.context = context;
            this.thread = new HandlerThread(name, priority) {
                @Override
                protected final void onLooperPrepared() {
                    try {
                        super.onLooperPrepared();
                        flushPendingTasks();
                    } catch (Throwable th) {
                        CaughtExceptionManager.handleException(th);
                    }
                }
            };
            this.state = QueueState.NOT_STARTED;
        }
    }

    public AsyncTaskQueue(String name, IContext context) {
        this(name, context, PRIORITY_DEFAULT);
    }

    public AsyncTaskQueue(String name) {
        this(name, null, PRIORITY_DEFAULT);
    }

    /**
     * Acts only in NOT_STARTED; a later call returns without storing its callback. Because this
     * method and flushPendingTasks share the monitor, READY is always set after STARTED.
     */
    public synchronized void start(ICallback<Boolean> callback) {
        switch (this.state == QueueState.NOT_STARTED ? 'Z' : '^') {
            case '^':
                decodeString(42, 51, '\u0206').intern();
                this.state.toString();
                return;
            default:
                this.startCallback = callback;
                this.thread.start();
                this.state = QueueState.STARTED;
                return;
        }
    }

    /**
     * Clears delayed and queued messages; tasks still buffered before READY are untouched.
     */
    public synchronized void removeAllTasks() {
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Repeat calls after QUIT return at once; calling before READY, while handler is null, throws.
     */
    public synchronized void quit() throws IllegalStateException {
        switch (this.state != QueueState.QUIT ? (char) 2 : 20) {
            case 20:
                return;
            default:
                if (this.handler == null) {
                    throw new IllegalStateException(decodeString(41, 93, '\0').intern());
                }
                // State is set first so later posts see QUIT and are dropped.
                this.state = QueueState.QUIT;
                this.handler.removeCallbacksAndMessages(null);
                this.handler.getLooper().quit();
                this.handler = null;
                // quitSafely exists from API level 18; older devices fall back to quit().
                switch (Build.VERSION.SDK_INT >= 18 ? '\n' : 'Z') {
                    case 'Z':
                        decodeString(21, 134, '\u35ba').intern();
                        String.valueOf(Build.VERSION.SDK_INT);
                        this.thread.quit();
                        return;
                    default:
                        decodeString(21, 134, '\u35ba').intern();
                        String.valueOf(Build.VERSION.SDK_INT);
                        this.thread.quitSafely();
                        return;
                }
        }
    }

    /**
     * Called on the queue thread. Holding taskLock keeps posts from adding a task between draining
     * the list and setting READY.
     */
    private synchronized void flushPendingTasks() {
        this.handler = new Handler(this.thread.getLooper(), this.messageCallback);
        synchronized (this.taskLock) {
            for (Task task : (ArrayList<Task>) this.pendingTasks) {
                // Times are removed from the front in step with the iteration, keeping each time
                // paired with its task.
                long uptime = this.pendingTimes.remove(0);
                try {
                    decodeString(44, 155, '\u52dc').intern();
                    String.valueOf(task.getToken());
                    Handler handler2 = this.handler;
                    task.setContext(this.context);
                    // Absolute uptime keeps the original due time: a task posted at uptime 1000
                    // with delay 500 still fires at 1500, however late the flush runs.
                    handler2.sendMessageAtTime(Message.obtain(null, task.getToken(), task), uptime);
                } catch (Throwable th) {
                    CaughtExceptionManager.handleException(th);
                }
            }
            this.pendingTasks.clear();
            this.state = QueueState.READY;
        }
        // Always reports TRUE, on the queue thread.
        if (this.startCallback != null) {
            this.startCallback.onFinished(Boolean.TRUE);
        }
    }

    /**
     * Same checks and outcome as postDelayedTask with no delay.
     */
    public synchronized void postTask(T task) throws NullPointerException, IllegalStateException {
        postDelayedTask(task, 0L);
    }

    /**
     * Checks run in order: after QUIT the call is ignored, even for a null task; before start it
     * throws IllegalStateException; a null task throws NullPointerException.
     */
    public synchronized void postDelayedTask(T task, long delayInMillis) throws NullPointerException, IllegalStateException {
        if (this.state == QueueState.QUIT) {
            decodeString(48, 199, '\u1695').intern();
        } else if (this.state == QueueState.NOT_STARTED) {
            throw new IllegalStateException(decodeString(54, 247, '\0').intern());
        } else if (task == null) {
            throw new NullPointerException(decodeString(18, 456, '\ub270').intern());
        } else {
            // Only new or successfully finished tasks may be posted, so a task can be rerun after
            // success but not while pending, running or after an error.
            switch (task.getTaskStatus()) {
                case Initialize:
                case FinishedSuccessfully:
                    decodeString(44, 474, '\u7425').intern();
                    String.valueOf(task.getToken());
                    task.updateStatus(Status.Pending);
                    synchronized (this.taskLock) {
                        if (this.state == QueueState.READY) {
                            decodeString(40, 301, '\u0ba1').intern();
                            String.valueOf(task.getToken());
                            Handler handler2 = this.handler;
                            task.setContext(this.context);
                            // Delay counts from now; the token becomes the message code used by
                            // stopTasks.
                            handler2.sendMessageDelayed(Message.obtain(null, task.getToken(), task), delayInMillis);
                        } else {
                            decodeString(73, 341, '\0').intern();
                            String.valueOf(task.getToken());
                            this.pendingTasks.add(task);
                            // Stored as absolute uptime so the wait until READY counts toward the
                            // delay.
                            this.pendingTimes.add(SystemClock.uptimeMillis() + delayInMillis);
                        }
                    }
                    break;
                default:
                    throw new IllegalStateException(decodeString(34, 518, '\u8d7c').intern() + task.getTaskStatus());
            }
        }
    }

    /**
     * Removes only messages still queued with this token; a running task finishes, and tasks
     * buffered before READY are not removed.
     */
    public synchronized void stopTasks(int token) {
        switch (!(this.state == QueueState.QUIT) ? (char) 1 : 27) {
            case 27:
                decodeString(42, 414, '\0').intern();
                return;
            default:
                // Tasks are sent with their token as the message code
                if (this.handler != null) {
                    this.handler.removeMessages(token);
                }
                return;
        }
    }

    // Decodes an obfuscated string from the packed character table
    private static String decodeString(int length, int offset, char key) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (decodeChars[offset + i] ^ (i * decodeSeed) ^ key);
        }
        return new String(chars);
    }
}
