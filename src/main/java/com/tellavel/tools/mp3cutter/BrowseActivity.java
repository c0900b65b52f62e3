/*
 * Lets the user pick an audio file, either from a music list built by MusicListAdapter or by
 * walking folders shown as a list or a grid, and hands the choice back to the calling activity as
 * a result. The spinner position (0 music, 1 list, 2 grid) decides which adapter is built and
 * which of the two views shows it. setListAdapter and getListAdapter both read that position, so
 * it must be set before either is called. On start the mode and folder come from the saved bundle,
 * or else from a preference; item clicks either open a folder or end the activity through
 * saveResult.
 */
package com.tellavel.tools.mp3cutter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.tellavel.tools.mp3cutter.adapter.BrowseListAdapter;
import com.tellavel.tools.mp3cutter.adapter.BrowseRow;
import com.tellavel.tools.mp3cutter.adapter.MusicListAdapter;
import com.tellavel.tools.mp3cutter.adapter.MusicRow;
import com.tellavel.tools.mp3cutter.others.FilterDialog;

public class BrowseActivity extends Activity {
	// the current folder
	private String currentFolder;
	
	private Spinner spinBrowseMode;
	private ListView listBrowse;
	private GridView gridBrowse;
	/**
	 * Flips on every press of the filter button; true while a filter dialog or filtered listing is
	 * active, and the button image follows it.
	 */
	private boolean isToolsPressed;
	private ImageButton btnTools;
	
