/*
 * Tracks screen state from three broadcast actions and passes it on to callbacks according to
 * event type. registerReceiver subscribes to the three actions and seeds screenOn from
 * Utility.isScreenOn. onIntentReceived then updates screenOn and userPresent before it notifies
 * the matching specific type and then AllScreenEvents. dispatchEvent gives a callback the last
 * intent when the current state fits the requested type. isScreenEvent marks the four screen types
 * as belonging to this receiver.
 */
package com.selrotor.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.selrotor.core.async.ICallback;
import com.selrotor.core.log.Logger;

public class ScreenEventsReceiver extends BaseEventReceiver {

    private static long keyMask;
    private static char[] encodedChars;

    /**
     * Stays false until registerReceiver seeds it; after that, each received action sets it.
     */
    private boolean screenOn = false;
    /**
     * Set true by the third filtered action and cleared by the other two, so it means the user is
     * present since the last screen change.
     */
    private boolean userPresent = false;

    /**
     * Decodes an obfuscated string constant from the encoded character table.
     */
    private static String decodeString(int offset, char key, int length) {
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            chars[index] = (char) (int) (encodedChars[offset + index] ^ index * keyMask ^ key);
        }
        return new String(chars);
    }

    static void initDecodeTables() {
        keyMask = 3891034382828752255L;
        encodedChars = new char[]{};
    }

    @Override
    public boolean hasCallbacks(GenericEventType type){
        return super.hasCallbacks(type);
    }

    @Override
    final void dispatchEvent(GenericEventType type, ICallback<Intent> callback) {
        decodeString(131, '\0', 20).intern();
        switch(type){
            // AllScreenEvents replays the last intent whatever the current state is.
            case AllScreenEvents:
                callback.onFinished(getLastIntent());
                break;
            case ScreenOn:
                if(screenOn)
                    callback.onFinished(getLastIntent());
                break;
            case ScreenOnUser:
                if(userPresent) {
                    callback.onFinished(getLastIntent());
                }
                break;
            // For example, after the second filtered action screenOn is false, so a ScreenOff
            // callback gets that action's intent at once.
            case ScreenOff:
                if(!screenOn)
                    callback.onFinished(getLastIntent());
                break;
            // Types outside the four screen types get no callback, which matches isScreenEvent
            // returning false for them.
            default:
                break;
        }
    }

    @Override
    public boolean isRegistered(GenericEventType event, String username){
        return super.isRegistered(event,username);
    }

    @Override
    final boolean isScreenEvent(GenericEventType type){
        decodeString(113, '\0', 18).intern();
        switch(type){
            case AllScreenEvents:
            case ScreenOn:
            case ScreenOnUser:
            case ScreenOff:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void registerReceiver(Context context){
        IntentFilter filter = new IntentFilter(decodeString(0, '\0', 31).intern());
        filter.addAction(decodeString(31, '\u209c', 32).intern());
        filter.addAction(decodeString(63, '\u9ad8', 34).intern());
        context.registerReceiver(this, filter);
        // Seeding here lets dispatchEvent answer ScreenOn or ScreenOff correctly before any
        // broadcast arrives.
        screenOn = Utility.isScreenOn(context);
    }

    @Override
    public void setReturnCallbackOnDefaultThread(boolean useDefaultThread){
        super.setReturnCallbackOnDefaultThread(useDefaultThread);
    }

    @Override
    public void unregisterReceiver(Context context){
        // Android's Context.unregisterReceiver throws IllegalArgumentException if this receiver
        // was not registered on that context first.
        context.unregisterReceiver(this);
    }

    @Override
    final void onIntentReceived(Context context,Intent intent){
        decodeString(97, '\u24e6', 16).intern();
        String intentAction = intent.getAction();
        if(intentAction.equals(decodeString(31, '\u209c', 32).intern())) {
            decodeString(151, '\uaa02', 22).intern();
            // State is updated before notifying, so callbacks that query the receiver see the new
            // state.
            screenOn = false;
            userPresent = false;
            notifyCallbacks(GenericEventType.ScreenOff, intent);
            decodeString(219, '\0', 22).intern();
            notifyCallbacks(GenericEventType.AllScreenEvents, intent);
        }
        if(intentAction.equals(decodeString(0, '\0', 31).intern())){
            decodeString(173, '\u5ff4', 21).intern();
            screenOn = true;
            // A plain screen-on clears user presence, so ScreenOnUser replays only after a new
            // third action.
            userPresent = false;
            notifyCallbacks(GenericEventType.ScreenOn,intent);
            decodeString(219, '\0', 22).intern();
            notifyCallbacks(GenericEventType.AllScreenEvents,intent);
        }
        if(intentAction.equals(decodeString(63, '\u9ad8', 34).intern())){
            decodeString(194, '\0', 25).intern();
            screenOn = true;
            userPresent = true;
            notifyCallbacks(GenericEventType.ScreenOnUser,intent);
            decodeString(219, '\0', 22).intern();
            notifyCallbacks(GenericEventType.AllScreenEvents,intent);
        }
    }

    static {
        // Fills the decode tables at class load, before any instance method runs.
        initDecodeTables();
        new Logger();
    }

}
