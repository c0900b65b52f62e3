/*
 * Touch feedback for the grid's time texts: the text dims while pressed and comes back on release
 * or cancel. It returns false, so the view still handles the touch and its click listener runs.
 */
package com.tellavel.tools.mp3cutter.others;

import android.view.MotionEvent;
import android.view.View;

public class TextViewTouchListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1.0f);
                break;
        }
        return false;
    }
}
