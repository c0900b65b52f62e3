package com.tellavel.tools.mp3cutter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Test files: MP3s made of real MPEG-1 Layer III frame headers (128 kbit/s, 44100 Hz, 417 bytes,
 * 1152 samples each) whose payload byte is the frame's number, so a cut or a merge can be checked
 * byte for byte; the host's part of playing them, a duration registered with Robolectric's player;
 * and waiting for the screen while background tasks run.
 */
public final class TestFiles {
    public static final int FRAME_BYTES = 417;
    public static final double FRAME_MS = 1152 * 1000.0 / 44100;

    private TestFiles() {
    }

    /** One frame; its payload bytes all hold 1 + index % 200, so no payload byte looks like a sync. */
    public static byte[] frame(int index) {
        byte[] f = new byte[FRAME_BYTES];
        Arrays.fill(f, (byte) (1 + index % 200));
        f[0] = (byte) 0xFF;
        f[1] = (byte) 0xFB;
        f[2] = (byte) 0x90;
        f[3] = (byte) 0x00;
        return f;
    }

    /** An ID3v2.3 tag with an empty body of the given size. */
    public static byte[] id3v2(int bodySize) {
        byte[] t = new byte[10 + bodySize];
        t[0] = 'I';
        t[1] = 'D';
        t[2] = '3';
        t[3] = 3;
        t[6] = (byte) ((bodySize >> 21) & 0x7F);
        t[7] = (byte) ((bodySize >> 14) & 0x7F);
        t[8] = (byte) ((bodySize >> 7) & 0x7F);
        t[9] = (byte) (bodySize & 0x7F);
        return t;
    }

    /** A 128-byte ID3v1 tag with the given title. */
    public static byte[] id3v1(String title) {
        byte[] t = new byte[128];
        t[0] = 'T';
        t[1] = 'A';
        t[2] = 'G';
        byte[] b = title.getBytes();
        System.arraycopy(b, 0, t, 3, Math.min(30, b.length));
        return t;
    }

    /** The bytes of frames [from, to). */
    public static byte[] frames(int from, int to) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = from; i < to; i++)
            out.write(frame(i), 0, FRAME_BYTES);
        return out.toByteArray();
    }

    /** Writes an MP3 of the given frame count, with the tags asked for, and registers its duration. */
    public static File mp3(File file, int frameCount, boolean withId3v2, boolean withId3v1) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (withId3v2)
                out.write(id3v2(64));
            out.write(frames(0, frameCount));
            if (withId3v1)
                out.write(id3v1(file.getName()));
        }
        registerDuration(file, (int) Math.round(frameCount * FRAME_MS));
        return file;
    }

    /** The host's part: Robolectric's MediaPlayer learns the file's duration. */
    public static void registerDuration(File file, int ms) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    /** Runs what the main looper holds. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most about five seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
