/*
 * Static helpers for starting a service from a broadcast receiver; startWakefulService forwards
 * the intent to Context.startService and returns the started component.
 */
package com.evernote.android.job.util.support;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
    public static ComponentName startWakefulService(Context context, Intent intent) {
        ComponentName componentNameStartService = context.startService(intent);
        return componentNameStartService;
    }

    /**
     * Reports true for every intent without reading it.
     */
    public static boolean completeWakefulIntent(Intent intent) {
        return true;
    }
}
