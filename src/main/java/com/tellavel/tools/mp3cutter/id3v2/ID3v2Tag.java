/*
 * Collects frames in order and serialises them into one fixed-size buffer of maxLen plus 10 bytes,
 * behind a 10-byte header whose size field is copied from len.
 */
package com.tellavel.tools.mp3cutter.id3v2;

import java.util.Vector;

public class ID3v2Tag {
    private Vector<ID3v2Frame> frames;
    private byte[] len;
    private int maxLen = 1492;

    public ID3v2Tag() {
        byte[] lenBytes = new byte[4];
        this.len = lenBytes;
        lenBytes[0] = 0;
        lenBytes[1] = 0;
        lenBytes[2] = 11;
        lenBytes[3] = 84;
        this.frames = new Vector<>();
    }

    public void addFrame(ID3v2Frame frame) {
        this.frames.add(frame);
    }

    public byte[] getTagData() {
        byte[] data = new byte[(this.maxLen + 10)];
        data[0] = 73;
        data[1] = 68;
        data[2] = 51;
        data[3] = 3;
        data[4] = 0;
        data[5] = 0;
        System.arraycopy(this.len, 0, data, 6, 4);
        int total = 10;
        int i = 0;
        // Frames are packed back to back from offset 10; unused tail bytes stay zero, and frames
        // totalling over maxLen make arraycopy throw.
        while (i < this.frames.size()) {
            byte[] frame = this.frames.elementAt(i).getFrame();
            System.arraycopy(frame, 0, data, total, frame.length);
            total += frame.length;
            i++;
        }
        return data;
    }
}
