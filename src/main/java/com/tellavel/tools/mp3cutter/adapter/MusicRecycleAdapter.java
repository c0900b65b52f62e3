/*
 * Lists audio files from the device media store in a RecyclerView and filters them as the user
 * types. scanRows queries the store once, keeps only accepted MIME types, skips missing files and
 * repeated paths, and returns rows that initRows stores twice: once as the displayed list and once
 * as a full snapshot. getFilter matches queries against the snapshot and copies the matches back
 * into the displayed list. onBindViewHolder draws each row, looks up album art through two further
 * media-store queries, and reports clicks through the listener, sending the position that was
 * bound.
 */
package com.tellavel.tools.mp3cutter.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.tellavel.tools.mp3cutter.R;
import com.tellavel.tools.mp3cutter.others.Encoder;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class MusicRecycleAdapter extends RecyclerView.Adapter<MusicRecycleAdapter.MusicRecyclerHolder>
        implements Filterable {

    /**
     * rows is the list the RecyclerView shows and the filter rewrites it; completeRows stays the
     * full scan result and is only replaced by initRows.
     */
    List<MusicRow> rows;
    List<MusicRow> completeRows;

    private MusicOnClickListener listener;
    /**
     * These fields only shape the media-store scan; the query filter in getFilter does not read
     * them.
     */
    public int filterMode;
    public String filter;
    Context context;

    public MusicRecycleAdapter(Context context, int filterMode, String filter) {
        this.filter = filter;
        this.filterMode = filterMode;
        this.context = context;
        initRows(filterMode,filter);
    }



    public void setMusicOnClickListener(MusicOnClickListener listener) {
        this.listener = listener;
    }

    public interface MusicOnClickListener {
        public void onClick(int position, View v);
    }

    public class MusicRecyclerHolder extends RecyclerView.ViewHolder {
        public CardView card;
        public View layout;
        public TextView title, duration, artist, album;
        public ImageView icon;

        public MusicRecyclerHolder(View row) {
            super(row);
            card = (CardView) row.findViewById(R.id.card_row);
            layout = row.findViewById(R.id.layout_row);
            title = (TextView) row.findViewById(R.id.text_mrow_title);
            duration =(TextView) row.findViewById(R.id.text_mrow_duration);
            artist =(TextView) row.findViewById(R.id.text_mrow_artist);
            album =(TextView) row.findViewById(R.id.text_mrow_album);
            icon = (ImageView)  row.findViewById(R.id.img_mrow_icon);
        }
    }

    @Override
    public MusicRecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Inflate xml to recycler object
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.music_rrow, parent, false);
        MusicRecyclerHolder holder = new MusicRecyclerHolder(view);
        return holder;
    }

    public MusicRow getRow(int position) {
        return rows.get(position);
    }

    @Override
    public void onBindViewHolder(MusicRecyclerHolder holder, int pos) {
        //get current row
        MusicRow row = rows.get(pos);

        // Holders are recycled, so visibility and colour changed by an ad row must be reset here
        // for a normal row.
        if (!row.isAd()) {
            holder.album.setVisibility(View.VISIBLE);
            holder.artist.setVisibility(View.VISIBLE);
            holder.duration.setVisibility(View.VISIBLE);

            // The bind position is stored on the card so the click handler can report it without
            // keeping a reference to the holder.
            holder.card.setTag(new Integer(pos));
            holder.album.setText(row.getAlbum());
            holder.title.setText(row.getTitle());
            holder.artist.setText(row.getArtist());
            holder.duration.setText(Encoder.convertToClock(row.getDuration()));
            holder.title.setTextColor(context.getResources().getColor(R.color.is_music));

            // Type selects a default icon; album art found below replaces it.
            switch (row.getType()) {
                case MusicRow.TYPE_RINGTONE:
                    holder.icon.setImageResource(R.drawable.icon_ringtone);
                    break;
                case MusicRow.TYPE_NOTIFICATION:
                    holder.icon.setImageResource(R.drawable.icon_notification);
                    break;
                case MusicRow.TYPE_ALARM:
                    holder.icon.setImageResource(R.drawable.icon_alarm);
                    break;
                default:
                    holder.icon.setImageResource(R.drawable.icon_music);
            }

            String artPath = getArtPath(row.getFilePath());
            if (artPath != null) {
                artPath = "file:///" + artPath;
                Glide.with(context).load(Uri.parse(artPath)).into(holder.icon);
            }

            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // Sends the position saved at bind time, which is an index into the
                        // current rows list.
                        listener.onClick((Integer)view.getTag(), view);
                    }
                }
            });
        } else {
            // Ad rows show only a red title; the other three text fields are hidden.
            holder.title.setText(row.getTitle());
            holder.title.setTextColor(Color.rgb(255,0,0));
            holder.album.setVisibility(View.GONE);
            holder.artist.setVisibility(View.GONE);
            holder.duration.setVisibility(View.GONE);

        }
    }

    @Override
    public int getItemCount() {
        return (rows.size());
    }


    /**
     * Rescans and replaces both lists; it does not notify the RecyclerView, so a caller refreshing
     * an attached list must do that.
     */
    public void initRows(int filterMode, String filter) {
        rows = scanRows(context, filterMode, filter);
        completeRows = new ArrayList<MusicRow>(rows);
    }

    /**
     * Scans the media store in title order; MusicListAdapter builds its rows with it too.
     */
    public static List<MusicRow> scanRows(Context context, int filterMode, String filter) {

        // Every column of the external audio table, sorted by title; a null cursor leads to an
        // empty list.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, "title ASC");

        List<MusicRow> rows = new Vector<MusicRow>();

        if (cursor != null) {
            int c_path = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int c_title = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int c_artist = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int c_mime = cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);
            int c_duration = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int c_ringtone = cursor.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE);
            int c_notification = cursor.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION);
            int c_alarm = cursor.getColumnIndex(MediaStore.Audio.Media.IS_ALARM);
            int c_album = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);


            String lastSong = "";
            // The do-while reads before it moves, so the loop runs only when the cursor has at
            // least one row.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do{
                    //get mime type
                    String mime = cursor.getString(c_mime);
                    // For example "audio/mpeg" is accepted, "audio/mp4" with a path ending ".m4a"
                    // is accepted, "audio/mp4" with ".mp4" is rejected, and "audio/ogg" is
                    // rejected.
                    String path = cursor.getString(c_path);
                    // Takes mp3, mpeg and m4a types; audio/mp4 counts only when the path has an
                    // m4a, aac or mp3 extension.
                    if (mime != null && (mime.contains("mp3") || mime.contains("MP3")
                            || mime.contains("mpeg") || mime.contains("MPEG")
                            || mime.contains("m4a")
                            || (mime.contains("audio/mp4") && path != null
                        && (path.contains(".m4a") || path.contains(".aac") || path.contains(".mp3"))
                    ))) {
                        //get type
                        int type;
                        // Flags are checked in order, so a file marked as both ringtone and alarm
                        // becomes TYPE_RINGTONE.
                        if (cursor.getInt(c_ringtone) == 1)
                            type = MusicRow.TYPE_RINGTONE;
                        else if (cursor.getInt(c_notification) == 1)
                            type = MusicRow.TYPE_NOTIFICATION;
                        else if (cursor.getInt(c_alarm) == 1)
                            type = MusicRow.TYPE_ALARM;
                        else
                            type = MusicRow.TYPE_MUSIC;

                        //apply filter
                        if (filterResult(filterMode,filter,
                                cursor.getString(c_title),cursor.getString(c_artist))) {
                            // Only the last accepted path is compared, so a duplicate is skipped
                            // only when it comes straight after its twin among rows that passed
                            // the MIME check and the filter; continue jumps to moveToNext.
                            path = cursor.getString(c_path);
                            //check if duplicate entry - skip it
                            if (path == null || path.compareTo(lastSong) == 0)
                                continue;
                            else
                                lastSong = path;
                            //check if the file really exists
                            File f = new File(path);
                            // A missing file is never listed, and its entry is deleted from the
                            // media store as a side effect of scanning.
                            if (f.exists()) {
                                rows.add(new MusicRow(cursor.getString(c_path),cursor.getString(c_title),
                                        cursor.getString(c_artist), cursor.getInt(c_duration), type
                                        ,cursor.getString(c_album)));
                            } else {
                                //remove path from media database because the file no longer exists
                                context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                            MediaStore.Audio.Media.DATA + "=?", new String[]{path});
                            }
                        }//filter
                    }//mime
                }while(cursor.moveToNext());
            }
            // The cursor is closed on every non-null path, including when it is empty.
            cursor.close();
        }
        return rows;
    }

    /**
     * Finds the album id of the file whose DATA matches the path, then reads ALBUM_ART from that
     * album's row; it returns null when either lookup finds nothing or the album has no art.
     */
    private String getArtPath(String path) {
        String[] projection = { MediaStore.Audio.Media.ALBUM_ID };
        String selection = MediaStore.Audio.Media.DATA + " LIKE ?";
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.getContentUri("external"), projection,
                selection, new String[]{path}, null);

        if (cursor != null && cursor.moveToFirst()) {
            int albumId = cursor.getInt(cursor.getColumnIndex(projection[0]));
            String artPath = null;
            cursor.close();

            cursor = context.getContentResolver().query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Albums._ID,
                            MediaStore.Audio.Albums.ALBUM_ART},
                    MediaStore.Audio.Albums._ID + "=?",
                    new String[]{String.valueOf(albumId)},
                    null);

            // Empty branches leave artPath null, and the cursor is still closed below.
            if (cursor == null) {
            } else if (!cursor.moveToFirst()) {
            } else {
                int artColumn = cursor.getColumnIndex(android.provider.MediaStore.Audio.Albums.ALBUM_ART);
                artPath = cursor.getString(artColumn);
            }
            if (cursor != null)
                cursor.close();
            return artPath;
        }
        if (cursor != null)
            cursor.close();
        return null;
    }


    //method to check if the String s will be shown for selected filter
    public static boolean filterResult(int filterMode, String filter, String title, String artist) {
        //no filter
        if (filterMode == -1)
            return true;

        // Filter, title and artist are lower-cased with the default locale, so matching ignores
        // case; a null artist is skipped.
        filter = filter.toLowerCase(Locale.getDefault());
        title = title.toLowerCase(Locale.getDefault());
        if( artist != null) artist = artist.toLowerCase(Locale.getDefault());

        //starts with
        if (filterMode == 0) {
            // Mode 0 matches prefixes: filter "Be" matches the title "Beat It" but not "Let It
            // Be".
            if (title.startsWith(filter))
                return true;
            if (artist != null && artist.startsWith(filter))
                return true;
        }
        //contains
        else if (filterMode == 1) {
            if (title.contains(filter))
                return true;
            if (artist != null && artist.contains(filter))
                return true;
        }

        // Modes other than -1, 0 and 1 reject every row.
        return false;
    }



    @Override
    public Filter getFilter() {

        // The Filter runs performFiltering off the main thread and publishResults on it; both read
        // completeRows, which only initRows replaces.
        Filter dFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence query) {

                // Query matching ignores the filterMode field; a null query restores the full list.
                String charString = query == null ? "" : query.toString().toLowerCase();

                FilterResults filterResults = new Filter.FilterResults();

                // An empty or null query returns a copy of the whole snapshot, which undoes an
                // earlier narrowing.
                if (query != null && query.toString().length() > 0 ) {
                    List<MusicRow> filteredList = new ArrayList<>();
                    for (int i = 0; i < completeRows.size(); i++) {
                        MusicRow m = completeRows.get(i);
                        // Case-insensitive substring match on title or artist: query "ab" keeps
                        // the title "Abba Gold" and the artist "Crab".
                        if (m.getTitle().toString().toLowerCase().contains(charString) || m.getArtist().toString().toLowerCase().contains(charString)) {
                            filteredList.add(m);
                        }
                    }
                    filterResults.count = filteredList.size();
                    filterResults.values = filteredList;

                } else {
                    List<MusicRow> list = new ArrayList<>(completeRows);
                    filterResults.count = list.size();
                    filterResults.values = list;
                }

                return filterResults;
            }


            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The existing rows list is cleared and refilled in place, so getRow and click
                // positions refer to the filtered rows afterwards.
                rows.clear();
                if (results != null && results.values != null) {
                    List<MusicRow> list = (List<MusicRow>) results.values;
                    for (MusicRow ob: list)
                        rows.add(ob);
                }
                // A full refresh rebinds every holder, which also updates the position stored in
                // each card's tag.
                notifyDataSetChanged();
            }
        };

        return dFilter;
    }
}
