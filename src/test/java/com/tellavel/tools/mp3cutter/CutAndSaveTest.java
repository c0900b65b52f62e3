/*
 * Runs whole cut jobs through MP3Cutter's screens under Robolectric on MP3 and M4A files the test
 * writes, then checks the bytes written. open starts the cutter as the picker would and waits
 * until the file is read, marks sets both marks through the timing dialog, and cut fills the save
 * dialog and hands over to waitForResult. That method steps the main looper until a new result
 * dialog shows, adding the progress bar's value to progressSeen after each step. Outputs go under
 * media/audio in external storage and are compared, past their ID3v2 tag, with TestFiles frame
 * ranges, while ShadowStatFs decides the free space the cutter sees.
 */
package com.tellavel.tools.mp3cutter;

import static com.tellavel.tools.mp3cutter.TestFiles.idle;
import static com.tellavel.tools.mp3cutter.TestFiles.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.tellavel.tools.mp3cutter.dlg.SaveDialog;
import com.tellavel.tools.mp3cutter.view.WaveformView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Cut and save, each job driven from MP3Cutter's start on files the test writes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaStoreProvider.Scanner.class)
public class CutAndSaveTest {
    @Before
    public void mediaStore() {
        // A fresh fake media store for every test, used together with the Scanner shadow named in
        // @Config.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /**
     * Sorted and free of duplicates, so only the distinct progress values are compared; cleared at
     * the start of each waitForResult.
     */
    private static final Set<Integer> progressSeen = new TreeSet<>();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Folder for plain outputs; ringtones, notifications and alarms go to subfolders of it.
     */
    private final File out = new File(Environment.getExternalStorageDirectory(), "media/audio");

    @Test
    public void cutMp3KeepsTheMarkedFramesAfterANewTagAndReopensTheResult() throws Exception {
        roomyStorage();
        File song = TestFiles.mp3(source("song.mp3"), 500, true, true);
        // open passes artist "Artist" and album "Album", which end up in the output's tag.
        MP3Cutter a = open(song);
        // Marks by the buttons: forward 5 s, start; forward 5 s, end.
        a.findViewById(R.id.btn_forward).performClick();
        a.findViewById(R.id.btn_record_start).performClick();
        a.findViewById(R.id.btn_forward).performClick();
        a.findViewById(R.id.btn_record_end).performClick();
        // Saved as music, not set as a default.
        AlertDialog done = cut(a, "my cut", SaveDialog.MUSIC, false);

        assertEquals(a.getString(R.string.cut_successful) + " \n" + out + "/\n\n" + a.getString(R.string.promo_text)
                + "\n\n" + a.getString(R.string.open_result), shadowOf(done).getMessage().toString());
        // One report after 100 of the 192 frames: 2612 of 5015 ms; then the end.
        assertEquals(new TreeSet<>(Arrays.asList(0, 52, 100)), progressSeen);
        // The save name gives both the file name, with ".mp3", and the tag's title.
        byte[] b = Files.readAllBytes(new File(out, "my cut.mp3").toPath());
        assertEquals("my cut|Artist|Album", tag(b));
        // 5000 ms lies in frame 191, 10000 ms in frame 382.
        assertArrayEquals(TestFiles.frames(191, 383), Arrays.copyOfRange(b, tagSize(b), b.length));

        // The positive button reopens the cutter on the result, with PATH and NAME split as open
        // sets them, and closes this one.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MP3Cutter.class.getName(), next.getComponent().getClassName());
        assertEquals(out + "/", next.getStringExtra("PATH"));
        assertEquals("my cut.mp3", next.getStringExtra("NAME"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void ringtoneNotificationAndAlarmGoToTheirFoldersAndBecomeTheDefault() throws Exception {
        roomyStorage();
        File song = TestFiles.mp3(source("tone.mp3"), 300, false, false);
        // Index i picks the folder, the save-as entry SaveDialog.RINGTONE + i and the default type
        // together, so these arrays follow the order of the save-as entries.
        String[] folders = {"ringtones", "notifications", "alarms"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            MP3Cutter a = open(song);
            // At 26.12245 ms per frame, 1000 ms lies in frame 38 (≈38.3) and 2500 ms in frame 95
            // (≈95.7), giving frames 38 up to 96 exclusive.
            marks(a, "0:01.000", "0:02.500");
            cut(a, "t" + i, SaveDialog.RINGTONE + i, true);
            File f = new File(out, folders[i] + "/t" + i + ".mp3");
            byte[] b = Files.readAllBytes(f.toPath());
            assertArrayEquals(TestFiles.frames(38, 96), Arrays.copyOfRange(b, tagSize(b), b.length));
            // With the default box checked, each type's default tone becomes the media-store URI
            // of the new file.
            assertEquals(MediaStoreProvider.uriOf(context, f.getPath()), RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
        }
    }

    @Test
    public void cutM4aWritesTheMarkedSamplesAsAnMp4() throws Exception {
        roomyStorage();
        // 173 samples of 1024 at 44.1 kHz, about 4017 ms.
        File m4a = m4a(source("voice.m4a"), 173);
        MP3Cutter a = open(m4a);
        marks(a, "0:01.000", "0:02.000");
        AlertDialog done = cut(a, "voice cut", SaveDialog.MUSIC, false);
        // Only the start of the message is checked.
        assertTrue(shadowOf(done).getMessage().toString().startsWith(a.getString(R.string.cut_successful)));

        // SaveDialog names every output ".mp3"; the content is MP4.
        Movie movie = MovieCreator.build(new FileDataSourceImpl(new File(out, "voice cut.mp3")));
        Track track = movie.getTracks().get(0);
        // Samples 43 through 86 inclusive make 44, and the duration counts 1024 per sample in the
        // track's time scale.
        List<Sample> samples = track.getSamples();
        // 1000 ms lies in sample 43 (1024 samples at 44.1 kHz each), 2000 ms in sample 86.
        assertEquals(44, samples.size());
        assertEquals(44 * 1024, track.getDuration());
        // Sample i of the cut carries the payload of source sample 43 + i, so samples are copied
        // unchanged and in order.
        for (int i = 0; i < samples.size(); i++)
            assertArrayEquals(aacPayload(43 + i), bytes(samples.get(i)));
    }

    @Test
    public void savingIntoTheToneListStoresTheToneShownByTheTonesScreen() throws Exception {
        roomyStorage();
        File song = TestFiles.mp3(source("bell.mp3"), 200, true, false);
        MP3Cutter a = open(song);
        marks(a, "0:00.500", "0:01.500");
        // Save-as entry 4 writes straight into out, not into a tone subfolder.
        cut(a, "bell tone", 4, false);
        assertTrue(new File(out, "bell tone.mp3").isFile());

        // The host's default tones, which the tones screen lists first.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM})
            RingtoneManager.setActualDefaultRingtoneUri(context, type, Uri.fromFile(song));
        // The tones button sends an intent for SetToneActivity, which the test then builds by hand
        // from that intent.
        a.findViewById(R.id.layout_btn_rtone).performClick();
        Intent tones = shadowOf(a).getNextStartedActivity();
        assertEquals(SetToneActivity.class.getName(), tones.getComponent().getClassName());
        SetToneActivity s = Robolectric.buildActivity(SetToneActivity.class, tones).setup().get();
        RecyclerView list = s.findViewById(R.id.recycler_view);
        // waitFor steps the looper until a row titled "bell tone" is laid out.
        waitFor(() -> rowWith(list, "bell tone") != null);
        View row = rowWith(list, "bell tone");
        // The subtitle shows the file name with its extension.
        assertEquals("bell tone.mp3", ((TextView) row.findViewById(R.id.textSubtitle)).getText().toString());
    }

    @Test
    public void failedCutsShowTheirMessages() throws Exception {
        File song = TestFiles.mp3(source("bad.mp3"), 100, true, false);
        // A folder in the way of the output file: it cannot be written.
        assertTrue(new File(out, "blocked.mp3").mkdirs());
        // A folder named "blocked.mp3" stops the write; with room left the message is the plain
        // failure.
        roomyStorage();
        MP3Cutter a = open(song);
        marks(a, "0:00.500", "0:01.500");
        assertEquals(a.getString(R.string.cut_failed), message(cut(a, "blocked", SaveDialog.MUSIC, false)));

        // The same failure on a full storage.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
        // Same blocked name, now with no free blocks: the message becomes the free-space one.
        a = open(song);
        marks(a, "0:00.500", "0:01.500");
        assertEquals(a.getString(R.string.freespace_nok), message(cut(a, "blocked", SaveDialog.MUSIC, false)));

        // The host says 10 s but the file holds 2.6 s of frames: a range past them has none.
        TestFiles.registerDuration(song, 10000);
        a = open(song);
        // Both marks lie past the last frame, 100 frames being about 2612 ms.
        marks(a, "0:05.000", "0:06.000");
        AlertDialog failed = cut(a, "empty", SaveDialog.MUSIC, false);
        assertEquals(a.getString(R.string.cut_failed_2), message(failed));
        // Dismissing the failure hides the progress frame and shows the media controls again.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.frame_layout_progress).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lin_layout_media_ctrl).getVisibility());
    }

    @Test
    public void anExistingOutputNameIsOverwrittenOnlyAfterTheWarning() throws Exception {
        roomyStorage();
        File song = TestFiles.mp3(source("again.mp3"), 100, false, false);
        // The name the save dialog proposes for "again.mp3", which the test never edits; three
        // bytes, so an overwrite shows in the length.
        File old = new File(out, "cut_again.mp3");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[]{1, 2, 3});
        MP3Cutter a = open(song);
        marks(a, "0:00.500", "0:01.500");
        a.findViewById(R.id.btn_record_cut).performClick();
        SaveDialog save = (SaveDialog) ShadowDialog.getLatestDialog();
        save.findViewById(R.id.btn_save_input_dlg).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.warning_file), message(warning));
        // The save dialog is hidden while the warning shows.
        assertFalse(save.isShowing());

        // Cancel brings the save dialog back with the name kept; nothing was written.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(save.isShowing());
        assertEquals("cut_again", ((EditText) save.findViewById(R.id.edit_input_dlg)).getText().toString());
        // Still three bytes: the cancelled save wrote nothing.
        assertEquals(3, old.length());

        save.findViewById(R.id.btn_save_input_dlg).performClick();
        warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.warning_file), message(warning));
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The earlier warning is passed as before, so only a later dialog ends the wait.
        waitForResult(a, warning);
        byte[] b = Files.readAllBytes(old.toPath());
        // 500 ms lies in frame 19 (≈19.1) and 1500 ms in frame 57 (≈57.4), so frames 19 up to 58
        // exclusive.
        assertArrayEquals(TestFiles.frames(19, 58), Arrays.copyOfRange(b, tagSize(b), b.length));
    }

