/*
 * Shows the preference screen from settingpreference in the orientation stored under the viewlist
 * key, and keeps the storage preference's summary showing the saved folder path.
 */
package com.tellavel.tools.mp3cutter;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingPref extends PreferenceActivity {
	Preference storagePref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// "l" selects landscape. Any other value, including the default "p" when the key is unset,
		// selects portrait.
		String orientation = PreferenceManager.getDefaultSharedPreferences(this).getString(
				getString(R.string.viewlist), "p");
		if (orientation.compareTo("l") == 0)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		addPreferencesFromResource(R.xml.settingpreference);

		// A zero (transparent) cache colour hint stops the list from painting a solid backdrop
		// while it scrolls.
		getListView().setCacheColorHint(0);

		storagePref = findPreference("storage");
	}

	@Override
	public void onResume() {
		super.onResume();

		// The summary is read here rather than in onCreate, so a folder saved under "storage"
		// while this screen was in the background shows when it returns. storagePref is null when
		// the XML has no "storage" key.
		if(storagePref != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			String folder = prefs.getString("storage", "/sdcard/media/audio/");
			storagePref.setSummary(folder);
		}
	}
}
