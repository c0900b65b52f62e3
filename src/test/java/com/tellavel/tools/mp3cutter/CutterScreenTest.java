package com.tellavel.tools.mp3cutter;

import static com.tellavel.tools.mp3cutter.TestFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tellavel.tools.mp3cutter.adapter.GridCellAdapter;
import com.tellavel.tools.mp3cutter.dlg.TimingDialog;
import com.tellavel.tools.mp3cutter.others.Encoder;
import com.tellavel.tools.mp3cutter.others.MPEGHeader;
import com.tellavel.tools.mp3cutter.others.ScanMP3;
import com.tellavel.tools.mp3cutter.others.SeekBarBackground;
import com.tellavel.tools.mp3cutter.view.MarkerView;
import com.tellavel.tools.mp3cutter.view.WaveformView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

/** The cutter screen: open, playback, marks, waveform, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CutterScreenTest {
    private static final int LONG_FRAMES = 2100;   // 54857 ms
    private static final int SHORT_FRAMES = 400;   // 10449 ms

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<MP3Cutter> controller;
    private MP3Cutter activity;

    @After
    public void close() {
        if (controller != null)
            controller.pause().stop().destroy();
        controller = null;
    }

    private File longFile() throws Exception {
        return TestFiles.mp3(new File(tmp.getRoot(), "music/long song.mp3"), LONG_FRAMES, true, true);
    }

    private File shortFile() throws Exception {
        return TestFiles.mp3(new File(tmp.getRoot(), "music/short.mp3"), SHORT_FRAMES, false, false);
    }

    /** Starts MP3Cutter as the browser does. */
    private MP3Cutter open(File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MP3Cutter.class);
        intent.putExtra("FROM_BROWSER", true);
        intent.putExtra("PATH", file.getParent() + "/");
        intent.putExtra("NAME", file.getName());
        intent.putExtra("ALBUM", "MP3 Cutter");
        intent.putExtra("ARTIST", "MP3 Cutter");
        controller = Robolectric.buildActivity(MP3Cutter.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    private void waitForWaveform() throws InterruptedException {
        waitFor(() -> activity.findViewById(R.id.marker_play).getVisibility() == View.VISIBLE);
    }

    /** Lets the host's player run for ms and waits until the screen's clock shows it. */
    private void playFor(int ms, String clock) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        waitFor(() -> clock.equals(text(R.id.text_position)));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private GridCellAdapter grid() {
        return (GridCellAdapter) ((GridView) activity.findViewById(R.id.grid_cut_info)).getAdapter();
    }

    /** The grid cell's time as shown, e.g. "00:05.000". */
    private String cell(int row) {
        View c = grid().getView(row, null, null);
        return ((TextView) c.findViewById(R.id.text_mark_pos)).getText() + ""
                + ((TextView) c.findViewById(R.id.text_mark_pos_ms)).getText();
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.seekbar);
    }

    private SeekBarBackground marks() {
        return (SeekBarBackground) seekBar().getProgressDrawable();
    }

    private Object field(String name) throws Exception {
        Field f = MP3Cutter.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(activity);
    }

    private MediaPlayer player() throws Exception {
        return (MediaPlayer) field("mediaPlayer");
    }

    private static void touch(View view, int action, float x) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, 10, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void drag(View view, float from, float to) {
        touch(view, MotionEvent.ACTION_DOWN, from);
        touch(view, MotionEvent.ACTION_MOVE, to);
        touch(view, MotionEvent.ACTION_UP, to);
    }

    /** Job 1: the file's name, the clock, the seek bar sized to the duration, the start button. */
    @Test
    public void openShowsTheFileAndStartsTheScan() throws Exception {
        File file = longFile();
        open(file);

        assertEquals("long song.mp3", text(R.id.text_selectedfile));
        assertEquals("00:00", text(R.id.text_position));
        assertEquals(Math.round(LONG_FRAMES * TestFiles.FRAME_MS), seekBar().getMax());
        assertEquals(View.VISIBLE, visibility(R.id.btn_record_start));
        assertEquals(View.VISIBLE, visibility(R.id.lin_layout_media_ctrl));
        assertEquals(View.GONE, visibility(R.id.btn_record_end));
        assertEquals("00:00.000", cell(0));
        assertEquals(MP3Cutter.TYPE_MP3, field("fileType"));
        assertTrue(field("scanner") instanceof ScanMP3);
        waitForWaveform();
    }

    /** Job 2: play/pause, the clock while playing, jumps of 5 s clamped, stop, seek bar drag. */
    @Test
    public void playbackControlsMoveThePlayerAndTheClock() throws Exception {
        open(shortFile());

        click(R.id.btn_play);
        assertTrue(player().isPlaying());
        assertTrue(activity.findViewById(R.id.btn_stop).isEnabled());
        playFor(3000, "00:03");
        click(R.id.btn_play);
        assertFalse(player().isPlaying());

        click(R.id.btn_forward);
        assertEquals("00:08", text(R.id.text_position));
        click(R.id.btn_forward);
        assertEquals("00:10", text(R.id.text_position));
        assertEquals(seekBar().getMax(), seekBar().getProgress());
        click(R.id.btn_backward);
        assertEquals("00:05", text(R.id.text_position));
        click(R.id.btn_backward);
        click(R.id.btn_backward);
        assertEquals("00:00", text(R.id.text_position));
        assertEquals(0, seekBar().getProgress());

        click(R.id.btn_play);
        playFor(2000, "00:02");
        click(R.id.btn_stop);
        assertFalse(player().isPlaying());
        assertEquals(0, seekBar().getProgress());
        assertEquals("00:00", text(R.id.text_position));
        assertFalse(activity.findViewById(R.id.btn_stop).isEnabled());

        // a drag to the middle of the bar seeks the player there
        SeekBar bar = seekBar();
        assertTrue(bar.getWidth() > 0);
        float middle = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        drag(bar, middle, middle);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:05", text(R.id.text_position));
        assertEquals(bar.getProgress(), player().getCurrentPosition());
    }

    /** Job 3: the start and end buttons, the grid's trim steps, reset. */
    @Test
    public void marksByButtonsAndTrimStepsThenReset() throws Exception {
        open(shortFile());

        click(R.id.btn_forward);
        click(R.id.btn_record_start);
        assertEquals(activity.getString(R.string.tap_timing), ShadowToast.getTextOfLatestToast());
        assertEquals("00:05.000", cell(0));
        assertEquals(View.GONE, visibility(R.id.btn_record_start));
        assertEquals(View.VISIBLE, visibility(R.id.btn_record_end));
        assertTrue(grid().getButton(0, true).performClick());
        assertEquals("00:04.000", cell(0));
        assertEquals(4000, marks().getStartRecord());

        click(R.id.btn_forward);
        click(R.id.btn_record_end);
        assertEquals("00:10.000", cell(1));
        assertEquals(View.VISIBLE, visibility(R.id.btn_record_reset));
        assertEquals(View.VISIBLE, visibility(R.id.btn_record_play));
        assertEquals(0, seekBar().getProgress());
        assertTrue(grid().getButton(1, false).performClick());
        assertEquals("00:10.449", cell(1));
        assertEquals(10449, marks().getEndRecord());
        assertTrue(grid().getButton(1, true).performClick());
        assertEquals("00:09.449", cell(1));

        click(R.id.btn_record_reset);
        assertEquals(-1, marks().getStartRecord());
        assertEquals(-1, marks().getEndRecord());
        assertEquals("--:--.---", cell(0));
        assertEquals("--:--.---", cell(1));
        assertEquals(View.VISIBLE, visibility(R.id.btn_record_start));
        assertEquals(View.GONE, visibility(R.id.btn_record_reset));
    }

    /** Taps the grid cell's time (its touch feedback lets the click through) and types into TimingDialog. */
    private TimingDialog typeTime(int row, String time) {
        touch(grid().getTextView(row), MotionEvent.ACTION_DOWN, 1);
        touch(grid().getTextView(row), MotionEvent.ACTION_UP, 1);
        shadowOf(Looper.getMainLooper()).idle();
        TimingDialog dialog = (TimingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.edit_timing)).setText(time);
        assertTrue(dialog.findViewById(R.id.btn_ok_timing).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Job 3: tapping a cell's time opens TimingDialog; its time becomes the mark; past the end is refused. */
    @Test
    public void timingDialogSetsTheMarks() throws Exception {
        open(shortFile());

        TimingDialog dialog = typeTime(0, "00:02.250");
        assertFalse(dialog.isShowing());
        assertEquals(2250, marks().getStartRecord());
        assertEquals("00:02.250", cell(0));
        assertEquals(View.VISIBLE, visibility(R.id.btn_record_end));

        dialog = typeTime(1, "00:30");
        assertTrue(dialog.isShowing());
        assertEquals("The time is past the end of the file", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, marks().getEndRecord());
        assertTrue(dialog.findViewById(R.id.btn_cancel_timing).performClick());
        assertFalse(dialog.isShowing());
        assertEquals(-1, marks().getEndRecord());

        dialog = typeTime(1, "6.5");
        assertFalse(dialog.isShowing());
        assertEquals(6500, marks().getEndRecord());
        assertEquals("00:06.500", cell(1));
        assertEquals(View.VISIBLE, visibility(R.id.btn_record_cut));
    }

    /** Job 3: "play range" plays from the start mark and stops at the end mark. */
    @Test
    public void playRangeStopsAtTheEndMark() throws Exception {
        open(shortFile());
        typeTime(0, "00:02");
        typeTime(1, "00:04");

        click(R.id.btn_record_play);
        assertTrue(player().isPlaying());
        assertEquals(View.GONE, visibility(R.id.btn_record_play));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, player().getCurrentPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        waitFor(() -> visibility(R.id.btn_record_play) == View.VISIBLE);
        assertFalse(player().isPlaying());
        assertEquals(0, seekBar().getProgress());
        assertEquals(View.VISIBLE, visibility(R.id.btn_play));
    }

    /**
     * Job 4: the waveform is decoded and drawn; dragging the markers moves the marks and the player.
     * On the default 470dp-high screen the rows around the waveform leave it no height.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void waveformMarkersMoveTheMarks() throws Exception {
        open(longFile());
        waitForWaveform();
        WaveformView waveform = activity.findViewById(R.id.waveform);
        assertEquals(View.VISIBLE, waveform.getVisibility());
        assertEquals(LONG_FRAMES, waveform.maxPos());
        assertEquals(5224, waveform.pixelsToMillisecs(200));

        click(R.id.btn_record_start);
        MarkerView start = activity.findViewById(R.id.marker_start);
        assertEquals(View.VISIBLE, start.getVisibility());
        drag(start, 100, 300);
        assertEquals(5224, marks().getStartRecord());
        assertEquals("00:05.224", cell(0));

        click(R.id.btn_forward);
        click(R.id.btn_forward);
        click(R.id.btn_record_end);
        assertEquals(10000, marks().getEndRecord());
        assertEquals(383, waveform.millisecsToPixels(10000));
        drag(activity.findViewById(R.id.marker_end), 300, 200);
        assertEquals(waveform.pixelsToMillisecs(283), marks().getEndRecord());
        assertEquals(Encoder.convertToClock(marks().getEndRecord()) + Encoder.getMilisecondOnly(marks().getEndRecord()),
                cell(1));

        // the drawn lines: one per frame, green between the marks (200 and 283 px), longer for louder frames
        Canvas canvas = new Canvas();
        waveform.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        assertEquals(Color.rgb(150, 150, 150), line(drawn, 100).paint.getColor());
        assertEquals(Color.rgb(60, 150, 60), line(drawn, 250).paint.getColor());
        assertEquals(Color.rgb(150, 150, 150), line(drawn, 290).paint.getColor());
        // frame i's global_gain is the largest of its payload byte 1 + i rotated left by 1, 2, 4 and 7
        // bits: 241 at frame 30, 225 at 29, both under the file's reference gain (242)
        assertTrue(length(line(drawn, 30)) > length(line(drawn, 29)));

        drag(activity.findViewById(R.id.marker_play), 50, 250);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5224, seekBar().getProgress());
        assertEquals(5224, player().getCurrentPosition());

        // the start marker dragged past the end (283 px) takes the end mark to one pixel after it
        drag(start, 0, 101);
        assertEquals(waveform.pixelsToMillisecs(301), marks().getStartRecord());
        assertEquals(waveform.pixelsToMillisecs(302), marks().getEndRecord());
        assertEquals(Encoder.convertToClock(marks().getEndRecord()) + Encoder.getMilisecondOnly(marks().getEndRecord()),
                cell(1));
    }

    /** A part 20 dB quieter (13 global_gain steps) draws well below half the loud part. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void waveformHeightFollowsTheAmplitude() throws Exception {
        File file = tmp.newFile("loud and quiet.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int gain : new int[] {125, 0, 112})
                for (int i = 0; i < 40; i++)
                    out.write(monoFrame(gain));
            // a few onset frames (under one in ten) far louder than the rest don't flatten it
            for (int i = 0; i < 4; i++)
                out.write(monoFrame(145));
        }
        TestFiles.registerDuration(file, (int) Math.round(124 * TestFiles.FRAME_MS));
        open(file);
        waitForWaveform();
        Canvas canvas = new Canvas();
        View waveform = activity.findViewById(R.id.waveform);
        waveform.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        assertTrue(length(line(drawn, 20)) > 0.8 * waveform.getMeasuredHeight());
        assertEquals(1, length(line(drawn, 60)), 0);
        assertTrue(length(line(drawn, 100)) < length(line(drawn, 20)) / 4);
    }

    /** A mono MPEG-1 Layer III frame whose two granules have coded bits at the given global_gain, or none at 0. */
    private static byte[] monoFrame(int globalGain) {
        byte[] f = new byte[TestFiles.FRAME_BYTES];
        f[0] = (byte) 0xFF;
        f[1] = (byte) 0xFB;
        f[2] = (byte) 0x90;
        f[3] = (byte) 0xC0;
        // granule parts start 18 bits into the side info and are 59 bits long:
        // part2_3_length (12 bits), big_values (9), global_gain (8)
        for (int bit = 32 + 18; bit < 32 + 18 + 2 * 59 && globalGain > 0; bit += 59) {
            long v = 200L << 17 | globalGain;
            for (int i = 0; i < 29; i++)
                if ((v >> (28 - i) & 1) == 1)
                    f[(bit + i) >> 3] |= (byte) (0x80 >> ((bit + i) & 7));
        }
        return f;
    }

    private static ShadowCanvas.LinePaintHistoryEvent line(ShadowLegacyCanvas canvas, int x) {
        for (int i = 0; ; i++)
            if (canvas.getDrawnLine(i).startX == x)
                return canvas.getDrawnLine(i);
    }

    private static float length(ShadowCanvas.LinePaintHistoryEvent line) {
        return line.stopY - line.startY;
    }

    /** Job 4: a file that can't be decoded shows the toast, and the screen still plays and marks. */
    @Test
    public void undecodableFileLeavesTheScreenWorking() throws Exception {
        File file = new File(tmp.getRoot(), "music/noise.mp3");
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[20000];
        Arrays.fill(bytes, (byte) 0x55);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        TestFiles.registerDuration(file, 8000);
        open(file);

        waitFor(() -> "Can't decode media file".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, visibility(R.id.marker_play));
        assertEquals("noise.mp3", text(R.id.text_selectedfile));
        click(R.id.btn_forward);
        click(R.id.btn_record_start);
        assertEquals("00:05.000", cell(0));
        click(R.id.btn_play);
        playFor(1000, "00:06");
    }

    /** Rule: MPEG frame lengths per version, layer, rate and bitrate, with the padding byte. */
    @Test
    public void mpegHeaderFrameLengths() {
        assertEquals(417, new MPEGHeader("fffb90").getFrameLength());    // MPEG1 L3 128k 44100
        assertEquals(418, new MPEGHeader("fffb92").getFrameLength());    // padded
        assertEquals(26.12245f, new MPEGHeader("fffb90").getDurationDivider(), 1e-4);
        assertEquals(576, new MPEGHeader("fffda4").getFrameLength());    // MPEG1 L2 192k 48000
        assertEquals(208, new MPEGHeader("fff380").getFrameLength());    // MPEG2 L3 64k 22050
        assertEquals(209, new MPEGHeader("fff382").getFrameLength());
        assertEquals(72, new MPEGHeader("ffe318").getFrameLength());     // MPEG2.5 L3 8k 8000
        assertEquals(32, new MPEGHeader("ffff10").getFrameLength());     // MPEG1 L1 32k 44100
        assertFalse(new MPEGHeader("494433").isFrameSyncOk());           // "ID3"
    }

    /** Rule: the clock texts. */
    @Test
    public void encoderClockFormats() {
        assertEquals("00:00", Encoder.convertToClock(999));
        assertEquals("01:05", Encoder.convertToClock(65250));
        assertEquals("75:00", Encoder.convertToClock(4500000));
        assertEquals(".250", Encoder.getMilisecondOnly(65250));
        assertEquals(".007", Encoder.getMilisecondOnly(3007));
    }

    /** Rule: ScanMP3 notes the offset of every 1000th frame after the ID3v2 tag, and the ms per frame. */
    @Test
    public void scanMP3FramePositions() throws Exception {
        ScanMP3 scan = new ScanMP3(longFile().getPath());
        scan.start();
        scan.join(10000);
        int first = TestFiles.id3v2(64).length;
        assertEquals(Arrays.asList(first, first + 1000 * TestFiles.FRAME_BYTES, first + 2000 * TestFiles.FRAME_BYTES),
                scan.framePos);
        assertEquals(26.12245f, scan.durationDivider, 1e-4);
    }

    /**
     * Rules: bytes 4-7 "ftyp" open as MP4 without a scan (a truncated one can't be decoded); a
     * missing file shows failed_opening_file.
     */
    @Test
    public void openSniffsTheHeaderAndReportsAMissingFile() throws Exception {
        File mp4 = new File(tmp.getRoot(), "music/tone.m4a");
        mp4.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(mp4)) {
            // an ftyp box that runs past the end of the file, as in a broken download
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' ', 0, 0, 0, 0});
        }
        TestFiles.registerDuration(mp4, 3000);
        open(mp4);
        assertEquals(MP3Cutter.TYPE_MP4, field("fileType"));
        assertNull(field("scanner"));
        assertEquals("tone.m4a", text(R.id.text_selectedfile));
        waitFor(() -> "Can't decode media file".equals(ShadowToast.getTextOfLatestToast()));
        close();

        open(new File(tmp.getRoot(), "music/gone.mp3"));
        assertEquals(activity.getString(R.string.failed_opening_file), text(R.id.text_selectedfile));
        assertEquals(View.GONE, visibility(R.id.lin_layout_media_ctrl));
        assertEquals(View.GONE, visibility(R.id.btn_record_start));
    }
}
