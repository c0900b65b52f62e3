/*
 * Drives both merge screens end to end against MP3 files written under external storage. Files are
 * added through the browser, simulated by delivering a pick as the activity result. A non-MP3 pick
 * is refused with a toast, removals or a clear reshape the list, and the merge button is enabled
 * only while at least two files are listed. Saving goes through the name dialog and then a polling
 * wait for the success dialog, because the result arrives asynchronously. The output must equal
 * the merged files' frames followed by one ID3v1 tag, and the newer screen is also checked for
 * file handles left open.
 */
package com.tellavel.tools.mp3cutter;

import static com.tellavel.tools.mp3cutter.TestFiles.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MergeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File root = Environment.getExternalStorageDirectory();
    private File one, two, three;

    @Before
    public void writeFiles() throws Exception {
        // Frame counts of 3, 2 and 5 make each file's share of the merged output show in its
        // length.
        one = TestFiles.mp3(new File(root, "Music/one.mp3"), 3, true, true);
        two = TestFiles.mp3(new File(root, "Music/two.mp3"), 2, false, true);
        three = TestFiles.mp3(new File(root, "Music/three.mp3"), 5, false, false);
    }

    @Test
    public void mergeActivityAddsRemovesAndMergesInListOrder() throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MP3Cutter main = Robolectric.buildActivity(MP3Cutter.class, launch).setup().get();
        main.findViewById(R.id.layout_btn_merge).performClick();
        MergeActivity merge = Robolectric.buildActivity(MergeActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = merge.findViewById(R.id.recycler_view);
        View button = merge.findViewById(R.id.button_merge);

        // notes.wav need not exist: its pick is expected to be refused with the MP3-only toast, so
        // only one, two and three join the list.
        File[] picks = {one, two, new File(root, "Music/notes.wav"), three};
        for (int i = 0; i < picks.length; i++) {
            File f = picks[i];
            // Before picks 0 and 1 fewer than two files are listed; before pick 2, one and two are
            // in, so the button is on.
            assertEquals(i >= 2, button.isEnabled());
            // The last row's button starts the next pick; the adapter count includes that row,
            // hence 4 after three accepted files.
            row(list, list.getAdapter().getItemCount() - 1).findViewById(R.id.button).performClick();
            // The progress bar shows while the browser is open, and the overlay is gone once the
            // result has been handled.
            assertEquals(View.VISIBLE, merge.findViewById(R.id.progressBar).getVisibility());
            pick(merge, f);
            assertEquals(View.GONE, merge.findViewById(R.id.overlay).getVisibility());
        }
        assertEquals("Failed! Only MP3 files are supported.", ShadowToast.getTextOfLatestToast());
        assertEquals(4, list.getAdapter().getItemCount());
        // Row 1's button removes two, so three moves up to position 1 and the merge covers one and
        // then three.
        row(list, 1).findViewById(R.id.button).performClick();
        assertEquals("three.mp3", ((TextView) row(list, 1).findViewById(R.id.text)).getText().toString());
        assertTrue(button.isEnabled());

        button.performClick();
        File out = saveAndWait("cut_one", new File(root, "media/audio/mix.mp3"));
        // The expected bytes are one's 3 frames, three's 5 frames and then a single 128-byte tag;
        // any other bytes fail the comparison.
        assertArrayEquals(expected(), Files.readAllBytes(out.toPath()));
        Set<Path> open = openFiles();
        // The /proc links hold resolved paths, so each file is compared through toRealPath in case
        // the storage path passes through a symbolic link.
        for (File f : new File[] {one, three, out})
            assertFalse(f + " left open", open.contains(f.toPath().toRealPath()));

        row(list, 0).findViewById(R.id.button).performClick();
        assertFalse(button.isEnabled());
    }

    @Test
    public void olderMergeScreenAddsClearsAndMerges() throws Exception {
        Merge merge = Robolectric.buildActivity(Merge.class, new Intent(context, Merge.class)).setup().get();
        ListView list = merge.findViewById(R.id.list_items);
        View button = merge.findViewById(R.id.btn_merge);
        // This first pair only tests clear; the merge below uses a list rebuilt from empty.
        for (File f : new File[] {two, one}) {
            merge.findViewById(R.id.btn_add).performClick();
            pick(merge, f);
        }
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(button.isEnabled());
        merge.findViewById(R.id.btn_clear).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(button.isEnabled());

        for (File f : new File[] {one, new File(root, "Music/notes.wav"), three}) {
            // The button is off before each of these three adds: the list holds 0 files, then 1,
            // then still 1, because the wav pick is refused.
            assertFalse(button.isEnabled());
            merge.findViewById(R.id.btn_add).performClick();
            pick(merge, f);
        }
        assertEquals("Failed! Only MP3 files are supported.", ShadowToast.getTextOfLatestToast());
        assertEquals("one.mp3", list.getAdapter().getItem(0));
        assertEquals("three.mp3", list.getAdapter().getItem(1));
        assertTrue(button.isEnabled());
        button.performClick();
        File out = saveAndWait("cut_one", new File(root, "media/audio/mix.mp3"));
        assertArrayEquals(expected(), Files.readAllBytes(out.toPath()));
    }

    /** one's and three's frames, then the one ID3v1 tag the merge writes. */
    private static byte[] expected() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(TestFiles.frames(0, 3), 0, 3 * TestFiles.FRAME_BYTES);
        b.write(TestFiles.frames(0, 5), 0, 5 * TestFiles.FRAME_BYTES);
        // ID3v1 layout: TAG at 0, title at 3, artist at 33, album at 63, year at 93, comment at 97
        // and the genre byte at 127; unused bytes stay zero.
        byte[] tag = new byte[128];
        put(tag, 0, "TAG");
        put(tag, 3, "mix");
        put(tag, 33, "Me");
        put(tag, 63, "Me");
        put(tag, 93, "2012");
        put(tag, 97, "Created by Android MP3 Cutter");
        tag[127] = 0x25;
        b.write(tag, 0, 128);
        return b.toByteArray();
    }

    /** The files this process holds open, as /proc/self/fd names them. */
    private static Set<Path> openFiles() throws IOException {
        Set<Path> open = new HashSet<>();
        // Linux-specific: each entry is a symbolic link to whatever that descriptor has open.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds)
                try {
                    // A descriptor closed between listing and reading makes this throw, and it is
                    // simply not counted.
                    open.add(Files.readSymbolicLink(fd));
                } catch (IOException closedMeanwhile) {
                }
        }
        return open;
    }

    private static void put(byte[] tag, int at, String s) {
        // Copies s.length() bytes, which equals the encoded length only for single-byte
        // characters, such as the ASCII strings used here.
        System.arraycopy(s.getBytes(), 0, tag, at, s.length());
    }

    /** The browser, started for a result, hands the file back as it does after a pick. */
    private static void pick(Activity screen, File f) {
        // Fails unless the screen started the browser for a result with FOR_RESULT set.
        Intent browse = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(BrowsingActivity.class.getName(), browse.getComponent().getClassName());
        assertTrue(browse.getBooleanExtra("FOR_RESULT", false));
        // PATH is the folder with a trailing slash and NAME is the bare file name, for example
        // .../Music/ and one.mp3.
        shadowOf(screen).receiveResult(browse, Activity.RESULT_OK, new Intent()
                .putExtra("PATH", f.getParent() + "/").putExtra("NAME", f.getName()));
        idle();
    }

    /** Names the output and the artist in the save dialog, saves, and waits for the success message. */
    private static File saveAndWait(String defaultName, File out) throws InterruptedException {
        Dialog save = ShadowDialog.getLatestDialog();
        EditText name = save.findViewById(R.id.edit_input_dlg);
        assertEquals(defaultName, name.getText().toString());
        name.setText("mix");
        ((EditText) save.findViewById(R.id.edit_artist_input_dlg)).setText("Me");
        save.findViewById(R.id.btn_save_input_dlg).performClick();
        String success = "Success! Merged file is stored at: " + out.getParent() + "/";
        // Polls up to 500 times with 20 ms sleeps, about ten seconds in all, and idles the main
        // looper each round so the dialog posted at the end of the merge can appear.
        for (int i = 0; i < 500 && !success.equals(message()); i++) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(success, message());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(out.getAbsolutePath()));
        return out;
    }

    private static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null until some alert dialog has been shown; an earlier dialog may still be the
        // latest, hence the exact-text comparison.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private static View row(RecyclerView list, int position) {
        idle();
        // A RecyclerView has no view holders until it is measured and laid out, so a fixed
        // 1080x1920 layout is forced before a row is looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
