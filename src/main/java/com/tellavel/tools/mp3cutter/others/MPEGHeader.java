package com.tellavel.tools.mp3cutter.others;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public class MPEGHeader {
    private float durationDivider;
    private final float[][][] DURATION_DIVIDER;
    private final int[][][][] FRAME_LENGTH;
    private int frameLength;
    private boolean frameSync;
    private int padding_byte;

    // Frame sizes in bytes without padding, indexed [version][layer][sampleRateIndex][bitrateIndex]
    // as the constructor decodes them (version 0 MPEG1, 1 MPEG2, 2 MPEG2.5; layer 0 I, 1 II, 2 III).
    // Layer I is 12 * bitrate / rate slots of 4 bytes; Layer II and MPEG1 Layer III are
    // 144 * bitrate / rate; MPEG2/2.5 Layer III is 72 * bitrate / rate. Bitrate index 0 (free) and
    // 15 (bad) give 0. E.g. MPEG1 Layer III, 128 kbit/s, 44100 Hz: 144 * 128000 / 44100 = 417.
    private static final int[][][][] FRAME_LENGTHS = new int[3][3][3][16];

    static {
        int[][] bitrates = {
                {32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
                {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
                {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
                {32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
                {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
        int[] rates = {44100, 48000, 32000};
        for (int v = 0; v < 3; v++)
            for (int l = 0; l < 3; l++)
                for (int s = 0; s < 3; s++)
                    for (int b = 1; b < 15; b++) {
                        int rate = rates[s] >> v;
                        int bitrate = bitrates[v == 0 ? l : (l == 0 ? 3 : 4)][b - 1] * 1000;
                        if (l == 0)
                            FRAME_LENGTHS[v][l][s][b] = 12 * bitrate / rate * 4;
                        else if (l == 2 && v > 0)
                            FRAME_LENGTHS[v][l][s][b] = 72 * bitrate / rate;
                        else
                            FRAME_LENGTHS[v][l][s][b] = 144 * bitrate / rate;
                    }
    }

    public MPEGHeader(String hex) {
        int version;
        int layer;
        this.FRAME_LENGTH = FRAME_LENGTHS;
        this.DURATION_DIVIDER = new float[][][]{new float[][]{new float[]{8.707483f, 8.0f, 12.0f}, new float[]{26.12245f, 24.0f, 36.0f}, new float[]{26.12245f, 24.0f, 36.0f}}, new float[][]{new float[]{17.414967f, 16.0f, 24.0f}, new float[]{52.2449f, 48.0f, 72.0f}, new float[]{26.12245f, 24.0f, 36.0f}}, new float[][]{new float[]{34.829933f, 32.0f, 48.0f}, new float[]{104.4898f, 96.0f, 144.0f}, new float[]{52.2449f, 48.0f, 72.0f}}};
        int header = Integer.parseInt(hex.substring(0, 4), 16);
        // the first 11 bits must all be set for a valid frame sync
        if ((header & 65504) == 65504) {
            this.frameSync = true;
            int versionBits = header & 24;
            if (versionBits == 24) {
                version = 0;
            } else if (versionBits == 16) {
                version = 1;
            } else if (versionBits != 0) {
                version = -1;
            } else {
                version = 2;
            }
            int layerBits = header & 6;
            if (layerBits == 6) {
                layer = 0;
            } else if (layerBits == 4) {
                layer = 1;
            } else if (layerBits != 2) {
                layer = -1;
            } else {
                layer = 2;
            }
            int flags = Integer.parseInt(hex.substring(4, 6), 16);
            int bitrateIndex = flags >> 4;
            int sampleRateIndex = (flags & 12) >> 2;
            if ((flags & 2) == 2) {
                this.padding_byte = 1;
            } else {
                this.padding_byte = 0;
            }
            if (version == -1 || sampleRateIndex > 2 || bitrateIndex > 15 || layer == -1) {
                this.frameLength = 0;
            } else {
                this.frameLength = this.FRAME_LENGTH[version][layer][sampleRateIndex][bitrateIndex] + this.padding_byte;
                this.durationDivider = this.DURATION_DIVIDER[version][layer][sampleRateIndex];
            }
        } else {
            this.frameSync = false;
        }
    }

    public void removePadding() {
        int padding = this.padding_byte;
        if (padding != 0) {
            this.frameLength -= padding;
        }
    }

    public int getFrameLength() {
        return this.frameLength;
    }

    public boolean isFrameSyncOk() {
        return this.frameSync;
    }

    public float getDurationDivider() {
        return this.durationDivider;
    }

    /**
     * The header whose first three bytes start b, as the hex constructor takes them.
     */
    public static MPEGHeader of(byte[] b) {
        return new MPEGHeader(String.format("%02x%02x%02x", b[0] & 255, b[1] & 255, b[2] & 255));
    }

    /**
     * Byte offset of the first audio frame: just past a leading ID3v2 tag, and past a Xing/Info
     * header frame there, else 0. The file must hold at least 10 bytes.
     */
    public static long firstFramePos(RandomAccessFile in) throws IOException {
        byte[] h = new byte[10];
        in.seek(0);
        in.readFully(h);
        long pos = 0;
        // ID3v2 size is stored as four 7-bit bytes and does not count the 10-byte header
        if (h[0] == 'I' && h[1] == 'D' && h[2] == '3')
            pos = ((h[6] & 127) << 21 | (h[7] & 127) << 14 | (h[8] & 127) << 7 | (h[9] & 127)) + 10;
        // A Layer III frame whose side info (after the header and its optional CRC) is followed by
        // "Xing" or "Info" is the encoder's header, not audio.
        byte[] f = new byte[4 + 2 + 32 + 4];
        if (pos + f.length > in.length())
            return pos;
        in.seek(pos);
        in.readFully(f);
        MPEGHeader header = of(f);
        if (!header.isFrameSyncOk() || header.getFrameLength() <= 0 || (f[1] & 6) != 2)
            return pos;
        boolean mono = (f[3] & 192) == 192;
        int at = ((f[1] & 1) == 0 ? 6 : 4) + ((f[1] & 24) == 24 ? (mono ? 17 : 32) : (mono ? 9 : 17));
        String tag = new String(f, at, 4, StandardCharsets.ISO_8859_1);
        return tag.equals("Xing") || tag.equals("Info") ? pos + header.getFrameLength() : pos;
    }
}
