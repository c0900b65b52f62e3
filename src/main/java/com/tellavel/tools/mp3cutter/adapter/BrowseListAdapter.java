/*
 * An ArrayAdapter that lists one folder's entries for a ListView or GridView. browseTo rebuilds
 * the private rows vector with a "..." parent entry, the sub-folders and then, unless onlyFolder
 * is set, .mp3, .m4a and .aac files, sorted by name with folders ahead of files. getCount, getRow
 * and getView all read rows rather than ArrayAdapter's own storage. The public mode field picks
 * the row or cell layout for newly inflated views.
 */
package com.tellavel.tools.mp3cutter.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellavel.tools.mp3cutter.R;
import com.tellavel.tools.mp3cutter.others.BrowseFilter;

import java.io.File;
import java.util.Vector;

public class BrowseListAdapter extends ArrayAdapter<Object> {
    private Context context;
    private String currentFolder;

    /**
     * Public so that the hosting activity can set it before attaching the adapter. The constructor
     * overwrites this MODE_LIST default with MODE_ICON.
     */
    public int mode = MODE_LIST;
    public static final int MODE_LIST = 0;
    public static final int MODE_ICON = 1;

    public boolean onlyFolder;
    /**
     * Replaced by a new sorted vector on every browse of a directory, so a reference taken earlier
     * goes stale; callers read entries through getRow.
     */
    Vector<BrowseRow> rows;

    public BrowseListAdapter(Context _context, int textViewResourceId, boolean onlyFolder) {
        super(_context, textViewResourceId);
        this.context = _context;
        rows = new Vector<BrowseRow>();
        mode = MODE_ICON;
        this.onlyFolder = onlyFolder;
    }

    public BrowseListAdapter(Context _context, int textViewResourceId) {
        this(_context, textViewResourceId, false);
    }

    public boolean browseTo(String pathname) {
        return browseTo(pathname, -1, "");
    }

    /**
     * numCue and cuePath are passed to BrowseFilter as given; the one-argument form passes -1 and
     * an empty string. Returns false only when listFiles fails on a directory, which leaves just
     * the "..." row. A path that is not a directory returns true with only that row and leaves
     * currentFolder unchanged.
     */
    public boolean browseTo(String pathname, int numCue, String cuePath) {
        File file = new File(pathname);
        rows.removeAllElements();

        // The root is the only path without a "..." row. That row's path is the parent folder
        // itself, not the folder being left.
        if(pathname.compareTo("/") != 0)
            rows.add(new BrowseRow(BrowseRow.DIR, "...", file.getParent()));
        if(file.isDirectory()) {
            File[] files = file.listFiles(new BrowseFilter(numCue, cuePath));

            if(files == null) {
                return false;
            } 


            // Folders are added in a first pass and files in a second, so every folder precedes
            // every file; sortVectorByAlphabet relies on this to find the boundary.
            for(int i=0; i<files.length; i++)
                if(files[i].isDirectory())
                    rows.add(new BrowseRow(BrowseRow.DIR, files[i].getName(), file.getAbsolutePath()));

            if(onlyFolder == false) {
                for(int i=0; i<files.length; i++) {
                    if(files[i].isFile()) {

                        String filename = files[i].getName();
                        // The extension is taken from the last dot and compared
                        // case-insensitively, so "Song.MP3" is kept while "notes.txt" and a name
                        // with no dot are skipped.
                        int index = filename.lastIndexOf('.');

                        if(index != -1) {
                            String ext = filename.substring(index);

                            if(ext.compareToIgnoreCase(".mp3") == 0) {
                                rows.add(new BrowseRow(BrowseRow.FILE, files[i].getName(), file.getAbsolutePath()));
                            } else if(ext.compareToIgnoreCase(".m4a") == 0 || ext.compareToIgnoreCase(".aac") == 0) {
                                rows.add(new BrowseRow(BrowseRow.FILE, files[i].getName(), file.getAbsolutePath()));
                            }
                        }
                    }
                }
            }
             
            rows = sortVectorByAlphabet(rows);
            currentFolder = pathname;

        }

        return true;
    }

    public String getCurrentFolder() {
        return currentFolder;
    }

    /**
     * Insertion sort over two ranges: the folders before the first FILE row, then the files. Each
     * range is ordered by compareToIgnoreCase, inserting each row before the first greater name.
     * For example, "...", "b", "A", "z.mp3", "c.mp3" gives preOffset 3 and returns "...", "A",
     * "b", "c.mp3", "z.mp3". "..." takes part in the sort, and since "." precedes digits and
     * letters it usually stays at index 0.
     */
    private Vector<BrowseRow> sortVectorByAlphabet(Vector<BrowseRow> data) {
        Vector<BrowseRow> ret = new Vector<BrowseRow>();

        int preOffset = data.size();

        for(int i=0; i<data.size(); i++)
            if(data.elementAt(i).getType() == BrowseRow.FILE) {
                preOffset = i;
                break;
            }

        for(int i=0; i<preOffset; i++) {
            BrowseRow outer = data.elementAt(i);
            for(int j=0; j<ret.size(); j++) {
                String inner = ret.elementAt(j).getName();

                int ch = outer.getName().compareToIgnoreCase(inner);
                if(ch < 0) {
                    ret.add(j, outer);
                    break;
                }
            }

            // Exactly i rows were placed before this one, so ret.size() still equals i only when
            // no insertion happened, and the row is then appended as the largest so far.
            if(i >= ret.size()) {// * Last case
                ret.add(outer);
            }
        }

        for(int i=preOffset; i<data.size(); i++) {
            BrowseRow outer = data.elementAt(i);
            // Starting at preOffset keeps files from being inserted among the folders already
            // placed.
            for(int j=preOffset; j<ret.size(); j++) {
                String inner = ret.elementAt(j).getName();

                int ch = outer.getName().compareToIgnoreCase(inner);
                if(ch < 0) {
                    ret.add(j, outer);
                    break;
                }
            }

            if(i >= ret.size()) {// * Last case
                ret.add(outer);
            }
        }

        return ret;
    }

    /**
     * A recycled convertView keeps the layout it was inflated with, so changing mode affects only
     * rows inflated afterwards. The context must be an Activity, because the inflater is taken
     * from it by a cast.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if(row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            if(mode == BrowseListAdapter.MODE_LIST) {
                row = inflater.inflate(R.layout.row, null);
            } else {
                row = inflater.inflate(R.layout.cell, null);
            }
        }

        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        TextView  text = (TextView) row.findViewById(R.id.text);

        BrowseRow entry = rows.elementAt(position);
        // Only a "..." row at position 0 gets the up-folder icon; other folders get the plain
        // folder icon and files get the music icon.
        if(entry.getType() == BrowseRow.DIR) {
            // ** check ...
            if(position == 0 && entry.getName().compareTo("...") == 0) {
                icon.setImageResource(R.drawable.folder_up_icon);
            } else {
                icon.setImageResource(R.drawable.folder_icon);
            }
        } else if(entry.getType() == BrowseRow.FILE) {
            icon.setImageResource(R.drawable.icon_music);
        }
        text.setText(entry.getName());

        return row;
    }

    /**
     * Counts rows rather than ArrayAdapter's own items, which this class never fills, so the
     * AdapterView sees the browsed entries.
     */
    public int getCount() {
        return rows.size();
    }

    public BrowseRow getRow(int position) {
        return rows.elementAt(position);
    }
}
