package com.tellavel.tools.mp3cutter.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.HandlerBox;
import com.coremedia.iso.boxes.MetaBox;
import com.coremedia.iso.boxes.UserDataBox;
import com.coremedia.iso.boxes.apple.AppleItemListBox;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.googlecode.mp4parser.boxes.apple.AppleArtistBox;
import com.tellavel.tools.mp3cutter.interfc.CutParent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts the marked range out of an MP4/M4A file with isoparser: every track keeps the samples that
 * overlap the range (sample i covers its decoding time plus its duration), moved back to the
 * nearest sync sample when the track has any, and the result is written as a new MP4 carrying the
 * artist in an iTunes-style ©ART item.
 * <p>
 * Results go to CutParent.report(result, time, duration) on the main thread: (0, ms written,
 * ms kept) while the file is written, -1 when done, 1 when reading or writing failed (an
 * IOException) and 2 when the source could not be parsed or held no sample in the range.
 */
public class CutMP4Task extends AsyncTask<Void, Integer, Integer> {
    private final CutParent parent;
    private final String source;
    private final String target;
    private final int startMs;
    private final int endMs;
    private final String artist;

    /**
     * The frame index, byte offset and milliseconds per frame only apply to MP3 files; MP4
     * samples are found from the track's own timing.
     */
    public CutMP4Task(Context context, CutParent parent, String source, String target,
                      int startMs, int endMs, int blockFrame, int blockPos,
                      String artist, float msPerFrame) {
        this.parent = parent;
        this.source = source;
        this.target = target;
        this.startMs = startMs;
        this.endMs = endMs;
        this.artist = artist;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            FileDataSourceImpl data = new FileDataSourceImpl(source);
            Movie movie = MovieCreator.build(data);
            List<Track> tracks = movie.getTracks();
            movie.setTracks(new ArrayList<Track>());
            int keptMs = 0;
            for (Track track : tracks) {
                long[] durations = track.getSampleDurations();
                long timescale = track.getTrackMetaData().getTimescale();
                // first: the sample holding the start mark; last: the first sample that begins at
                // or after the end mark (exclusive).
                int first = durations.length;
                int last = durations.length;
                long t = 0;
                for (int i = 0; i < durations.length; i++) {
                    if (first == durations.length && (t + durations[i]) * 1000 > startMs * timescale)
                        first = i;
                    if (t * 1000 >= endMs * timescale) {
                        last = i;
                        break;
                    }
                    t += durations[i];
                }
                // Sync sample numbers count from 1; no list means every sample is a sync sample.
                long[] sync = track.getSyncSamples();
                if (sync != null && sync.length > 0 && first < last) {
                    int from = 0;
                    for (long s : sync)
                        if (s - 1 <= first)
                            from = (int) (s - 1);
                    first = from;
                }
                if (first < last) {
                    Track cut = new CroppedTrack(track, first, last);
                    movie.addTrack(cut);
                    keptMs = Math.max(keptMs, (int) (cut.getDuration() * 1000 / timescale));
                }
            }
            if (movie.getTracks().isEmpty()) {
                data.close();
                return 2;
            }

            // The artist goes in while the builder lays out moov, so the chunk offsets it
            // computes already count it.
            Container out = new DefaultMp4Builder() {
                @Override
                protected Box createUdta(Movie movie) {
                    return artist != null && artist.length() > 0 ? createArtist() : null;
                }
            }.build(movie);

            long total = 0;
            for (Box box : out.getBoxes())
                total += box.getSize();
            FileOutputStream fos = new FileOutputStream(target);
            FileChannel fc = fos.getChannel();
            long written = 0;
            for (Box box : out.getBoxes()) {
                box.getBox(fc);
                written += box.getSize();
                if (keptMs > 0)
                    publishProgress((int) (keptMs * written / total), keptMs);
            }
            fos.close();
            data.close();
            return -1;
        } catch (IOException e) {
            return 1;
        } catch (RuntimeException e) {
            // isoparser reports a file it cannot parse with unchecked exceptions.
            return 2;
        }
    }

    /**
     * udta/meta(hdlr "mdir", ilst/©ART) holding the artist.
     */
    private Box createArtist() {
        AppleArtistBox art = new AppleArtistBox();
        art.setValue(artist);
        AppleItemListBox ilst = new AppleItemListBox();
        ilst.addBox(art);
        HandlerBox hdlr = new HandlerBox();
        hdlr.setHandlerType("mdir");
        MetaBox meta = new MetaBox();
        meta.addBox(hdlr);
        meta.addBox(ilst);
        UserDataBox udta = new UserDataBox();
        udta.addBox(meta);
        return udta;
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
