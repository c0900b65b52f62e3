package com.tellavel.tools.mp3cutter;

import android.app.Activity;
import android.os.Bundle;

import com.tellavel.tools.mp3cutter.others.TipsDialog;

/**
 * Shows TipsDialog's page for the "TIPS" index (4, no tips, when missing) and finishes when the
 * dialog closes.
 */
public class TipsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TipsDialog dlg = new TipsDialog(this, getIntent().getIntExtra("TIPS", 4));
        dlg.setOnDismissListener(dialog -> finish());
        dlg.show();
    }
}
