/*
 * Starts the app from its launcher intent, as the home screen would, and checks two things: that
 * the intent names the cutter activity, and that without PATH or NAME extras the screen shows only
 * the open button and the no-file label, with the recording and playback controls hidden.
 */
package com.tellavel.tools.mp3cutter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherIntentStartsTheCutterWithNoFile() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MP3Cutter.class.getName(), launch.getComponent().getClassName());

        MP3Cutter activity = Robolectric.buildActivity(MP3Cutter.class, launch).setup().get();
        // Runs the work the activity posted to the main looper during setup, so the visibility
        // checks see the settled screen.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_open).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_record_start).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lin_layout_media_ctrl).getVisibility());
        assertEquals(activity.getString(R.string.no_file),
                ((TextView) activity.findViewById(R.id.text_selectedfile)).getText().toString());
    }
}
