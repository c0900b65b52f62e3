/*
 * Shows one tutorial page chosen by tipType in a dialog titled "Tutorial" that closes when the
 * user touches outside it. The context must be an Activity.
 */
package com.tellavel.tools.mp3cutter.others;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellavel.tools.mp3cutter.R;

public class TipsDialog extends Dialog {

	private Context context;
	
	public TipsDialog(Context _context, int tipType) {
		super(_context);
		
		context = _context;
		
		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
		int layoutResId = R.layout.tips_toast_no_tips;
		int rootResId = R.id.tips_toast_no_tips_root;
		
		// tipType 0 to 3 picks a page; any other value keeps the tips_toast_no_tips defaults.
		switch ( tipType ) {
		case 0:
			layoutResId = R.layout.tips_toast_open_media;
			rootResId = R.id.tips_toast_open_media_root;
			break;
		case 1:
			layoutResId = R.layout.tips_toast_start_record;
			rootResId = R.id.tips_toast_start_record_root;
			break;
		case 2:
			layoutResId = R.layout.tips_toast_start_cut;
			rootResId = R.id.tips_toast_start_cut_root;
			break;
		case 3:
			layoutResId = R.layout.tips_toast_cut_process;
			rootResId = R.id.tips_toast_cut_process_root;
			break;
		}
		
		// The root is looked up in the Activity's current view; if no view has that id, root is
		// null and inflate returns the new layout unattached.
		View layout = inflater.inflate(layoutResId, (ViewGroup)(((Activity)context).findViewById(rootResId)));
		
		setTitle("Tutorial");
		setContentView(layout);
		setCanceledOnTouchOutside(true);
	}

}
