/*
 * An ArrayAdapter that lists the media store's audio rows for a ListView, one music_row per entry
 * with title, artist, album, duration clock and type icon. The rows come from the same scan and
 * filter as MusicRecycleAdapter (filterMode -1 keeps every row, 0 starts with, 1 contains).
 * getCount, getRow and getView all read rows rather than ArrayAdapter's own storage.
 */
package com.tellavel.tools.mp3cutter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellavel.tools.mp3cutter.R;
import com.tellavel.tools.mp3cutter.others.Encoder;

import java.util.List;

public class MusicListAdapter extends ArrayAdapter<Object> {

	private List<MusicRow> rows;

	public MusicListAdapter(Context _context, int textViewResourceId, int filterMode, String filter) {
		super(_context, textViewResourceId);
		rows = MusicRecycleAdapter.scanRows(_context, filterMode, filter);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(R.layout.music_row, parent, false);

		MusicRow music = rows.get(position);
		((TextView) row.findViewById(R.id.text_mrow_title)).setText(music.getTitle());
		((TextView) row.findViewById(R.id.text_mrow_artist)).setText(music.getArtist());
		((TextView) row.findViewById(R.id.text_mrow_album)).setText(music.getAlbum());
		((TextView) row.findViewById(R.id.text_mrow_duration))
				.setText(Encoder.convertToClock(music.getDuration()));

		ImageView icon = (ImageView) row.findViewById(R.id.img_mrow_icon);
		switch (music.getType()) {
		case MusicRow.TYPE_RINGTONE:
			icon.setImageResource(R.drawable.icon_ringtone);
			break;
		case MusicRow.TYPE_NOTIFICATION:
			icon.setImageResource(R.drawable.icon_notification);
			break;
		case MusicRow.TYPE_ALARM:
			icon.setImageResource(R.drawable.icon_alarm);
			break;
		default:
			icon.setImageResource(R.drawable.icon_music);
		}

		return row;
	}

	public int getCount() {
		return rows.size();
	}

	public MusicRow getRow(int position) {
		return rows.get(position);
	}
}
