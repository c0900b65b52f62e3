package com.tellavel.tools.mp3cutter.others;

public class MPEGHeader {
    private float durationDivider;
    private final float[][][] DURATION_DIVIDER;
    private final int[][][][] FRAME_LENGTH;
    private int frameLength;
    private boolean frameSync;
    private int padding_byte;

    public MPEGHeader(String hex) {
        int version;
        int layer;
        this.FRAME_LENGTH = new int[][][][]{};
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

    public void hasPaddingProblem() {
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
}