	/**
	 * Dialog type code that onDialogResult acts on; any other code is ignored.
	 */
	public static final int DIALOG_FILTER	= 1;
	  
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC); // volume keys control the music stream
		
		// activate the view
		init(icicle);
	}
	
	// restore the browser mode and current folder
	private boolean restoreActivity(Bundle state) {
		// Returns true only for a saved mode of 0, 1 or 2; a missing "mode" reads as -1 and
		// returns false, so init falls back to the preference.
		boolean res = false;
		
		int position = state.getInt("mode", -1);
		currentFolder = state.getString("folder");
		if (currentFolder == null) currentFolder = "/sdcard";
		
		if (position == 0){
			startMusicBrowserMode();
			
			res = true;
		}else
		if (position == 1){
			startFileBrowserMode(currentFolder);
			
			res = true;
		}else
		if (position == 2){
			startFileBrowserMode(currentFolder);
			
			res = true;
		}
		
		if (res) {
			spinBrowseMode.setSelection(position);
		}
		
		return res;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// save the mode and current folder
		outState.putInt("mode", spinBrowseMode.getSelectedItemPosition());
		// These keys must match the ones read back in restoreActivity.
		outState.putString("folder", currentFolder);
	}
	
	/**
	 * Precondition: when the spinner is at 1 or 2 the adapter must be a BrowseListAdapter, or the
	 * cast throws; a music adapter at position 0 is never cast and goes to the ListView unchanged.
	 */
	private void setListAdapter(ArrayAdapter adapter){
		int pos = spinBrowseMode.getSelectedItemPosition();
		
		if (pos == 2){
			((BrowseListAdapter)adapter).mode = BrowseListAdapter.MODE_ICON; // grid view
			
			listBrowse.setVisibility(View.GONE);
			gridBrowse.setAdapter(adapter);
			gridBrowse.setVisibility(View.VISIBLE);
		}else
		if (pos == 1){
			((BrowseListAdapter)adapter).mode = BrowseListAdapter.MODE_LIST; // list view
		}
		
		// Music and list modes both use the ListView, so only one of the two views is ever visible
		// after this call.
		if (pos != 2){
			gridBrowse.setVisibility(View.GONE);
			listBrowse.setAdapter(adapter);
			listBrowse.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Returns whichever view's adapter matches the current spinner position, so the caller gets
	 * the adapter that is on screen in that mode.
	 */
	private ArrayAdapter getListAdapter(){
		if (spinBrowseMode.getSelectedItemPosition() == 2){
			return (ArrayAdapter)gridBrowse.getAdapter();
		}else{
			return (ArrayAdapter)listBrowse.getAdapter();
		}
	}
	
	private void init(Bundle state){
		setContentView(R.layout.browselist);
		
		currentFolder = "/sdcard";
		
		listBrowse = findViewById(R.id.list_browse);
		// Both views send clicks to onListItemClick, which dispatches on the spinner mode.
		listBrowse.setOnItemClickListener(new OnItemClickListener() {
		  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			  onListItemClick(parent, view, position, id);
		  }
		});
		
		gridBrowse = findViewById(R.id.grid_browse);
		gridBrowse.setOnItemClickListener(new OnItemClickListener() {
		  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			  onListItemClick(parent, view, position, id);
		  }
		});
		
		isToolsPressed = false;
		btnTools = findViewById(R.id.browse_btn_setting);
		btnTools.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onClick_btnTools(v);
			}
		});
		
		spinBrowseMode = findViewById(R.id.spin_browse_mode);
		ArrayAdapter<?> modeAdapter = ArrayAdapter.createFromResource(this, R.array.browser_names, android.R.layout.simple_spinner_item);
		modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinBrowseMode.setAdapter(modeAdapter);
		
		// Every selection builds a fresh adapter; list and grid both start at currentFolder and
		// differ only in how setListAdapter shows them.
		spinBrowseMode.setOnItemSelectedListener(new OnItemSelectedListener() {			
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0){ // music
					startMusicBrowserMode();
				}else
				if (position == 1){ // list
					startFileBrowserMode(currentFolder);
				}else{ // grid
					startFileBrowserMode(currentFolder);
				}
			}
			
			public void onNothingSelected(AdapterView<?> parent) {
				spinBrowseMode.setSelection(0);
			}
			
		});
		
		boolean restored = false;
		
		if (state != null){
			restored = restoreActivity(state);
		}
		
		if (!restored){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// An unset preference reads as "music"; "file" selects the list, and any other value
			// falls through to the grid.
			String view_string = prefs.getString(getString(R.string.browserlist), "music");
			if (view_string.compareTo("music") == 0) {
				spinBrowseMode.setSelection(0);
				startMusicBrowserMode();
			}else if (view_string.compareTo("file") == 0){
				spinBrowseMode.setSelection(1);
				startFileBrowserMode(currentFolder);
			}else{ // grid view
				spinBrowseMode.setSelection(2);
				startFileBrowserMode(currentFolder);
			}
		}
	}
	
	private void onClick_btnTools(View v){
		// Turning the filter off rebuilds the listing without a filter: music gets a new adapter
		// with mode -1 and empty text, while file modes re-browse the adapter's own folder.
		isToolsPressed = !isToolsPressed;
		
		if (isToolsPressed){
			btnTools.setImageResource(R.drawable.filter_icon_on);
			
			FilterDialog dlg = new FilterDialog(this);
			dlg.show();
		}else{
			btnTools.setImageResource(R.drawable.filter_icon);
			
			if (spinBrowseMode.getSelectedItemPosition() == 0){ // music
				MusicListAdapter musicAdapter = new MusicListAdapter(this, android.R.layout.simple_list_item_1, -1, "");
				setListAdapter(musicAdapter);
			}else{
				BrowseListAdapter adapter = (BrowseListAdapter)getListAdapter();
				
				// Uses the adapter's folder rather than the currentFolder field.
				String folder = adapter.getCurrentFolder();
				adapter.browseTo(folder);
				
				setListAdapter(adapter);
			}
		}
	}
	
	private void startMusicBrowserMode(){
		MusicListAdapter musicAdapter = new MusicListAdapter(this, android.R.layout.simple_list_item_1, -1, "");
		// An empty music query shows a warning and switches to file list mode at currentFolder.
		if (musicAdapter.getCount() > 0) {
			setListAdapter(musicAdapter);
		}else{
			// no result from the querying?
			showMusicWarningMessage(getString(R.string.music_browser_failure));
			
			spinBrowseMode.setSelection(1);
			startFileBrowserMode(currentFolder);
		}
	}
	
	// start file browser mode, use the starting position current folder
	private void startFileBrowserMode(String folder){
		// do sequential file browsing
		BrowseListAdapter adapter = new BrowseListAdapter(this, R.id.text);
		adapter.browseTo(folder);
		
		// An empty folder listing shows a dialog that can't be dismissed any other way; its OK
		// button ends the activity with RESULT_CANCELED. The empty adapter is still installed
		// below it.
		if (adapter.getCount() == 0){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.browsing_failure))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						
						cancelActivity();
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		setListAdapter(adapter);
	}
	
	private void cancelActivity(){
		setResult(RESULT_CANCELED);
		finish();
	}
	
	// mean file browsing
	private void onListItemClick_File(AdapterView parent, View v, int position, long id){
		// A directory row opens that folder; any other row ends the activity with that file.
		BrowseListAdapter adapter = (BrowseListAdapter)getListAdapter();
	    BrowseRow selectedRow = adapter.getRow(position);
	    
	    if (selectedRow.isDirectory()) {
	    	currentFolder = selectedRow.getPath();
	    	
	    	// The "..." row at position 0 carries the target folder in its path, so it is browsed
	    	// directly. Other directories join path and name: for example "/sdcard" and "Music"
	    	// give "/sdcard/Music", which also becomes currentFolder.
	    	if (position == 0 && selectedRow.getName().compareTo("...") == 0){
	    		adapter.browseTo(currentFolder);
	    	}else{
	    		adapter.browseTo(selectedRow.getPath() + "/" + selectedRow.getName());
	    		currentFolder += ("/" + selectedRow.getName());
	    	}
	    	
	    	setListAdapter(adapter);
	    } else{
			saveResult(selectedRow.getPath(), selectedRow.getName());
	    }
	}
	
	// mean music browsing
	private void onListItemClick_Music(AdapterView parent, View v, int position, long id){
		MusicListAdapter adapter = (MusicListAdapter)getListAdapter();
		MusicRow selectedRow = adapter.getRow(position);
		
		// Splits at the last slash: "/sdcard/Music/a.mp3" gives path "/sdcard/Music" and name
		// "a.mp3"; a path with no slash passes both as null.
		String absolutePath = selectedRow.getFilePath();
		int index = absolutePath.lastIndexOf('/');
		if (index != -1){
			String path = absolutePath.substring(0, index);
			String name = absolutePath.substring(index + 1);
			saveResult(path, name);
		}else{
			saveResult(null, null);
		}
	}
	
	public void onListItemClick(AdapterView parent, View v, int position, long id) {
		if (spinBrowseMode.getSelectedItemPosition() == 0){ // music
			onListItemClick_Music(parent, v, position, id);
		}else{
			onListItemClick_File(parent, v, position, id);
		}
	}
	
	
	// Send the selected file path as a result.
	public void saveResult(String path, String name) {
		// PATH always gets a trailing slash, so the caller can join PATH and NAME directly, for
		// example "/sdcard/Music/" and "a.mp3".
		Uri uri = Uri.parse("content://browse_mp3/");
		Intent data = new Intent(null, uri);
		
		data.putExtra("PATH", path + "/");
		data.putExtra("NAME", name);
		
		setResult(RESULT_OK, data);
		// Closes the browser so the result reaches the activity that started it.
		finish();
	}
	
	private void showMusicWarningMessage(String text){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(text)
			.setCancelable(true)
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * On OK, music mode builds a new adapter with the chosen mode and text, while file modes
	 * re-browse the current adapter's folder with the filter. An empty result is still installed,
	 * so the view clears, and a toast reports zero results.
	 */
	public void onDialogResult(int dlgType, Dialog dlg){
		if (dlgType == DIALOG_FILTER){
			if (((FilterDialog)dlg).isOkSelected()){ // if OK button is pressed
				int mode = ((FilterDialog)dlg).getSelectedMode();
				String text = ((FilterDialog)dlg).getFilterString();
				
				if (spinBrowseMode.getSelectedItemPosition() == 0){ // music
					// filtering in music content
					
					MusicListAdapter musicAdapter = new MusicListAdapter(this, android.R.layout.simple_list_item_1, mode, text);
					if (musicAdapter.getCount() > 0) {
						setListAdapter(musicAdapter);
					}else{
						setListAdapter(musicAdapter);
						
						Toast.makeText(this, "0 result", Toast.LENGTH_SHORT).show();
					}
				}else{ // list or grid content
					// filtering in list or grid
					
					BrowseListAdapter adapter = (BrowseListAdapter)getListAdapter();
					
					String folder = adapter.getCurrentFolder(); 
					adapter.browseTo(folder, mode, text);
					if (adapter.getCount() > 0){
						setListAdapter(adapter);
					}else{
						setListAdapter(adapter);
						
						Toast.makeText(this, "0 result", Toast.LENGTH_SHORT).show();
					}
				}
			}else{ // if Cancel button is pressed
				// Cancel runs the button toggle again, which turns isToolsPressed back to false
				// and restores the unfiltered listing.
				onClick_btnTools(btnTools);
			}
		}
	}
}