    @Test
    public void cutStartsFromAScanBlockOnlyWhenItPrecedesTheStartAndKeepsATruncatedLastFrame() throws Exception {
        roomyStorage();
        File song = TestFiles.mp3(source("long.mp3"), 2100, true, false);
        // Cutting 100 bytes off the end leaves the last frame short.
        try (RandomAccessFile f = new RandomAccessFile(song, "rw")) {
            f.setLength(f.length() - 100);
        }
        // Block 1 (frame 1000, 26122.45 ms) holds 30 s; 26.122 s is still in frame 999, before
        // block 1 although 26122 / 26122 picks it; the end of the file ends in a short frame.
        String[][] cuts = {{"0:30.000", "0:31.000"}, {"0:26.122", "0:27.000"}, {"0:54.000", "0:54.857"}};
        // 30000 / 26.12245 ≈ 1148.4 and 31000 ≈ 1186.7 give 1148 to 1187; 27000 ≈ 1033.6 gives the
        // end 1034; 54857 ms falls in frame 2099, the last of 2100, so the third cut runs to the
        // end of the file.
        int[][] frames = {{1148, 1187}, {999, 1034}, {2067, 2100}};
        for (int i = 0; i < 3; i++) {
            MP3Cutter a = open(song);
            marks(a, cuts[i][0], cuts[i][1]);
            cut(a, "part" + i, SaveDialog.MUSIC, false);
            byte[] b = Files.readAllBytes(new File(out, "part" + i + ".mp3").toPath());
            byte[] want = TestFiles.frames(frames[i][0], frames[i][1]);
            // The last frame lost 100 bytes and is kept as it is.
            if (i == 2)
                want = Arrays.copyOf(want, want.length - 100);
            // The start time is the assertion message, naming the cut that failed.
            assertArrayEquals(cuts[i][0], want, Arrays.copyOfRange(b, tagSize(b), b.length));
        }
    }

