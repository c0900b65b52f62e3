/*
 * EulaPopup that displays nothing: setActivity ignores its argument and show reports acceptance at
 * once.
 */
package com.selnofen.core.ui;

import android.app.Activity;

import com.selnofen.core.async.ICallback;

public class EmptyEulaPopup implements EulaPopup
{
    @Override
    public void setActivity(final Activity activity) {
    }
    
    @Override
    public void show(final ICallback<Boolean> callback) {
        // The callback runs synchronously with true on the calling thread and must not be null.
        callback.onFinished(true);
    }
}
