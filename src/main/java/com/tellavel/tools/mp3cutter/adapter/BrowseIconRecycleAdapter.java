/*
 * Reuses BrowseRecycleAdapter's listing, filtering and binding unchanged, and differs only in
 * inflating each item from the rcell layout instead of rrow. That layout must contain views with
 * the ids card_row, icon and text, because BrowseRecycleHolder looks them up and onBindViewHolder
 * uses all three.
 */
package com.tellavel.tools.mp3cutter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellavel.tools.mp3cutter.R;

public class BrowseIconRecycleAdapter extends BrowseRecycleAdapter {
    public BrowseIconRecycleAdapter(Context _context, boolean onlyFolder) {
        super(_context, onlyFolder);
    }

    @Override
    public BrowseRecycleHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rcell, parent, false);
        BrowseRecycleHolder viewHolder = new BrowseRecycleHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BrowseRecycleHolder holder, int position) {
        super.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }
}
