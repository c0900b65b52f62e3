/*
 * Walks the user through two permission steps before returning RESULT_OK to its caller: first a
 * runtime external-storage permission, then the system write-settings permission. mStep holds the
 * current step, refreshUI shows the matching text and picture, and the next button moves the step
 * forward. The storage step completes in onRequestPermissionsResult and the settings step in
 * onActivityResult, once the system settings screen returns; both re-check
 * checkSystemWritePermission and finish only when it passes. Cancel finishes without setting a
 * result, so the caller receives the default RESULT_CANCELED.
 */
package com.tellavel.tools.mp3cutter;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionActivity extends Activity {
    private static final int STEP_STORAGE = 0;
    private static final int STEP_SETTING = 1;
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 12;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 24;
    private static final int SETTING_ACTIVITY = 100;
    TextView text;
    Button btnNext, btnCancel;
    ImageView image;
    /**
     * Current step, either STEP_STORAGE or STEP_SETTING. onCreate sets it before the first
     * refreshUI, and afterwards only onRequestPermissionsResult advances it.
     */
    private int mStep = STEP_STORAGE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        text = findViewById(R.id.text_permission);
        image = findViewById(R.id.img_permission);

        btnNext = findViewById(R.id.btn_next);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        btnCancel = findViewById(R.id.btn_cancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Starts on the settings step when the read permission is already granted, so that user
        // sees only the write-settings explanation.
        if(ContextCompat.checkSelfPermission(PermissionActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            mStep = STEP_STORAGE;
        }
        else {
            mStep = STEP_SETTING;
        }
        refreshUI();
    }

    /**
     * Any value other than the two step constants leaves the text and picture as they were.
     */
    private void refreshUI() {
        if(mStep == STEP_STORAGE) {
            text.setText(R.string.permission1);
            image.setImageResource(R.drawable.permission1);
        }
        else if(mStep == STEP_SETTING) {
            text.setText(R.string.permission2);
            image.setImageResource(R.drawable.permission2);
        }
    }

    /**
     * On the settings step the activity finishes at once if writing is already allowed. Otherwise,
     * on API 23 and later, it opens the system screen scoped to this package through the package:
     * URI, and the outcome comes back through onActivityResult with SETTING_ACTIVITY.
     */
    private void next() {
        if(mStep == STEP_STORAGE) {
            // Asks for the external-storage write permission under the request code that
            // onRequestPermissionsResult matches; the dialog's answer arrives there, not here.
            ActivityCompat.requestPermissions(PermissionActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        }
        else {
            if(checkSystemWritePermission()) {
                setResult(RESULT_OK);
                finish();
            }
            else {
                if (Build.VERSION.SDK_INT >= 23) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, SETTING_ACTIVITY);
                }
            }
        }
    }

    /**
     * Before API 23 (M) there is no per-app write-settings grant, so the check always passes
     * there.
     */
    private boolean checkSystemWritePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A denial, or an empty grantResults from an interrupted request, changes nothing and leaves
     * the user on the storage step to try again. When the permission is granted on the storage
     * step, the activity either finishes with RESULT_OK, if writing settings is already allowed,
     * or moves to the settings step and redraws.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(mStep == STEP_STORAGE) {
                        if(checkSystemWritePermission()) {
                            setResult(RESULT_OK);
                            finish();
                        }
                        else {
                            mStep = STEP_SETTING;
                        }
                    }
                    refreshUI();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen
        if (requestCode == SETTING_ACTIVITY) {
            // resultCode is ignored and the permission is read again instead. If it is still
            // missing, the activity stays on the settings step so the next button can reopen the
            // screen.
            if(checkSystemWritePermission()) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }
}
