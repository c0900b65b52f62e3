/*
 * Lets the user pick several MP3 files, then joins their audio into one new MP3 on a background
 * thread. Picked files come back from the browsing activity into fileItems, and the save dialog's
 * choices go into the fields that run() then reads. Each source is trimmed to its audio range by
 * getIndex and copied in list order, after which one ID3v1 tag is appended and the result is
 * registered with the media store. isRunning is set before the worker starts and cleared when it
 * ends, so only one merge runs at a time.
 */
package com.tellavel.tools.mp3cutter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.tellavel.tools.mp3cutter.dlg.SaveDialog;
import com.tellavel.tools.mp3cutter.interfc.ActivityWithDialog;
import com.tellavel.tools.mp3cutter.others.Encoder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

public class Merge extends Activity implements Runnable, ActivityWithDialog {

	/**
	 * Holds one picked file; path and name are joined with no separator, so path carries its own
	 * trailing separator.
	 */
	private class FileItem {
		public String path;
		public String name;

		public FileItem(String path, String name) {
			this.path = path;
			this.name = name;
		}
	}

	/**
	 * Byte range [start, end) of a file's audio frames, as computed by getIndex.
	 */
	private class Mp3Index {
		public long start;
		public long end;

		public Mp3Index(long start, long end) {
			this.start = start;
			this.end = end;
		}
	}

	@SuppressLint("SdCardPath")
	private String STORAGE = "/sdcard";
	Button btnMerge;
	ListView listItems;
	private Vector<FileItem> fileItems;
	private boolean isRunning;

	private String newFileName;
	private int saveAs;
	private String filePath;
	private boolean setAsDefault;
	private String artist;

