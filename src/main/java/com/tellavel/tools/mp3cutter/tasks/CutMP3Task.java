package com.tellavel.tools.mp3cutter.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.tellavel.tools.mp3cutter.id3v2.ID3v2Frame;
import com.tellavel.tools.mp3cutter.id3v2.ID3v2Tag;
import com.tellavel.tools.mp3cutter.interfc.CutParent;
import com.tellavel.tools.mp3cutter.others.MPEGHeader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Cuts the marked range out of an MP3 file: it writes an ID3v2 tag (title from the target name,
 * artist, album) and then copies the source frames that overlap the range unchanged. Frame i
 * covers [i * msPerFrame, (i + 1) * msPerFrame), so the frames copied are those from the one
 * holding the start mark up to the last one that begins before the end mark.
 * <p>
 * Results go to CutParent.report(result, time, duration) on the main thread: (0, ms copied,
 * ms to copy) while it runs, -1 when done, 1 when reading or writing failed (an IOException) and
 * 2 when the source held no frame in the range.
 */
public class CutMP3Task extends AsyncTask<Void, Integer, Integer> {
    private final CutParent parent;
    private final String source;
    private final String target;
    private final int startMs;
    private final int endMs;
    private final int blockFrame;
    private final int blockPos;
    private final String artist;
    private final String album;
    private final float msPerFrame;

    /**
     * blockFrame and blockPos are the index and byte offset of a frame at or before the start
     * mark, from ScanMP3; -1 walks from the first frame after the ID3v2 tag.
     */
    public CutMP3Task(Context context, CutParent parent, String source, String target,
                      int startMs, int endMs, int blockFrame, int blockPos,
                      String artist, String album, float msPerFrame) {
        this.parent = parent;
        this.source = source;
        this.target = target;
        this.startMs = startMs;
        this.endMs = endMs;
        this.blockFrame = blockFrame;
        this.blockPos = blockPos;
        this.artist = artist;
        this.album = album;
        this.msPerFrame = msPerFrame;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        int first = (int) (startMs / msPerFrame);
        int last = (int) Math.ceil(endMs / msPerFrame);
        try {
            RandomAccessFile in = new RandomAccessFile(source, "r");
            byte[] buf = new byte[4096];
            long pos = blockPos;
            int frame = blockFrame;
            // A block that begins after the first frame to copy cannot be used; walk from the top.
            if (blockFrame < 0 || blockFrame > first) {
                frame = 0;
                pos = MPEGHeader.firstFramePos(in);
            }

            OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
            out.write(createTag());

            long length = in.length();
            int copied = 0;
            while (frame * msPerFrame < endMs && pos + 4 <= length) {
                in.seek(pos);
                in.readFully(buf, 0, 3);
                MPEGHeader header = MPEGHeader.of(buf);
                int len = header.getFrameLength();
                if (!header.isFrameSyncOk() || len <= 0)
                    break;
                if (frame >= first) {
                    if (len > buf.length)
                        buf = new byte[len];
                    // The last frame of the file may be shorter than its header says.
                    int n = (int) Math.min(len, length - pos);
                    in.seek(pos);
                    in.readFully(buf, 0, n);
                    out.write(buf, 0, n);
                    copied++;
                    if (copied % 100 == 0)
                        publishProgress((int) (copied * msPerFrame), (int) ((last - first) * msPerFrame));
                }
                pos += len;
                frame++;
            }
            out.close();
            in.close();
            return copied > 0 ? -1 : 2;
        } catch (IOException e) {
            return 1;
        }
    }

    /**
     * The ID3v2 tag with the title (the target file name without its extension), artist and
     * album; empty values get no frame.
     */
    private byte[] createTag() throws IOException {
        String title = new File(target).getName();
        if (title.lastIndexOf('.') > 0)
            title = title.substring(0, title.lastIndexOf('.'));
        ID3v2Tag tag = new ID3v2Tag();
        String[] names = {"TIT2", "TPE1", "TALB"};
        String[] values = {title, artist, album};
        for (int i = 0; i < names.length; i++)
            if (values[i] != null && values[i].length() > 0)
                tag.addFrame(new ID3v2Frame(names[i].getBytes("ISO-8859-1"), values[i].getBytes("ISO-8859-1")));
        return tag.getTagData();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        parent.report(0, values[0], values[1]);
    }

    @Override
    protected void onPostExecute(Integer result) {
        parent.report(result, 0, 0);
    }
}
