/*
 * A RecyclerView adapter that lists one folder's entries and can narrow them by name. browseTo
 * fills rows with a "..." parent entry, the sub-folders and, unless onlyFolder is set, .mp3, .m4a
 * and .aac files, sorts them with folders first, and copies the result into completeRows. The
 * Filter rebuilds rows from completeRows, so filtering never loses entries and an empty query
 * restores the full listing. Each bound card reports clicks, with its position, to the
 * BrowseOnClickListener given to setListener.
 */
package com.tellavel.tools.mp3cutter.adapter;

import android.content.Context;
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
import com.tellavel.tools.mp3cutter.others.BrowseFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class BrowseRecycleAdapter extends RecyclerView.Adapter<BrowseRecycleAdapter.BrowseRecycleHolder> implements Filterable {
    /**
     * Optional; while it is null, card clicks are ignored.
     */
    protected BrowseOnClickListener listener;

    protected Context context;
    protected String currentFolder;

    public boolean onlyFolder;
    /**
     * rows is what is displayed and changes on every browse or filter. completeRows is the
     * unfiltered snapshot from the last directory browse and stays null until then, so the filter
     * can run only after browseTo has listed a directory.
     */
    List<BrowseRow> rows;
    List<BrowseRow> completeRows;

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Matching is case-insensitive because both the query and each name are
                // lowercased, so "ROCK" finds "Rock.mp3". performFiltering runs on the Filter's
                // worker thread and only reads completeRows.
                final CharSequence finalConstraint=constraint == null ? "" : constraint.toString().toLowerCase();

                FilterResults results = new FilterResults();

                // An empty query copies every entry, which undoes any earlier filter.
                if(finalConstraint == null || finalConstraint.toString().length()<=0) {
                    List<BrowseRow> filtered=new ArrayList<BrowseRow>(completeRows);

                    results.values=filtered;
                    results.count=filtered.size();
                } else {
                    List<BrowseRow> filtered=new ArrayList<BrowseRow>();

                    for(BrowseRow item:completeRows) {
                        if(item.getName().toLowerCase().contains(finalConstraint)) {
                            filtered.add(item);
                        }
                    }

                    results.values=filtered;
                    results.count=filtered.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread. It replaces the contents of rows in place and then
                // redraws. The order from completeRows is kept, so the "..." row stays first
                // whenever it matches.
                rows.clear();
                List<BrowseRow> filtered=(List<BrowseRow>)results.values;

                for(BrowseRow item:filtered) {
                    rows.add(item);
                }

                notifyDataSetChanged();
            }
        };
    }

    /**
     * rows starts empty, so nothing is shown until browseTo is called.
     */
    public BrowseRecycleAdapter(Context _context, boolean onlyFolder) {
        this.context = _context;
        rows = new Vector<BrowseRow>();
        this.onlyFolder = onlyFolder;
    }

    public void setListener(BrowseOnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public BrowseRecycleHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rrow, parent, false);
        BrowseRecycleHolder viewHolder = new BrowseRecycleHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BrowseRecycleHolder holder, int position) {
        BrowseRow row = rows.get(position);

        // The up icon needs both index 0 and the "..." name, so after filtering, a folder that
        // moves to index 0 still shows the plain folder icon.
        if(row.getType() == BrowseRow.DIR) {
            // ** check ...
            if(position == 0 && row.getName().compareTo("...") == 0) {
                holder.icon.setImageResource(R.drawable.folder_up_icon);
            } else {
                holder.icon.setImageResource(R.drawable.folder_icon);
            }
        } else if(row.getType() == BrowseRow.FILE) {
            holder.icon.setImageResource(R.drawable.icon_music);
        }
        holder.text.setText(row.getName());

        // The position is stored on the card at bind time and read back on click, and each bind
        // replaces the previous listener.
        holder.card.setTag(position);
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onClick((int)v.getTag(), v);
                }
            }
        });
    }

    public static interface BrowseOnClickListener {
        public void onClick(int position, View v);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    public BrowseRow getRow(int position) {
        return rows.get(position);
    }

    public boolean browseTo(String pathname) {
        return browseTo(pathname, -1, "");
    }

    /**
     * Follows the same listing rules as BrowseListAdapter.browseTo. completeRows and currentFolder
     * are updated only when the path is a directory whose listing succeeds. Otherwise rows holds
     * at most the "..." row, and the method returns false only when listFiles fails.
     */
    public boolean browseTo(String pathname, int numCue, String cuePath) {
        File file = new File(pathname);
        rows.clear();

        if(pathname.compareTo("/") != 0)
            rows.add(new BrowseRow(BrowseRow.DIR, "...", file.getParent()));
                if(file.isDirectory()) {
            File[] files = file.listFiles(new BrowseFilter(numCue, cuePath));

            if(files == null) {
                return false;
            }


            // Folders come in a first pass and files in a second, so the sort can split the list
            // at the first FILE row.
            for(int i=0; i<files.length; i++)
            if(files[i].isDirectory())
                    rows.add(new BrowseRow(BrowseRow.DIR, files[i].getName(), file.getAbsolutePath()));

            if(onlyFolder == false) {
                for(int i=0; i<files.length; i++) {
                    if(files[i].isFile()) {

                        String filename = files[i].getName();
                        // The extension is taken from the last dot and compared
                        // case-insensitively; names without a dot are skipped.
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

            // rows now refers to the new ArrayList returned by the sort, and completeRows gets its
            // own copy so that filtering rows cannot change it.
            rows = sortVectorByAlphabet(rows);
            currentFolder = pathname;

            completeRows=new ArrayList<BrowseRow>(rows);
        }

        return true;
    }

    public String getCurrentFolder() {
        return currentFolder;
    }

    /**
     * The same two-range insertion sort as in BrowseListAdapter: folders before the first FILE
     * entry, then files, each ordered by compareToIgnoreCase. For example, "b", "A", "x.mp3"
     * yields "A", "b", "x.mp3".
     */
    private List<BrowseRow> sortVectorByAlphabet(List<BrowseRow> data) {
        List<BrowseRow> ret = new ArrayList<BrowseRow>();

        int preOffset = data.size();

        for(int i=0; i<data.size(); i++)
            if(data.get(i).getType() == BrowseRow.FILE) {
                preOffset = i;
                break;
            }

        for(int i=0; i<preOffset; i++) {
            BrowseRow outer = data.get(i);
            for(int j=0; j<ret.size(); j++) {
                String inner = ret.get(j).getName();

                int ch = outer.getName().compareToIgnoreCase(inner);
                if(ch < 0) {
                    ret.add(j, outer);
                    break;
                }
            }

            // ret.size() still equals i only when this row was not inserted, so the row is
            // appended as the largest so far.
            if(i >= ret.size()) {// * Last case
                ret.add(outer);
            }
        }

        for(int i=preOffset; i<data.size(); i++) {
            BrowseRow outer = data.get(i);
            for(int j=preOffset; j<ret.size(); j++) {
                String inner = ret.get(j).getName();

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
     * Looks up card_row, icon and text once per created view, so any layout passed in must contain
     * all three ids.
     */
    public class BrowseRecycleHolder extends RecyclerView.ViewHolder {
        public CardView card;
        public ImageView icon;
        public TextView  text;

        public BrowseRecycleHolder(View itemView) {
            super(itemView);

            card = (CardView) itemView.findViewById(R.id.card_row);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            text  = (TextView) itemView.findViewById(R.id.text);
        }
    }
}
