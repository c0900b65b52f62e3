package com.tellavel.tools.mp3cutter.soundfile;

import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.tellavel.tools.mp3cutter.others.MPEGHeader;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Reads an audio file's frames without decoding them and keeps one gain value per frame for the
 * waveform: MP3 frames are walked with MPEGHeader, MP4/M4A samples (header bytes 4-7 "ftyp")
 * through isoparser's first sound track. One frame spans getSamplesPerFrame() samples at
 * getSampleRate().
 */
public class SoundFile {

    public interface ProgressListener {
        /**
         * Called as the file is read; returning false stops reading, and create returns null.
         */
        boolean reportProgress(double fractionComplete);
    }

    private int numFrames;
    private int[] frameGains;
    private int sampleRate;
    private int samplesPerFrame;

    private SoundFile() {
    }

    /**
     * Returns null when the file holds no frame it can read or when the listener stops it; read
     * errors are thrown.
     */
    public static SoundFile create(String path, ProgressListener progressListener) throws IOException {
        byte[] head = new byte[8];
        FileInputStream in = new FileInputStream(path);
        int n = in.read(head);
        in.close();
        SoundFile soundFile = new SoundFile();
        boolean done;
        if (n == 8 && new String(head, 4, 4, "ISO-8859-1").equals("ftyp"))
            done = soundFile.readMP4(path, progressListener);
        else
            done = soundFile.readMP3(path, progressListener);
        if (!done || soundFile.numFrames == 0)
            return null;
        return soundFile;
    }

    public int getNumFrames() {
        return numFrames;
    }

