/*
 * Callback through which a dialog hands back its result and identifier.
 */
package com.tellavel.tools.mp3cutter.interfc;

import android.app.Dialog;

public interface ActivityWithDialog {

    void onDialogResult(Dialog dialog, int dialogId);
}
