package com.selnofen.core.network;

import android.content.Context;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.async.SuccessCallback;
import com.selnofen.core.io.BaseRestrictedFolder;
import com.selnofen.core.io.JsonRequestItem;
import com.selnofen.core.log.Logger;
import com.selnofen.core.util.GenericEventType;
import com.selnofen.core.util.NetworkEventsReceiver;
import com.selnofen.core.util.SerializeException;
import com.selnofen.core.util.Utility;
import com.jalvetro.dexguard.J;
import com.jalvetro.dexguard.y;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SendAndForgetManager {
    final BaseRestrictedFolder<JsonRequestItem> requestQueue;
    private final String name;
    private final Context context;
    final INetworkManager networkManager;
    private final NetworkEventsReceiver networkEventsReceiver;
    final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    AtomicBoolean running = new AtomicBoolean(false);
    AtomicBoolean connected = new AtomicBoolean(false);
    AtomicBoolean sending = new AtomicBoolean(false);

    private SuccessCallback connectedCallback = new SuccessCallback() {
        private static final long TEXT_MASK = -2026543421294447671L;

        @Override
        public final void onFinished(Object result) {
            decodeKey("").intern();
            connected.set(true);
            scheduleQueueDrain();
        }

        // The first character is the seed for decoding the rest.
        private String decodeKey(String encoded) {
            char[] chars = encoded != null ? encoded.toCharArray() : null;
            char seed = chars[0];
            char[] out = new char[chars.length - 1];
            for (int i = 1; i < chars.length; i++) {
                out[i - 1] = (char) (chars[i] ^ i * seed ^ TEXT_MASK);
            }
            return new String(out);
        }
    };
    private SuccessCallback disconnectedCallback = new SuccessCallback() {
        private static final long TEXT_MASK = 7658180262707663841L;

        @Override
        public final void onFinished(Object result) {
            decodeTable('\u1338', "", "", "", -1577833064).intern();
            connected.set(false);
        }

        private String decodeTable(char seed, String key, String data, String state, int shift) {
            char[] stateChars = state != null ? state.toCharArray() : null;
            char[] dataChars = data != null ? data.toCharArray() : null;
            char[] keyData = key != null ? key.toCharArray() : null;
            char[] workState = stateChars.clone();
            char[] workKey = keyData.clone();
            workState[0] ^= seed;
            workKey[2] += (char) shift;
            int length = dataChars.length;
            char[] out = new char[length];
            for (int i = 0; i < length; i++) {
                J.b(workState, workKey, i);
                out[i] = (char) (dataChars[i] ^ workState[(i + 3) % 4] ^ TEXT_MASK);
            }
            return new String(out);
        }
    };

    private SendAndForgetManager(String name, Context ctx, INetworkManager networkManager) throws IOException {
        decodeLookup(0, 22, '\u0000').intern();
        this.context = ctx;
        this.name = name;
        File baseDir = ctx.getFilesDir();
        String hash = Utility.md5(name);
        this.requestQueue = new BaseRestrictedFolder<>(new File(baseDir, hash), 10485760L);
        this.networkManager = networkManager;
        this.networkEventsReceiver = new NetworkEventsReceiver(ctx);
    }

    public void start() {
        decodeLookup(22, 7, '\u0000').intern();
        this.networkManager.start(this.context);
        this.networkEventsReceiver.registerReceiver(this.context);
        this.networkEventsReceiver.registerCallback(GenericEventType.ConnectedByWiFi, decodeLookup(29, 20, '\uf307').intern(), this.connectedCallback);
        this.networkEventsReceiver.registerCallback(GenericEventType.ConnectedByMobile, decodeLookup(29, 20, '\uf307').intern(), this.connectedCallback);
        this.networkEventsReceiver.registerCallback(GenericEventType.NotConnected, decodeLookup(29, 20, '\uf307').intern(), this.disconnectedCallback);
        this.running.set(true);
        this.scheduleQueueDrain();
    }

    public void stop() {
        decodeLookup(49, 6, '\u0000').intern();
        this.networkManager.stop();
        this.running.set(false);
        this.networkEventsReceiver.unregisterCallback(GenericEventType.ConnectedByWiFi, decodeLookup(29, 20, '\uf307').intern());
        this.networkEventsReceiver.unregisterCallback(GenericEventType.ConnectedByMobile, decodeLookup(29, 20, '\uf307').intern());
        this.networkEventsReceiver.unregisterCallback(GenericEventType.NotConnected, decodeLookup(29, 20, '\uf307').intern());
        this.networkEventsReceiver.unregisterReceiver(this.context);
    }

    private static final HashMap instances = new HashMap<String, SendAndForgetManager>();

    synchronized public static SendAndForgetManager createInstance(String name, Context context, INetworkManager nwm) throws IOException {
        decodeLookup(55, 16, '\u0000').intern();
        if (name == null) {
            name = decodeLookup(71, 7, '\u0000').intern();
        }

        decodeLookup(78, 23, '\u0000').intern();
        SendAndForgetManager instance;
        switch (instances.containsKey(name) ? 0 : 1) {
            case 0:
                instance = getInstance(name);
                break;
            default:
                instance = new SendAndForgetManager(name, context, nwm);
                instances.put(name, instance);
        }

        return instance;
    }

    synchronized public static SendAndForgetManager getInstance(String name) {
        decodeLookup(101, 13, '\u0000').intern();
        switch (name == null ? 79 : 6) {
            case 6:
                break;
            default:
                name = decodeLookup(71, 7, '\u0000').intern();
        }

        return (SendAndForgetManager) instances.get(name);
    }

    public void postJsonStringToUrl(String url, String jsonString) {
        decodeLookup(114, 29, '\u15f8').intern();
        JsonRequestItem requestItem = new JsonRequestItem(jsonString, url, System.currentTimeMillis() + 604800000L);
        this.requestQueue.put(requestItem);
        scheduleQueueDrain();
    }

    final void scheduleQueueDrain() {
        decodeLookup(143, 32, '\u8442').intern();
        final SendAndForgetManager manager = this;
        this.scheduler.execute(new Runnable() {
            @Override
            public final void run() {
                SendAndForgetManager.sendNextRequest(manager);
            }
        });
    }

    // Sends the oldest queued request if running, connected and nothing is in flight.
    static void sendNextRequest(SendAndForgetManager manager) {
        if (!manager.running.get()) {
            decodeLookup(281, 38, '\u9eb4').intern();
            return;
        }
        if (!manager.connected.get()) {
            decodeLookup(244, 37, '\u0000').intern();
            return;
        }
        if (!manager.sending.compareAndSet(false, true)) {
            decodeLookup(209, 35, '\ua79b').intern();
            return;
        }

        decodeLookup(175, 34, '\u0000').intern();
        decodeLookup(319, 26, '\u0000').intern();
        JsonRequestItem requestItem = null;

        // Items that cannot be read are dropped and the next one is tried.
        boolean removeNeeded = true;
        while (requestItem == null) {
            if (!removeNeeded) {
                break;
            }

            try {
                requestItem = (JsonRequestItem) manager.requestQueue.peek();
                removeNeeded = false;
            } catch (SerializeException e) {
                CaughtExceptionManager.handleException(e);
                decodeLookup(345, 73, '\u0000').intern();
                manager.requestQueue.remove();
                removeNeeded = true;
            }
        }

        if (requestItem != null) {
            decodeLookup(418, 34, '\u6d7f').intern();
            String timestamp = String.valueOf(requestItem.getItemTimestamp());
            decodeLookup(506, 19, '\u2d34').intern();
            String jsonData = requestItem.getJsonData();
            byte[] body = jsonData != null ? jsonData.getBytes() : null;
            String url = requestItem.getUrl();
            decodeLookup(557, 43, '\u525d').intern();
            SendCallback callback = new SendCallback(manager, timestamp, requestItem);
            PostRequestWithJsonResponse request = new PostRequestWithJsonResponse(url, body, true, false, callback);
            manager.networkManager.addToRequestQueue(request, decodeLookup(525, 32, '\u0000').intern());
            return;
        }

        decodeLookup(452, 54, '\u0000').intern();
        manager.sending.set(false);
    }

    static void updateRetryCount(SendAndForgetManager manager, String timestamp, JsonRequestItem request) {
        if (manager.requestQueue.contains(timestamp)) {
            request.increaseNumberOfRetries();

            try {
                manager.requestQueue.replace(request, timestamp);
            } catch (FileNotFoundException e) {
                CaughtExceptionManager.handleException(e);
                decodeLookup(600, 22, '\ue2c9').intern();
            } catch (SerializeException e) {
                CaughtExceptionManager.handleException(e);
                decodeLookup(622, 48, '\u32b7').intern();
                manager.requestQueue.remove(timestamp);
            }
        }
    }

    static void scheduleRetry(SendAndForgetManager manager, TimeUnit unit) {
        manager.scheduler.schedule(new RetryTask(manager), 1L, unit);
    }

    static final Logger logger = new Logger();

    private static char[] keyChars = {};
    private static long keyMask = 5433427908894564020L;

    // Decodes a string from a slice of the character table.
    static String decodeLookup(int start, int length, char mask) {
        int i = 0;
        char[] buf = new char[length];
        while (i < length) {
            buf[i] = (char) (keyChars[start + i] ^ keyMask * i ^ mask);
            i++;
        }
        return new String(buf);
    }

    // Drops a sent request from the queue, or counts a retry and schedules one while still connected.
    private static final class SendCallback implements NetworkCallback {
        private SendAndForgetManager manager;
        private String timestamp;
        private JsonRequestItem request;

        SendCallback(SendAndForgetManager manager, String timestamp, JsonRequestItem request) {
            this.manager = manager;
            this.timestamp = timestamp;
            this.request = request;
        }

        @Override
        public final void onFinished(Object result) {
            decodeText(new int[0], 45).intern();
            manager.requestQueue.remove(timestamp);
            manager.sending.set(false);
            manager.scheduleQueueDrain();
        }

        @Override
        public final void onError(Object error) {
            BaseNetworkError e = (BaseNetworkError) error;
            decodeText(new int[0], 45).intern();
            (new Object[1])[0] = e.toString();
            try {
                if (!manager.connected.get()) {
                    manager.sending.set(false);
                    return;
                }

                SendAndForgetManager.updateRetryCount(manager, timestamp, request);
                SendAndForgetManager.scheduleRetry(manager, TimeUnit.SECONDS);
            } catch (Throwable t) {
                decodeText(new int[0], 29).intern();
            }
        }

        private static String decodeText(int[] keys, int length) {
            char[] text = new char[4];
            char[] out = new char[keys.length << 1];
            int[] key = (int[]) keyTable.clone();
            for (int i = 0; i < keys.length; i += 2) {
                text[0] = (char) (keys[i] >> 16);
                text[1] = (char) keys[i];
                text[2] = (char) (keys[i + 1] >> 16);
                text[3] = (char) keys[i + 1];
                y.d(text, key, false);
                out[(i << 1)] = text[0];
                out[(i << 1) + 1] = text[1];
                out[(i << 1) + 2] = text[2];
                out[(i << 1) + 3] = text[3];
            }
            return new String(out, 0, length);
        }

        private static int[] keyTable = {};

    }

    // Clears the in-flight flag and tries the queue again.
    private static final class RetryTask implements Runnable {
        private SendAndForgetManager manager;

        RetryTask(SendAndForgetManager manager) {
            this.manager = manager;
        }

        @Override
        public final void run() {
            manager.sending.set(false);
            SendAndForgetManager.sendNextRequest(manager);
        }

    }
}
