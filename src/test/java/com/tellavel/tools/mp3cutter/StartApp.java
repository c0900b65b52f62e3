/*
 * Launches MP3Cutter from the manifest's launch intent. When a file is named, its length is
 * decoded with SoundFile and registered with Robolectric's player before the file's directory,
 * name and placeholder tags go in as extras. After setup the main looper is pumped so loading can
 * finish, and then the screen is read back: the file, the clock, the seek bar's marks and the
 * visible buttons.
 */
package com.tellavel.tools.mp3cutter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tellavel.tools.mp3cutter.others.Encoder;
import com.tellavel.tools.mp3cutter.others.SeekBarBackground;
import com.tellavel.tools.mp3cutter.soundfile.SoundFile;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start example (not part of the test run): plays the host's part under Robolectric, starts the
 * manifest's launcher activity, MP3Cutter, with no file or with the one named by -Dfile=..., and
 * prints what its screen shows.
 * Run: mvn -q test -Dtest=StartApp [-Dfile=/path/to/song.mp3]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String name = System.getProperty("file");
        if (name != null && !name.isEmpty()) {
            File file = new File(name).getAbsoluteFile();
            // The host's part: the platform player would know the duration; here the app's own
            // decoder works it out from the file's frames and Robolectric's player is told.
            SoundFile sound = SoundFile.create(file.getPath(), fraction -> true);
            // Frames times samples per frame, times 1000, over the sample rate; the long cast
            // stops the product from overflowing an int past about 1864 frames. For example, 100 *
            // 1152 * 1000 / 44100 = 2612 ms after integer division. An unreadable file gives null
            // and 0.
            int ms = sound == null ? 0 : (int) ((long) sound.getNumFrames()
                    * sound.getSamplesPerFrame() * 1000 / sound.getSampleRate());
            TestFiles.registerDuration(file, ms);
            intent.putExtra("PATH", file.getParent() + "/");
            intent.putExtra("NAME", file.getName());
            intent.putExtra("ARTIST", "Unknown artist");
            intent.putExtra("ALBUM", "Unknown album");
        }
        ActivityController<MP3Cutter> controller = Robolectric.buildActivity(MP3Cutter.class, intent).setup();
        MP3Cutter activity = controller.get();
        // Idling runs only what is already queued, so the sleeps give background threads time to
        // post their results: 50 rounds of 20 ms is about one second.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        android.widget.SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The marks are kept by the seek bar's progress drawable, so this cast needs MP3Cutter to
        // install a SeekBarBackground there.
        SeekBarBackground marks = (SeekBarBackground) seekBar.getProgressDrawable();
        System.out.println("Screen: " + activity.getClass().getSimpleName()
                + " (" + activity.getTitle() + ")");
        System.out.println("  file:  " + text(activity, R.id.text_selectedfile));
        System.out.println("  clock: " + text(activity, R.id.text_position)
                + " of " + Encoder.convertToClock(seekBar.getMax()));
        System.out.println("  marks: start " + mark(marks.getStartRecord())
                + ", end " + mark(marks.getEndRecord()));
        StringBuilder buttons = new StringBuilder();
        listButtons(activity, activity.getWindow().getDecorView(), buttons);
        System.out.println("  visible buttons:" + buttons);
        controller.pause().stop().destroy();
    }

    private static String text(MP3Cutter activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A negative value means the mark is unset; otherwise the clock text is followed by Encoder's
     * milliseconds part.
     */
    private static String mark(int ms) {
        return ms < 0 ? "not set" : Encoder.convertToClock(ms) + Encoder.getMilisecondOnly(ms);
    }

    /**
     * Depth-first walk from the decor view. isShown is false if any ancestor is hidden, so a
     * hidden branch is skipped whole. Image buttons print their id's entry name, so each one needs
     * an id.
     */
    private static void listButtons(MP3Cutter activity, View view, StringBuilder out) {
        if (!view.isShown())
            return;
        if (view instanceof Button)
            out.append(" [").append(((Button) view).getText()).append("]");
        else if (view instanceof ImageButton)
            out.append(" [").append(activity.getResources().getResourceEntryName(view.getId())).append("]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                listButtons(activity, ((ViewGroup) view).getChildAt(i), out);
    }
}
