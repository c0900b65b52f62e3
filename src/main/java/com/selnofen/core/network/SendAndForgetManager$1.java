package com.selnofen.core.network;

import com.selnofen.core.io.JsonRequestItem;
import com.jalvetro.dexguard.y;

import java.util.concurrent.TimeUnit;

final class SendAndForgetManager$1 implements NetworkCallback {
    private SendAndForgetManager manager;
    private String timestamp;
    private JsonRequestItem request;

    SendAndForgetManager$1(SendAndForgetManager manager, String timestamp, JsonRequestItem request) {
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