	/**
	 * Request code for the file browser; onActivityResult does not check it, so any returned
	 * intent with a path is handled.
	 */
	private int BROWSE_ACTIVITY = 1212;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.merge1);

		STORAGE = Environment.getExternalStorageDirectory().getPath();
		isRunning = false;
		setAsDefault = false;
		artist = "";

		fileItems = new Vector<FileItem>();

		listItems = findViewById(R.id.list_items);
		btnMerge = findViewById(R.id.btn_merge);
		btnMerge.setEnabled(false);
		btnMerge.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClick_btnMerge();
			}
		});

		Button btnCancel = findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Button btnAdd = findViewById(R.id.btn_add);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClick_btnAdd();
			}
		});
		
		Button btnClear = findViewById(R.id.btn_clear);
		btnClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClick_btnClear();
			}});
		
		AdView mAdView = findViewById(R.id.ad);
		// The ad view is hidden when the app-level flag is set; otherwise a request is built and
		// loaded.
		if (MyApp.getInstance().isLuminateEnabled()) {
			mAdView.setVisibility(View.GONE);
		} else {
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
					.addTestDevice("85D2A2D869B9C68FBBA10CEF9212C0CB").build();
			mAdView.loadAd(adRequest);
		}

	}
	
	/**
	 * Empties the list and disables merging, since a merge needs at least two entries.
	 */
	public void onClick_btnClear(){
		fileItems.removeAllElements();
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(Merge.this, android.R.layout.simple_list_item_1, new String[0]);
		listItems.setAdapter(adapter);
		
		btnMerge.setEnabled(false);
	}

	public void onClick_btnAdd() {
		Intent intent = new Intent(this, BrowsingActivity.class);
		intent.putExtra("FOR_RESULT", true);
		startActivityForResult(intent, BROWSE_ACTIVITY);
	}

	/**
	 * Merge is only enabled once two files are listed, so element 0 always exists here.
	 */
	public void onClick_btnMerge() {
		
		if (!isRunning) {

			SaveDialog dlg = new SaveDialog(this, STORAGE + "/", "MP3 Cutter", "MP3 Cutter");
			String defaultName = getString(R.string.save_as_default_name)
					+ fileItems.elementAt(0).name;
			// Drops the last four characters, the ".mp3" of the first file's name, to seed the
			// dialog.
			dlg.show(defaultName.substring(0, defaultName.length() - 4));
			
		} else {
			showMessage("There is a merging process on going! Please wait or restart the app.");
		}
	}

	// Appends a 128-byte ID3v1 tag to the output
	private void createId3v1(FileOutputStream out, String fullPath) throws Exception {
		
		// Builds the 128-byte layout in order: "TAG" (3), title (30), artist (30), artist again in
		// the album slot (30), four characters in the year slot, comment (30) and one genre byte.
		out.write("TAG".getBytes());
		
		String songName = "Unknown song";
		
		// Strips the extension and keeps the text after the last '/', e.g.
		// "/sdcard/media/audio/mix.mp3" gives "mix"; otherwise the title stays "Unknown song".
		String path = fullPath.substring(0, fullPath.length() - 4);
		int idx = path.lastIndexOf('/');
		
		idx++;
		if ((idx > 1) && (idx < path.length())) {
			songName = path.substring(idx);
			if (songName.length() > 30) {
				songName = songName.substring(0, 30);
			}
		}

		// Each field is padded with zeros, or cut, to exactly 30 bytes.
		out.write(Arrays.copyOf(songName.getBytes(), 30));

		if (artist.length() > 30) {
			artist = artist.substring(0, 30);
		}
		out.write(Arrays.copyOf(artist.getBytes(), 30));

		out.write(Arrays.copyOf(artist.getBytes(), 30));

		out.write(("2012").getBytes());

		String comment = "Created by Android MP3 Cutter";
		out.write(comment.getBytes());
		// The comment is 29 characters, so one zero byte pads it to 30.
		for (int i = comment.length(); i < 30; i++) {
			out.write(0);
		}
		out.write(37);

	}

	public void onDialogResult(Dialog dlg, int dialogId) {
		if (dialogId == MP3Cutter.DIALOG_SAVE) {
			
			SaveDialog saveDlg = ((SaveDialog) dlg);

			if (saveDlg.isSaveSelected()) {

				this.newFileName = saveDlg.getInputText();
				this.saveAs = saveDlg.getSelectedSaveAs();
				this.setAsDefault = saveDlg.isSetAsDefault();
				this.artist = saveDlg.getArtist();

				// saveAs 1, 2 and 3 add a ringtones, notifications or alarms subfolder; any other
				// value keeps the file in media/audio/ itself.
				this.filePath = STORAGE + "/media/audio/";
				switch (this.saveAs) {
				case SaveDialog.RINGTONE:
					filePath += "ringtones/";
					break;
				case SaveDialog.NOTIFICATION:
					filePath += "notifications/";
					break;
				case SaveDialog.ALARM:
					filePath += "alarms/";
				}

				// The folder must exist before the worker opens the output file in it.
				checkTheNewFolder(filePath);
				// Set before the thread starts so a second tap on Merge is refused until run()
				// clears it.
				isRunning = true;

				new Thread(this).start();

				dlg.dismiss();

			} else {
				dlg.dismiss();
			}

		}
	}

	private void checkTheNewFolder(String filePath) {

		try {
			// Removes the trailing '/' before creating the directory chain; failures are ignored.
			File folder = new File(filePath.substring(0, filePath.length() - 1));
			if (!folder.exists()) {
				folder.mkdirs();
			}
		} catch (Exception e) {
		}

	}

	private void showMessage(String msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg).setCancelable(false)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();

		alert.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		String path;
		String name;

		if (intent == null)
			return;

		// Only an intent carrying PATH is handled; a name with no dot, or a dot at position 0, is
		// silently ignored.
		path = intent.getStringExtra("PATH");
		if (path != null) {
			name = intent.getStringExtra("NAME");
			int idx = name.lastIndexOf(".");
			if (idx > 0) {
				String extension = name.substring(idx);
				if (extension.compareToIgnoreCase(".mp3") != 0) {
					Toast.makeText(this, "Failed! Only MP3 files are supported.", Toast.LENGTH_LONG)
							.show();
				} else {

					// Remembers the folder so later browsing can start from it.
					this.storePath(path);

					this.fileItems.add(new FileItem(path, name));
					// The adapter is rebuilt from the whole list each time, so the view always
					// shows fileItems in merge order.
					String list[] = new String[this.fileItems.size()];
					for (int i = 0; i < this.fileItems.size(); i++) {
						list[i] = this.fileItems.elementAt(i).name;
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(Merge.this, 
							                       android.R.layout.simple_list_item_1, list);
					listItems.setAdapter(adapter);

					// Two files are the minimum for a merge.
					if (fileItems.size() > 1) {
						btnMerge.setEnabled(true);
					}

				}
			}
		}

	}

	// Returns the audio range of the file, excluding a leading ID3v2 and a trailing ID3v1 tag
	public Mp3Index getIndex(String path) {

		long start = 0;
		long end;
		byte id3[] = new byte[10];
		FileInputStream in = null;
		File f = new File(path);

		try {
			in = new FileInputStream(f);

			// Files shorter than 10 bytes skip the ID3v2 check and keep start at 0.
			if (in.read(id3) == 10) {
				String header = new String(id3);
				if (header.substring(0, 3).compareTo("ID3") == 0) {
					// ID3v2 size is stored as four 7-bit bytes
					String size = Encoder.bytesToBinString(id3, 6, 10);
					// Drops the top bit of each 8-character group and reads the rest as one 28-bit
					// number, then adds the 10-byte header; bytes 00 00 02 01 give 2*128+1 = 257,
					// so start = 267.
					start = Integer.parseInt(String.format("%s%s%s%s", size.substring(1, 8),
							size.substring(9, 16), size.substring(17, 24),
							size.substring(25, 32)), 2) + 10;
				}
			}

			end = f.length();
			// Ten bytes are already read, so this lands at end-128, the start of a possible ID3v1
			// tag.
			in.skip(end - 128 - 10);
			in.read(id3);
			String header = new String(id3);
			if (header.substring(0, 3).compareTo("TAG") == 0) {
				end -= 128;
			}

			in.close();

		} catch (Exception e) {
			// Any read error yields null rather than a partial range.
			try {
				if (in != null) in.close();
			} catch (IOException ignored) {
			}
			return null;
		}

		return new Mp3Index(start, end);
	}

	private void copyFile(FileOutputStream out, FileInputStream in, long start, long end)
			throws java.io.IOException {
		byte buff[] = new byte[1000];
		int len;
		// Moves to the audio start, then copies in chunks of up to 1000 bytes; for start 267 and
		// end 1767 it reads 1000 and then 500 bytes.
		in.skip(start);
		while (start < end) {
			len = buff.length;
			// Shortens the last chunk so nothing at or past end, such as a trailing tag, is
			// copied.
			if (end < (start + len)) {
				len = (int) (end - start);
			}
			len = in.read(buff, 0, len);
			out.write(buff, 0, len);
			start += len;
		}
	}

	public void run() {

		FileOutputStream out;
		FileInputStream in;
		Mp3Index index;

		File f = new File(filePath, newFileName);
		try {
			out = new FileOutputStream(f);
			// Sources are concatenated in list order, each without its own tags, so the single tag
			// written afterwards is the only ID3v1 tag in the output.
			for (int i = 0; i < fileItems.size(); i++) {
				FileItem item = fileItems.elementAt(i);
				String fullPath = item.path + item.name;
				index = getIndex(fullPath);
				in = new FileInputStream(new File(fullPath));
				copyFile(out, in, index.start, index.end);
				in.close();
			}
			createId3v1(out, filePath + newFileName);
			out.close();

			// Registration happens only after the tag is written, so the recorded size covers the
			// whole file.
			notifyMediaScanner();
			// The dialog must be shown on the UI thread because run() executes on the worker.
			runOnUiThread(new Runnable() {
				public void run() {
					showMessage("Success! Merged file is stored at: " + filePath);
				}
			});
		} catch (Exception e) {
			Log.e("MP3", String.valueOf(e.getMessage()));
			final String err = e.getMessage();
			runOnUiThread(new Runnable() {
				public void run() {
					showMessage(err);
				}
			});
		}

		// Cleared on both success and failure so a new merge can start.
		isRunning = false;
	}

	private void notifyMediaScanner() {
		File f = new File(filePath, newFileName);

		ContentValues values = new ContentValues();

		values.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());

		// Title is the file name without extension, cut to 30 characters; "my long merged ringtone
		// file name.mp3" becomes "my long merged ringtone file n".
		String title = newFileName;
		int i = newFileName.lastIndexOf('.');
		if (i > 0) {
			title = newFileName.substring(0, i);
		}
		title = title.length() > 30 ? title.substring(0, 30) : title;
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.SIZE, f.length());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

		values.put(MediaStore.Audio.Media.ARTIST, "MP3Cutter");

		// TYPE_ALL stays for plain music; it is only used below when setAsDefault is true.
		int type = RingtoneManager.TYPE_ALL;
		boolean isRingtone = false;
		boolean isNotification = false;
		boolean isAlarm = false;
		boolean isMusic = false;

		switch (this.saveAs) {
		case SaveDialog.RINGTONE:
			type = RingtoneManager.TYPE_RINGTONE;
			isRingtone = true;
			break;
		case SaveDialog.NOTIFICATION:
			type = RingtoneManager.TYPE_NOTIFICATION;
			isNotification = true;
			break;
		case SaveDialog.ALARM:
			type = RingtoneManager.TYPE_ALARM;
			isAlarm = true;
			break;
		default:
			isMusic = true;
		}

		values.put(MediaStore.Audio.Media.IS_RINGTONE, isRingtone);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, isNotification);
		values.put(MediaStore.Audio.Media.IS_ALARM, isAlarm);
		values.put(MediaStore.Audio.Media.IS_MUSIC, isMusic);

		Uri uri = MediaStore.Audio.Media.getContentUriForPath(f.getAbsolutePath());

		// The media store refuses a file path (_data) from an app, so the scanner registers the
		// file and hands back the URI the default-ringtone setting refers to.
		final int defaultType = type;
		MediaScannerConnection.scanFile(this, new String[] { f.getAbsolutePath() }, null, (path, finalUri) -> {
			// Makes the new file the system default for the chosen sound type.
			if (this.setAsDefault) {
				RingtoneManager.setActualDefaultRingtoneUri(this, defaultType, finalUri);
			}
		});
	}

	private void storePath(String path) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = prefs.edit();
		// Stored under "last_path" in the default shared preferences; commit writes it
		// synchronously.
		ed.putString("last_path", path);
		ed.commit();

	}

}
