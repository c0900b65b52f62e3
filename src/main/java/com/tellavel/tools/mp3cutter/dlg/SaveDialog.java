/*
 * Asks for a file name in a fixed folder, its artist and album, a save-as category and a
 * set-as-default flag, then reports to the calling activity through
 * onDialogResult(this, MP3Cutter.DIALOG_SAVE). The caller opens it with show(defaultName). In
 * the callback it checks isSaveSelected before reading
 * getInputText, getArtist, getAlbum, getSelectedSaveAs, isSetAsDefault and getSelectedTone. If a
 * file with that name already exists, the user is asked to confirm the overwrite before anything
 * is reported. The context must be an activity that implements ActivityWithDialog.
 * Built with newFile false (for a file that already exists and only gets a save-as category),
 * the name, artist, album and default fields are hidden and no overwrite question is asked.
 */
package com.tellavel.tools.mp3cutter.dlg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.tellavel.tools.mp3cutter.MP3Cutter;
import com.tellavel.tools.mp3cutter.R;
import com.tellavel.tools.mp3cutter.data.Tone;
import com.tellavel.tools.mp3cutter.interfc.ActivityWithDialog;

import java.io.File;

public class SaveDialog extends Dialog {

	public static final int MUSIC = 0;
	public static final int RINGTONE = 1;
	public static final int NOTIFICATION = 2;
	public static final int ALARM = 3;
	
	/**
	 * Destination folder; the typed name is joined to it with "/" and ".mp3".
	 */
	private String path;
	private Context context;
	private EditText editInput;
	private EditText editArtist;
	private EditText editAlbum;
	private boolean newFile;
	private Button btnSave;
	private Button btnCancel;
	private Spinner spinSaveAs;
	private CheckBox setAsDefault;
	
	/**
	 * False until a save is confirmed; the Cancel button resets it.
	 */
	private boolean isSaveSelected;
	
	public SaveDialog(Context _context, String _path, String _artist, String _album) {
		this(_context, _path, _artist, _album, true);
	}
	
	public SaveDialog(Context _context, String _path, String _artist, String _album, boolean _newFile) {
		super(_context);
		
		setTitle("MP3 Cutter");
		context = _context;
		path = _path;
		newFile = _newFile;
		
		setContentView(R.layout.input_dialog);
		
		editInput = findViewById(R.id.edit_input_dlg);
		editArtist = findViewById(R.id.edit_artist_input_dlg);
		editArtist.setText(_artist);
		editAlbum = findViewById(R.id.edit_album_input_dlg);
		editAlbum.setText(_album);
		btnSave = findViewById(R.id.btn_save_input_dlg);
		btnSave.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v) {
        		
        		onClick_SaveButton(v);
        	}
        });
		
		btnCancel = findViewById(R.id.btn_cancel_input_dlg);
		btnCancel.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v) {
        		isSaveSelected = false;
        		endDialog();
        	}
        });
		
		spinSaveAs = findViewById(R.id.spin_save_as);
		ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(context, R.array.save_as_list, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinSaveAs.setAdapter(adapter);
		
		setAsDefault = findViewById(R.id.cb_default);
		
		if (!newFile) {
			editInput.setVisibility(View.GONE);
			editArtist.setVisibility(View.GONE);
			editAlbum.setVisibility(View.GONE);
			setAsDefault.setVisibility(View.GONE);
		}
	}
	
	private void onClick_SaveButton(View v)
	{
		// This is the same name getInputText returns, so the file checked here is the one the
		// caller will write.
		File file = new File(path + "/" + editInput.getText() + ".mp3");
		
		if ( newFile && file.isFile() ) {
			// This dialog is hidden while the question shows. Yes reports a save; Cancel reopens
			// this dialog with the typed name kept.
			dismiss();
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
	    	alert.setMessage(context.getString(R.string.warning_file))
	    		 .setCancelable(false)
	    		 .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   isSaveSelected = true;
	            	   dialog.dismiss();
	            	   endDialog();
	               }
	    		 })
	    		 .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	                    show(editInput.getText().toString());
	               }
	    		 });
	    	alert.show();
	    	
		} else {
			// No existing file, so the save is reported at once; endDialog does not close this
			// dialog.
			isSaveSelected = true;
			endDialog();
		}
	}
	
	public boolean isSaveSelected()
	{
		return isSaveSelected;
	} 
	
	/**
	 * Only notifies the activity; it does not dismiss the dialog.
	 */
	private void endDialog()
	{
		((ActivityWithDialog)context).onDialogResult(this, MP3Cutter.DIALOG_SAVE);
	}
	
	public String getInputText()
	{
		// ".mp3" is appended here, so the user types the name without an extension.
		return editInput.getText().toString() + ".mp3";
	}
	
	/**
	 * The text is set before showing, so reopening after Cancel keeps what was typed.
	 */
	public void show(String defaultInput)
	{
		editInput.setText(defaultInput);
		show();
	}
	
	public int getSelectedSaveAs()
	{
		return spinSaveAs.getSelectedItemPosition();
	}
	
	public boolean isSetAsDefault()
	{
		return setAsDefault.isChecked();
	}
	
	public String getArtist()
	{
		return editArtist.getText().toString();
	}
	
	public String getAlbum()
	{
		return editAlbum.getText().toString();
	}
	
	/**
	 * A new Tone labelled with the typed name when the tone-list entry is chosen, else null. Its
	 * file is left empty: the caller sets it once it knows where the file is.
	 */
	public Tone getSelectedTone()
	{
		// The fifth save-as entry, code 4, is the tone list.
		if (getSelectedSaveAs() != 4)
			return null;
		return new Tone(Tone.TONE_APP_NOTIFICATION, "", editInput.getText().toString(), "");
	}

}
