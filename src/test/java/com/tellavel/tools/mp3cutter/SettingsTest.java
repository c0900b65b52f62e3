/*
 * Checks the settings screen and what its preferences change elsewhere in the app. Each test
 * starts the cutter from its launcher intent, optionally with an MP3 in the extras, and opens
 * settings from the intent the cutter's button fires. A preference is changed by tapping its row
 * and then the value's entry in the list dialog. The cutter is then paused and resumed through the
 * stored controller and checked for the new trim step, orientation, browser view or storage
 * folder. Other tests cover the storage folder picker, the tips pages reached from help, and the
 * menu items.
 */
package com.tellavel.tools.mp3cutter;

import static com.tellavel.tools.mp3cutter.TestFiles.idle;
import static com.tellavel.tools.mp3cutter.TestFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellavel.tools.mp3cutter.others.SeekBarBackground;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File root = Environment.getExternalStorageDirectory();
    /**
     * The controller of the cutter most recently started by startCutter, kept so a test can pause
     * and resume it after changing a preference.
     */
    private ActivityController<MP3Cutter> cutter;
    @Test
    public void settingsScreenShowsThePreferencesAndTheTrimStepMovesTheMarks() throws Exception {
        MP3Cutter main = startCutter(TestFiles.mp3(new File(root, "Music/song.mp3"), 200, false, false));
        SettingPref pref = openSettings(main);
        assertEquals(context.getString(R.string.viewlist), pref.findPreference("viewlist").getKey());
        assertEquals(context.getString(R.string.trimlist), pref.findPreference("trimlist").getKey());
        assertNotNull(pref.findPreference("browserlist"));
        // No storage folder has been chosen in this test, so this is the summary shown before any
        // choice.
        assertEquals("/sdcard/media/audio/", pref.findPreference("storage").getSummary());

        main.findViewById(R.id.btn_record_start).performClick();
        SeekBarBackground marks = (SeekBarBackground) ((android.widget.SeekBar) main.findViewById(R.id.seekbar))
                .getProgressDrawable();
        // Each right-arrow tap on row 0 moves the start mark by the current trim step: 50 after
        // the first round, then 50 + 500 = 550.
        int start = 0;
        for (String step : new String[] {"50", "500"}) {
            choose(pref, "trimlist", step);
            // The test expects the new step to apply once the cutter has gone through pause and
            // resume.
            cutter.pause().resume();
            gridArrow(main, 0, R.id.btn_right).performClick();
            start += Integer.parseInt(step);
            assertEquals(start, marks.getStartRecord());
        }
    }

    @Test
    public void viewPreferenceTurnsTheCutterAndTheSettingsScreen() {
        MP3Cutter main = startCutter(null);
        SettingPref pref = openSettings(main);
        choose(pref, "viewlist", "l");
        cutter.pause().resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        // Both the cutter and a newly opened settings screen follow the view preference: l gives
        // landscape and p gives portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, openSettings(main).getRequestedOrientation());
        choose(pref, "viewlist", "p");
        cutter.pause().resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, openSettings(main).getRequestedOrientation());
    }

    @Test
    public void browserPreferencePicksTheBrowsersFirstView() {
        SettingPref pref = openSettings(startCutter(null));
        String[][] cases = {{"file", context.getString(R.string.file_browser_list)},
                {"icon", context.getString(R.string.file_browser_icon)}};
        for (String[] c : cases) {
            choose(pref, "browserlist", c[0]);
            // A fresh browser is built for each case, so its first view comes from the preference
            // just stored, and its title names that view.
            BrowsingActivity browser = Robolectric.buildActivity(BrowsingActivity.class,
                    new Intent(context, BrowsingActivity.class)).setup().get();
            idle();
            assertEquals(c[1], browser.getSupportActionBar().getTitle());
        }
    }

    @Test
    public void storageFolderIsPickedInStorageActivityAndUsedByTheCutter() throws Exception {
        File song = TestFiles.mp3(new File(root, "Music/song.mp3"), 200, false, false);
        File audio = new File(root, "media/audio");
        // Two folders and one MP3 under media/audio; the picker must list only the folders, after
        // the ... entry, with alarms before ringtones.
        new File(audio, "ringtones").mkdirs();
        new File(audio, "alarms").mkdirs();
        TestFiles.mp3(new File(audio, "a.mp3"), 2, false, false);
        MP3Cutter main = startCutter(song);
        SettingPref pref = openSettings(main);
        tap(pref, "storage");
        Intent storageIntent = shadowOf(pref).getNextStartedActivity();
        StorageActivity storage = Robolectric.buildActivity(StorageActivity.class, storageIntent).setup().get();
        idle();

        ListView list = storage.findViewById(R.id.list_browse);
        // With no folder stored, the picker opens at media/audio, shown with a trailing slash.
        assertEquals(audio.getPath() + "/", text(storage, R.id.text_location));
        assertEquals(Arrays.asList("...", "alarms", "ringtones"), names(list));
        ((Spinner) storage.findViewById(R.id.spin_browse_mode)).setSelection(1);
        // Once spinner entry 1 is chosen and the looper runs, a grid with the same entries
        // replaces the list.
        idle();
        GridView grid = storage.findViewById(R.id.grid_browse);
        assertTrue(grid.isShown());
        assertFalse(list.isShown());
        assertEquals(Arrays.asList("...", "alarms", "ringtones"), names(grid));
        // Position 2 is ringtones in the order ..., alarms, ringtones, so Done stores that folder
        // with a trailing slash.
        grid.performItemClick(null, 2, 2);
        storage.findViewById(R.id.btn_done).performClick();
        assertTrue(storage.isFinishing());
        assertEquals(audio.getPath() + "/ringtones/", storagePref());

        // A new settings screen must read the stored folder back into its summary.
        pref = Robolectric.buildActivity(SettingPref.class).setup().get();
        assertEquals(storagePref(), pref.findPreference("storage").getSummary());
        // A cut from a freshly started cutter lands in the chosen folder.
        main = startCutter(song);
        main.findViewById(R.id.btn_record_start).performClick();
        main.findViewById(R.id.btn_record_end).performClick();
        // Sets both marks and moves row 1's value with its right arrow before cutting.
        gridArrow(main, 1, R.id.btn_right).performClick();
        main.findViewById(R.id.btn_record_cut).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.edit_input_dlg)).setText("part");
        save.findViewById(R.id.btn_save_input_dlg).performClick();
        File out = new File(storagePref() + "part.mp3");
        // The cut finishes asynchronously; waiting for both a non-empty file and the result dialog
        // avoids checking a message that has not appeared yet.
        waitFor(() -> out.length() > 0 && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(storagePref()));
    }

    @Test
    public void storageDefaultButtonAndAFolderThatNoLongerExists() {
        // commit writes synchronously, so the value is stored before the picker starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("storage", root.getPath() + "/gone/").commit();
        StorageActivity storage = Robolectric.buildActivity(StorageActivity.class).setup().get();
        idle();
        // A stored folder that does not exist makes the picker show the external storage root,
        // without a trailing slash.
        assertEquals(root.getPath(), text(storage, R.id.text_location));
        storage.findViewById(R.id.btn_default).performClick();
        assertTrue(storage.isFinishing());
        // Default stores media/audio under the absolute storage path and closes the picker.
        assertEquals(root.getAbsolutePath() + "/media/audio/", storagePref());
    }

    @Test
    public void helpMenuAndTipsBranchShowTheTipsPage() {
        MP3Cutter main = startCutter(null);
        shadowOf(main).clickMenuItem(R.id.action_help);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(TipsActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(0, help.getIntExtra("TIPS", -1));
        // Dialog result code 7 opens the tips page with index 4, the last entry of pages below.
        main.onDialogResult(null, 7);
        assertEquals(4, shadowOf(main).getNextStartedActivity().getIntExtra("TIPS", -1));

        // Tips index i must show pages[i] as the first text of its dialog.
        int[] pages = {R.string.tips_open_media, R.string.tips_start_record, R.string.tips_start_cut,
                R.string.tips_cut_process, R.string.tips_no_tips};
        for (int i = 0; i < pages.length; i++) {
            TipsActivity tips = Robolectric.buildActivity(TipsActivity.class,
                    new Intent(help).putExtra("TIPS", i)).setup().get();
            Dialog page = ShadowDialog.getLatestDialog();
            assertTrue(page.isShowing());
            assertEquals(context.getString(pages[i]), firstText(page));
            // Dismissing the page dialog must finish the tips activity once the looper has run.
            page.dismiss();
            idle();
            assertTrue(tips.isFinishing());
        }
    }

    @Test
    public void menuAndSettingsButtonOpenTheirScreens() {
        MP3Cutter main = startCutter(null);
        main.findViewById(R.id.layout_btn_setting).performClick();
        assertEquals(SettingPref.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingPref.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_privacy);
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(Uri.parse("http://privacy.example/android/privacy/mp3cutter.php"), privacy.getData());
        // The privacy item leaves the cutter open; exit finishes it.
        assertFalse(main.isFinishing());
        shadowOf(main).clickMenuItem(R.id.action_exit);
        assertTrue(main.isFinishing());
    }

    private MP3Cutter startCutter(File mp3) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // PATH is the folder with a trailing slash, and ARTIST and ALBUM are passed too; with mp3
        // null the cutter opens with no file.
        if (mp3 != null)
            launch.putExtra("PATH", mp3.getParent() + "/").putExtra("NAME", mp3.getName())
                    .putExtra("ARTIST", "Artist").putExtra("ALBUM", "Album");
        // The new controller replaces any earlier one in cutter.
        cutter = Robolectric.buildActivity(MP3Cutter.class, launch).setup();
        idle();
        return cutter.get();
    }

    /** The settings button's intent, started as the host would. */
    private SettingPref openSettings(MP3Cutter main) {
        // Uses the intent that the cutter's own settings button starts for a result, so any extras
        // it carries reach the settings screen.
        main.findViewById(R.id.layout_btn_setting).performClick();
        Intent settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingPref pref = Robolectric.buildActivity(SettingPref.class, settingsIntent).setup().get();
        idle();
        return pref;
    }

    /** Taps the preference's row, then the value's entry in the list dialog it opens. */
    private void choose(SettingPref pref, String key, String value) {
        ListPreference p = (ListPreference) tap(pref, key);
        // clickOnItem takes the entry's index, found from the value, so this works whatever the
        // entry labels are.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(p.findIndexOfValue(value));
        idle();
        // Confirms the choice was saved under the preference's key in the default shared
        // preferences.
        assertEquals(value, PreferenceManager.getDefaultSharedPreferences(context).getString(key, null));
    }

    private static Preference tap(SettingPref pref, String key) {
        Preference p = pref.findPreference(key);
        ListView list = pref.getListView();
        // Rows are matched by identity with the Preference object; if none matches, nothing is
        // clicked and the preference is still returned.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == p)
                list.performItemClick(null, i, i);
        idle();
        return p;
    }

    private static android.view.View gridArrow(MP3Cutter main, int row, int id) {
        GridView grid = main.findViewById(R.id.grid_cut_info);
        // Builds a fresh row view with nothing to reuse; its buttons act only if the adapter
        // attaches their listeners when it builds the view.
        return grid.getAdapter().getView(row, null, grid).findViewById(id);
    }

    private static List<String> names(AdapterView<?> view) {
        List<String> out = new ArrayList<>();
        // Reads each row's R.id.text label by building that row's view, so it works whether or not
        // the row is on screen.
        for (int i = 0; i < view.getAdapter().getCount(); i++)
            out.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.text))
                    .getText().toString());
        return out;
    }

    private static String firstText(Dialog d) {
        android.view.View v = d.findViewById(android.R.id.content);
        // Follows first children down from the content view until a TextView is reached.
        while (!(v instanceof TextView))
            v = ((android.view.ViewGroup) v).getChildAt(0);
        return ((TextView) v).getText().toString();
    }

    private String storagePref() {
        // Null when no storage folder has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("storage", null);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