    public int[] getFrameGains() {
        return frameGains;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    /**
     * Walks the frames after a leading ID3v2 tag up to the first bytes that are not a frame
     * header. A Layer III frame's gain is the largest global_gain of its coded granules and
     * channels (the 8-bit quantizer step size in the side info, 0..255, larger for louder
     * sound); other
     * layers use the mean absolute value of the frame's bytes after the header.
     */
    private boolean readMP3(String path, ProgressListener progressListener) throws IOException {
        RandomAccessFile in = new RandomAccessFile(path, "r");
        long length = in.length();
        byte[] buf = new byte[4096];
        long pos = length >= 10 ? MPEGHeader.firstFramePos(in) : 0;
        frameGains = new int[1024];
        boolean anyGlobalGain = false;
        while (pos + 4 <= length) {
            in.seek(pos);
            in.readFully(buf, 0, 4);
            MPEGHeader header = MPEGHeader.of(buf);
            int len = header.getFrameLength();
            if (!header.isFrameSyncOk() || len <= 0)
                break;
            int version = (buf[1] >> 3) & 3;    // 3 MPEG1, 2 MPEG2, 0 MPEG2.5
            int layer = (buf[1] >> 1) & 3;      // 3 Layer I, 2 Layer II, 1 Layer III
            if (numFrames == 0) {
                sampleRate = new int[]{44100, 48000, 32000}[(buf[2] >> 2) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
                samplesPerFrame = layer == 3 ? 384 : (layer == 1 && version != 3) ? 576 : 1152;
            }
            if (len > buf.length)
                buf = new byte[len];
            int n = (int) Math.min(len, length - pos);
            in.seek(pos);
            in.readFully(buf, 0, n);

            int gain = 0;
            if (layer == 1) {
                boolean mono = ((buf[3] >> 6) & 3) == 3;
                int channels = mono ? 1 : 2;
                int granules = version == 3 ? 2 : 1;
                // Side info follows the header and its optional 2-byte CRC; the per-granule,
                // per-channel part starts after main_data_begin, private_bits and (MPEG1) scfsi,
                // and global_gain sits 21 bits into each part (after part2_3_length and big_values).
                int bit = 8 * ((buf[1] & 1) == 0 ? 6 : 4)
                        + (version == 3 ? (mono ? 18 : 20) : (mono ? 9 : 10));
                int part = version == 3 ? 59 : 63;
                // A part with no coded bits (part2_3_length 0, e.g. the silent side channel of
                // joint stereo) is skipped, since encoders leave a fixed gain there.
                for (int i = 0; i < granules * channels; i++) {
                    int p = bit + i * part;
                    if (bits(buf, p, 12) > 0)
                        gain = Math.max(gain, bits(buf, p + 21, 8));
                }
                anyGlobalGain |= gain > 0;
            } else {
                int sum = 0;
                for (int i = 4; i < n; i++)
                    sum += Math.abs(buf[i]);
                gain = n > 4 ? sum / (n - 4) : 0;
            }
            if (numFrames == frameGains.length)
                frameGains = Arrays.copyOf(frameGains, numFrames * 2);
            frameGains[numFrames++] = gain;

            pos += len;
            if (!progressListener.reportProgress((double) pos / length)) {
                in.close();
                return false;
            }
        }
        in.close();
        frameGains = Arrays.copyOf(frameGains, numFrames);
        // global_gain is logarithmic (one step is an amplitude factor of 2^(1/4)), so each Layer
        // III gain becomes 2^(gain / 4), scaled so that the reference is 2^30: a value that grows
        // with the amplitude and stays within int range. The reference is the gain that nine in
        // ten of the non-zero gains stay at or under, since the few frames where a sound starts or
        // stops carry far larger gains; frames above it get 2^30 too. A frame with no coded bits
        // stays 0.
        if (anyGlobalGain) {
            int[] sorted = Arrays.copyOf(frameGains, numFrames);
            Arrays.sort(sorted);
            int zeros = 0;
            while (sorted[zeros] == 0)
                zeros++;
            int reference = sorted[zeros + (9 * (numFrames - zeros) + 9) / 10 - 1];
            for (int i = 0; i < numFrames; i++)
                if (frameGains[i] > 0)
                    frameGains[i] = (int) Math.pow(2, (Math.min(frameGains[i], reference) - reference) / 4.0 + 30);
        }
        return true;
    }

    /**
     * The n-bit big-endian value starting at bit p of buf.
     */
    private static int bits(byte[] buf, int p, int n) {
        int v = 0;
        for (int i = p; i < p + n; i++)
            v = v << 1 | (buf[i >> 3] >> (7 - (i & 7))) & 1;
        return v;
    }

    /**
     * Uses the first sound track; a sample's gain is its size in bytes, since the encoder spends
     * more bytes on louder, busier sound. The track timescale is taken as the sample rate and the
     * first sample's duration as the samples per frame (1024 for AAC). isoparser keeps reading a
     * box that runs past the end of a truncated file forever, so the end of the file is thrown.
     */
    private boolean readMP4(String path, ProgressListener progressListener) throws IOException {
        FileDataSourceImpl data = new FileDataSourceImpl(path) {
            public synchronized int read(ByteBuffer buffer) throws IOException {
                int n = super.read(buffer);
                if (n < 0)
                    throw new EOFException(path);
                return n;
            }
        };
        try {
            Movie movie = MovieCreator.build(data);
            Track audio = null;
            for (Track track : movie.getTracks())
                if (audio == null && "soun".equals(track.getHandler()))
                    audio = track;
            if (audio == null || audio.getSampleDurations().length == 0)
                return true;
            sampleRate = (int) audio.getTrackMetaData().getTimescale();
            samplesPerFrame = (int) audio.getSampleDurations()[0];
            List<Sample> samples = audio.getSamples();
            frameGains = new int[samples.size()];
            for (int i = 0; i < frameGains.length; i++) {
                frameGains[i] = (int) samples.get(i).getSize();
                numFrames++;
                if (!progressListener.reportProgress((double) numFrames / frameGains.length))
                    return false;
            }
            return true;
        } finally {
            data.close();
        }
    }
}
