/*
 * Builds one tag frame: the constructor stores the payload, prefixing a zero byte when its first
 * byte is nonzero, and getFrame lays out four name bytes, a four-byte length, two zero flag bytes,
 * then the payload.
 */
package com.tellavel.tools.mp3cutter.id3v2;

public class ID3v2Frame {
    byte[] name;
    byte[] data;

    public ID3v2Frame(byte[] name, byte[] data) {
        this.name = name;
        int offset = 0;
        // Empty data throws here; e.g. {5,6} is stored as {0,5,6}, and getTotalLength then gives
        // 13.
        if (data[0] != 0) {
            offset = 1;
            this.data = new byte[data.length + 1];
        } else {
            this.data = new byte[data.length];
        }
        System.arraycopy(data, 0, this.data, offset, data.length);
    }

    public byte[] getFrame() {
        byte[] frame = new byte[(this.data.length + 10)];
        System.arraycopy(this.name, 0, frame, 0, 4);
        byte[] data = this.data;
        frame[4] = (byte) ((data.length / -16777216) >> 24);
        frame[5] = (byte) ((data.length & 16711680) >> 16);
        frame[6] = (byte) ((data.length & 65280) >> 8);
        frame[7] = (byte) (data.length & 255);
        frame[8] = 0;
        frame[9] = 0;
        System.arraycopy(data, 0, frame, 10, data.length);
        return frame;
    }

    public int getTotalLength() {
        if (this.name.length != 4) {
            return -1;
        }
        return this.data.length + 10;
    }
}
