package com.tellavel.tools.mp3cutter.others;

import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * Walks the frames of an MP3 file in the background, after a leading ID3v2 tag, and notes where
 * every 1000th frame starts, so a cut can seek close to its start mark instead of walking the
 * whole file again. The walk ends at the first bytes that are not a frame header (an ID3v1 tag
 * or the end of the file).
 */
public class ScanMP3 extends Thread {
    private final String path;

    /**
     * Byte offsets of frames 0, 1000, 2000, ...; it stays null until the first frame is found and
     * grows while the scan runs.
     */
    public volatile Vector<Integer> framePos;

    /**
     * Milliseconds per frame, from the first frame's header; e.g. 26.12245 for MPEG1 Layer III at
     * 44100 Hz.
     */
    public volatile float durationDivider;

    public ScanMP3(String path) {
        this.path = path;
    }

    @Override
    public void run() {
        try {
            RandomAccessFile in = new RandomAccessFile(path, "r");
            byte[] h = new byte[3];
            long pos = MPEGHeader.firstFramePos(in);
            long length = in.length();
            Vector<Integer> positions = new Vector<>();
            int frame = 0;
            while (pos + 4 <= length) {
                in.seek(pos);
                in.readFully(h, 0, 3);
                MPEGHeader header = MPEGHeader.of(h);
                if (!header.isFrameSyncOk() || header.getFrameLength() <= 0)
                    break;
                if (frame % 1000 == 0)
                    positions.add((int) pos);
                // The divider is set before framePos is published, so a reader that sees framePos
                // also sees the divider.
                if (frame == 0) {
                    durationDivider = header.getDurationDivider();
                    framePos = positions;
                }
                pos += header.getFrameLength();
                frame++;
            }
            in.close();
        } catch (IOException e) {
            Log.e("MP3", "Scan failed: " + e);
        }
    }
}
