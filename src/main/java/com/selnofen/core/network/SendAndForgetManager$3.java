package com.selnofen.core.network;

// Clears the in-flight flag and tries the queue again.
final class SendAndForgetManager$3 implements Runnable {
    private SendAndForgetManager manager;

    SendAndForgetManager$3(SendAndForgetManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        manager.sending.set(false);
        SendAndForgetManager.sendNextRequest(manager);
    }

}