    /** An encoder's Info header frame is neither counted nor copied as audio. */
    @Test
    public void anInfoHeaderFrameIsNotCutAsAudio() throws Exception {
        roomyStorage();
        File song = source("lame.mp3");
        // The header frame is built from frame 0, keeping only its first four bytes.
        byte[] info = TestFiles.frame(0);
        Arrays.fill(info, 4, info.length, (byte) 0);
        System.arraycopy("Info".getBytes(), 0, info, 4 + 32, 4);
        song.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(song)) {
            f.write(TestFiles.id3v2(64));
            f.write(info);
            f.write(TestFiles.frames(0, 1200));
        }
        // The registered duration covers the 1200 audio frames only, leaving the header frame out.
        TestFiles.registerDuration(song, (int) Math.round(1200 * TestFiles.FRAME_MS));
        // The same marks give the same frames as from a file without the header frame: from
        // the top, and from scan block 1 (frame 1000).
        String[][] cuts = {{"0:00.000", "0:02.000"}, {"0:30.000", "0:31.000"}};
        // 2000 ms ≈ frame 76.6 gives the end 77; 30 to 31 s give the same 1148 to 1187 as in the
        // truncated-file test.
        int[][] frames = {{0, 77}, {1148, 1187}};
        for (int i = 0; i < 2; i++) {
            MP3Cutter a = open(song);
            // One waveform pixel per frame, so 1200 shows the header frame was not counted.
            assertEquals(1200, ((WaveformView) a.findViewById(R.id.waveform)).maxPos());
            marks(a, cuts[i][0], cuts[i][1]);
            cut(a, "lame" + i, SaveDialog.MUSIC, false);
            byte[] b = Files.readAllBytes(new File(out, "lame" + i + ".mp3").toPath());
            assertArrayEquals(cuts[i][0], TestFiles.frames(frames[i][0], frames[i][1]),
                    Arrays.copyOfRange(b, tagSize(b), b.length));
        }
    }

    @Test
    public void shareSendsTheOpenFileThroughTheFileProvider() throws Exception {
        File song = TestFiles.mp3(source("share.mp3"), 50, false, false);
        MP3Cutter a = open(song);
        a.findViewById(R.id.img_share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // A content URI under the app's FileProvider authority, not a file URI, ending in the
        // file's name.
        assertEquals("com.tellavel.tools.mp3cutter.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/share.mp3"));
    }

    // ---- helpers ----

    private static File source(String name) {
        // Sources sit in Download, apart from the output folder.
        return new File(Environment.getExternalStorageDirectory(), "Download/" + name);
    }

    /** The host's storage has room, so a failed cut is not put down to free space. */
    private static void roomyStorage() {
        // 100000 blocks, 50000 free and 50000 available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
    }

    /** Starts MP3Cutter as BrowsingActivity does and waits until the file is read. */
    private MP3Cutter open(File file) throws Exception {
        Intent intent = new Intent(context, MP3Cutter.class);
        // PATH ends in "/", so PATH + NAME is the full path, the same split the cutter's own
        // reopen intent uses.
        intent.putExtra("PATH", file.getParent() + "/");
        intent.putExtra("NAME", file.getName());
        intent.putExtra("ARTIST", "Artist");
        intent.putExtra("ALBUM", "Album");
        MP3Cutter a = Robolectric.buildActivity(MP3Cutter.class, intent).setup().get();
        // The waveform info text being hidden is taken as the sign that reading has ended.
        waitFor(() -> a.findViewById(R.id.text_waveform_info).getVisibility() == View.GONE);
        return a;
    }

    /** Sets both marks through the timing dialog, opened by tapping the grid's times. */
    private static void marks(MP3Cutter a, String start, String end) {
        // i = 0 sets the start mark and 1 the end mark.
        for (int i = 0; i < 2; i++) {
            GridView grid = a.findViewById(R.id.grid_cut_info);
            // Builds row i through the adapter rather than from laid-out children, and taps its
            // time to open the timing dialog.
            grid.getAdapter().getView(i, null, grid).findViewById(R.id.text_mark_pos).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(R.id.edit_timing)).setText(i == 0 ? start : end);
            // The time is given as m:ss.mmm text.
            d.findViewById(R.id.btn_ok_timing).performClick();
        }
    }

    /** Presses cut, fills and confirms the save dialog and returns the result dialog. */
    private static AlertDialog cut(MP3Cutter a, String name, int saveAs, boolean asDefault) throws Exception {
        // Recorded first, so a dialog left from an earlier cut in the same test is not taken as
        // this cut's result.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        a.findViewById(R.id.btn_record_cut).performClick();
        SaveDialog save = (SaveDialog) ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.edit_input_dlg)).setText(name);
        ((Spinner) save.findViewById(R.id.spin_save_as)).setSelection(saveAs);
        ((CheckBox) save.findViewById(R.id.cb_default)).setChecked(asDefault);
        // Pressing save starts the job; the result dialog only shows later.
        save.findViewById(R.id.btn_save_input_dlg).performClick();
        return waitForResult(a, before);
    }

    /** Runs the main looper a task at a time until a new dialog shows, noting the progress bar. */
    private static AlertDialog waitForResult(MP3Cutter a, AlertDialog before) throws Exception {
        ProgressBar bar = a.findViewById(R.id.progress_bar);
        progressSeen.clear();
        // Stops once the latest dialog is new and showing, or after 1000 rounds.
        for (int i = 0; i < 1000 && (ShadowAlertDialog.getLatestAlertDialog() == before
                || !ShadowAlertDialog.getLatestAlertDialog().isShowing()); i++) {
            // When the looper has nothing to run it sleeps 10 ms of real time; otherwise it runs
            // one task, so the bar is read between tasks and each value it takes is recorded.
            if (shadowOf(Looper.getMainLooper()).isIdle())
                Thread.sleep(10);
            else
                shadowOf(Looper.getMainLooper()).runOneTask();
            progressSeen.add(bar.getProgress());
        }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    private static View rowWith(RecyclerView list, String title) {
        // Only rows laid out as children are searched; null when no such row has the title.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.textTitle)).getText().toString()))
                return row;
        }
        return null;
    }

    /** The ID3v2 tag's full size, header included. */
    private static int tagSize(byte[] b) {
        // Fails unless the file starts with an ID3 tag.
        assertEquals("ID3", new String(b, 0, 3));
        // Four size bytes of seven bits each, ID3v2's syncsafe form, plus the 10-byte header:
        // bytes 0, 0, 2, 1 give 2 × 128 + 1 = 257, so 267.
        return ((b[6] & 127) << 21 | (b[7] & 127) << 14 | (b[8] & 127) << 7 | (b[9] & 127)) + 10;
    }

    /** "title|artist|album" read from the TIT2, TPE1 and TALB text frames of an ID3v2.3 tag. */
    private static String tag(byte[] b) {
        String[] ids = {"TIT2", "TPE1", "TALB"};
        String[] text = new String[3];
        int end = tagSize(b);
        // Walks the 10-byte frame headers until the tag's end or a zero byte, where padding
        // begins.
        for (int p = 10; p + 10 <= end && b[p] != 0; ) {
            // ID3v2.3 frame sizes are plain big-endian, unlike the tag size.
            int size = (b[p + 4] & 255) << 24 | (b[p + 5] & 255) << 16 | (b[p + 6] & 255) << 8 | (b[p + 7] & 255);
            // k is -1 for any other frame id, and that frame is skipped.
            int k = Arrays.asList(ids).indexOf(new String(b, p, 4));
            if (k >= 0)
                text[k] = new String(b, p + 11, size - 1); // after the encoding byte
            // The next frame header follows this header and its body.
            p += 10 + size;
        }
        // A frame that is not found leaves "null" in its place.
        return String.join("|", text);
    }

    /** An M4A of AAC-LC samples (44.1 kHz, 1024 each) whose payload bytes hold the sample number. */
    private static File m4a(File file, int samples) throws Exception {
        ByteArrayOutputStream adts = new ByteArrayOutputStream();
        for (int i = 0; i < samples; i++) {
            // Each payload gets a seven-byte header whose length field counts the header too: 7 +
            // 20 = 27.
            byte[] p = aacPayload(i);
            int len = 7 + p.length;
            adts.write(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x80 | (len >> 11) & 3),
                    (byte) (len >> 3), (byte) ((len & 7) << 5 | 0x1F), (byte) 0xFC});
            adts.write(p);
        }
        Movie movie = new Movie();
        // AACTrackImpl splits the stream into samples by those headers, and the builder writes
        // them as an MP4.
        movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts.toByteArray())));
        file.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            new DefaultMp4Builder().build(movie).writeContainer(fos.getChannel());
        }
        // 173 × 1024 × 1000 / 44100 = 4017 ms, with the fraction dropped.
        TestFiles.registerDuration(file, (int) (samples * 1024 * 1000L / 44100));
        return file;
    }

    private static byte[] aacPayload(int i) {
        byte[] p = new byte[20];
        // Every byte is 1 + i % 200 and never 0: sample 43 is all 44s, and sample 200 repeats
        // sample 0's 1s.
        Arrays.fill(p, (byte) (1 + i % 200));
        return p;
    }

    private static byte[] bytes(Sample s) {
        ByteBuffer b = s.asByteBuffer();
        // Copies whatever remains in the sample's buffer.
        byte[] r = new byte[b.remaining()];
        b.get(r);
        return r;
    }
}
