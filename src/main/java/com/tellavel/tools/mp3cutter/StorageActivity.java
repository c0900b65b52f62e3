/*
 * Lets the user pick a folder on external storage and saves it under the "storage" preference key.
 * init resolves the starting folder and wires up the list, grid, spinner and buttons. Choosing a
 * mode in the spinner builds a folders-only BrowseListAdapter for currentFolder and shows it in
 * either the list or the grid. Clicks on folder rows move currentFolder and re-list the same
 * adapter, and textLocation always shows the folder being viewed. Done saves that shown path,
 * while the second button saves the default media/audio path instead; both then close the screen.
 */
package com.tellavel.tools.mp3cutter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellavel.tools.mp3cutter.adapter.BrowseListAdapter;
import com.tellavel.tools.mp3cutter.adapter.BrowseRow;

import java.io.File;

public class StorageActivity extends Activity {
    private TextView textLocation;
    private ListView listBrowse;
    private GridView gridBrowse;
    private Spinner spinBrowseMode;
    private Button btnDone;
    private Button btnDefault;
    /**
     * Folder being viewed. onListItemClick extends or replaces it, and the spinner callback
     * re-lists from it.
     */
    private String currentFolder;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        init(icicle);
    }

    private void storePath(final String folderPath) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StorageActivity.this);
        SharedPreferences.Editor editor=prefs.edit();
        editor.putString("storage", folderPath);

        // commit writes synchronously, so the value is stored before the button handlers call
        // finish.
        editor.commit();
    }

    private void init(Bundle icicle) {
        this.setContentView(R.layout.storagelist);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A saved path that no longer exists, or that names a file, falls back to the external
        // storage root.
        String folder = prefs.getString("storage", Environment.getExternalStorageDirectory().getAbsolutePath() + "/media/audio/");
        currentFolder = folder;

        File dir = new File(folder);

        if(!dir.exists()) {
            currentFolder = Environment.getExternalStorageDirectory().getPath();
        } else if(!dir.isDirectory()) {
            currentFolder = Environment.getExternalStorageDirectory().getPath();
        }

        textLocation = findViewById(R.id.text_location);

        listBrowse = findViewById(R.id.list_browse);
        listBrowse.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(parent, view, position, id);
            }
        });

        gridBrowse = findViewById(R.id.grid_browse);
        gridBrowse.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(parent, view, position, id);
            }
        });


        spinBrowseMode = findViewById(R.id.spin_browse_mode);
        ArrayAdapter modeAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, new String[] { "List", "Icon" });
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinBrowseMode.setAdapter(modeAdapter);
        // Nothing in init lists the folder directly. The first listing appears when the spinner
        // reports its initial selection after its adapter is set, and every later mode change
        // rebuilds the adapter at currentFolder.
        spinBrowseMode.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                startFileBrowserMode(currentFolder);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                spinBrowseMode.setSelection(0);
            }
        });

        btnDone = findViewById(R.id.btn_done);
        btnDone.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                onClick_btnDone();
            }
        });

        btnDefault = findViewById(R.id.btn_default);
        btnDefault.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                onClick_btnDefault();
            }
        });
    }

    ///////////////////////////////// button logic
    private void onClick_btnDone() {
        // Saves whatever textLocation shows with a slash appended, e.g. "/sdcard/Music" is stored
        // as "/sdcard/Music/".
        storePath(textLocation.getText().toString()+"/");
        finish();
    }

    private void onClick_btnDefault() {
        // Writes the default media/audio path under external storage instead of keeping the old
        // value, so this button resets the choice.
        storePath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/media/audio/");
        finish();
    }

    ///////////////////////////////////// ListView logic
    private void startFileBrowserMode(String path) {
        // The true argument builds a folders-only adapter, so files never appear in this picker.
        BrowseListAdapter adapter = new BrowseListAdapter(StorageActivity.this, R.id.text, true);

        adapter.browseTo(path);
        // Every path except "/" gets a "..." row, so a zero count happens only for "/". The alert
        // then closes the activity once it is dismissed.
        if(adapter.getCount() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.browsing_failure))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finish();
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        textLocation.setVisibility(TextView.VISIBLE);
        textLocation.setText(path);
        setListAdapter(adapter);
    }

    /**
     * Spinner positions equal the adapter mode constants (0 for list, 1 for icon), so the selected
     * position picks both the view to show and the layout getView inflates. mode is set before
     * setAdapter so the first rows already use the right layout.
     */
    private void setListAdapter(ArrayAdapter adapter) {
        if(spinBrowseMode.getSelectedItemPosition() == BrowseListAdapter.MODE_ICON) {
            ((BrowseListAdapter) adapter).mode = BrowseListAdapter.MODE_ICON;

            listBrowse.setVisibility(ListView.GONE);
            gridBrowse.setAdapter(adapter);
            gridBrowse.setVisibility(GridView.VISIBLE);
        } else {
            ((BrowseListAdapter) adapter).mode = BrowseListAdapter.MODE_LIST;

            gridBrowse.setVisibility(GridView.GONE);
            listBrowse.setAdapter(adapter);
            listBrowse.setVisibility(ListView.VISIBLE);
        }
    }

    private void onListItemClick(AdapterView parent, View v, int position, long id) {
        // Reads back the adapter of whichever view is current, which is the one
        // startFileBrowserMode created, so navigation reuses it rather than building a new one.
        BrowseListAdapter adapter = (BrowseListAdapter) getListAdapter();
        BrowseRow row = adapter.getRow(position);
        if(row.getType() == BrowseRow.DIR) {
            currentFolder = row.getPath();
            // The "..." row at index 0 stores the parent folder as its path, so browsing to that
            // path goes up. Any other folder row stores the folder it was listed in, so the child
            // path is that path plus the row's name. For example, at "/sdcard/media", clicking
            // "audio" gives "/sdcard/media/audio", and clicking "..." there returns to
            // "/sdcard/media". File rows are ignored.
            if(position == 0 && row.getName().compareTo("...") == 0) {
                adapter.browseTo(currentFolder);
            } else {
                adapter.browseTo(row.getPath() + "/" + row.getName());
                currentFolder += "/" + row.getName();
            }
            textLocation.setText(currentFolder);

            setListAdapter(adapter);
        }
    }

    /**
     * Follows the same spinner position as setListAdapter, so it returns the adapter of the view
     * that setListAdapter last filled.
     */
    private ArrayAdapter getListAdapter() {
        if(spinBrowseMode.getSelectedItemPosition() == BrowseListAdapter.MODE_ICON)
            return (ArrayAdapter) gridBrowse.getAdapter();
        return (ArrayAdapter) listBrowse.getAdapter();
    }
}
