/*
 * A dialog that collects a filter: a mode picked from R.array.filter_names and free text. Both
 * buttons report through BrowseActivity.onDialogResult with id 1, passing the dialog itself. The
 * activity then reads isOkSelected, getSelectedMode and getFilterString from it. The context
 * passed in must be a BrowseActivity, or the cast in the constructor throws ClassCastException.
 */
package com.tellavel.tools.mp3cutter.others;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.tellavel.tools.mp3cutter.BrowseActivity;
import com.tellavel.tools.mp3cutter.R;

public class FilterDialog extends Dialog {

	private BrowseActivity context;
	private boolean isOkSelected;
	
	private Spinner spinMode;
	private EditText editText;
	private Button btnOk;
	private Button btnCancel;
	
	public FilterDialog(Context _context) {
		super(_context);
		
		context = (BrowseActivity)_context;
		
		setContentView(R.layout.filter_dialog);
		
		setTitle(context.getString(R.string.filter_title));
		
		isOkSelected = false;
		
		editText = findViewById(R.id.filter_edit_text);
		
		btnOk = findViewById(R.id.filter_btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v) {
        		onClick_btnOk(v);
        	}
        });
		
		btnCancel = findViewById(R.id.filter_btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v) {
        		onClick_btnCancel(v);
        	}
        });
		
		spinMode = findViewById(R.id.filter_spin_mode);
		ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(context, R.array.filter_names, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinMode.setAdapter(adapter);
		// The second entry of filter_names is preselected.
		spinMode.setSelection(1);
	}
	
	private void onClick_btnOk(View v)
	{
		dismiss();
		// The flag is set before the callback, so the activity reads true.
		isOkSelected = true;
	
		/* give signal when dialog ends */
		context.onDialogResult(BrowseActivity.DIALOG_FILTER, this);
	}
	
	private void onClick_btnCancel(View v)
	{
		// On cancel the flag is reset before notifying, and the dialog closes only after the
		// callback returns.
		isOkSelected = false;
		
		context.onDialogResult(BrowseActivity.DIALOG_FILTER, this);
		dismiss();
	}
	
	public boolean isOkSelected()
	{
		return isOkSelected;
	}
	
	/**
	 * Returns the spinner position, an index into filter_names.
	 */
	public int getSelectedMode()
	{
		return spinMode.getSelectedItemPosition();
	}
	
	public String getFilterString()
	{
		return editText.getText().toString();
	}
	
	
}
