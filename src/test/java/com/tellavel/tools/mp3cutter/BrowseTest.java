/*
 * Drives the three file pickers under Robolectric against a fake media store and a small Music
 * folder in external storage. setUp gives every test the same files and folders, and song adds
 * media-store rows before an activity starts so the song lists can show them. Rows are read by
 * measuring and laying out a list, then joining each row's texts into one string that click
 * matches by name or by prefix. settle runs the main looper for 100 ms of its clock, and waitFor
 * repeats that with short real sleeps until a condition holds.
 */
package com.tellavel.tools.mp3cutter;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.view.View.MeasureSpec.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore.Audio.Media;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Picking a file with BrowsingActivity, PermissionActivity and the older BrowseActivity. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * The Music folder as listed: "..." first, then the folders, then the audio files, each group
     * sorted without regard to case, so "A.m4a" comes before "b.mp3"; notes.txt is left out.
     */
    private static final List<String> MUSIC_DIR = asList("...", "alpha", "Empty", "Sub", "A.m4a", "b.mp3", "c.aac");
    /**
     * Row prefixes in the form names builds for a song, title/artist/album/clock/icon: 65000 ms
     * shows as 01:05 and 125000 ms as 02:05, and each test appends the icon's entry-name suffix.
     */
    private static final String BEAT = "Beat It/Michael/Thriller/01:05/icon_", CALM = "Calm/Zed/Waves/02:05/icon_";
    private final Application app = RuntimeEnvironment.getApplication();
    private String root, music;
    /**
     * Kept so a test can check that every cursor this provider handed out was closed.
     */
    private MediaStoreProvider store;

    @Before
    public void setUp() throws Exception {
        // Registered under the "media" authority, so content-resolver calls on media-store URIs,
        // song's inserts included, reach this provider.
        store = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        root = Environment.getExternalStorageDirectory().getPath();
        music = root + "/Music";
        // Written in the order b, A, c, so the order in MUSIC_DIR comes from the browser's sorting
        // and not from creation order.
        for (String name : new String[]{"b.mp3", "A.m4a", "c.aac"})
            TestFiles.mp3(new File(music, name), 10, false, false);
        // A non-audio file that the file lists must leave out.
        new File(music, "notes.txt").createNewFile();
        for (String dir : new String[]{"alpha", "Empty", "Sub"})
            new File(music, dir).mkdir();
    }

    @Test
    public void musicListFiltersAndHandsTheSongOn() throws Exception {
        // The text/plain row and the row without a path must not be listed, so only two rows show;
        // type 1 gives the ringtone icon and 0 the music icon.
        song(music + "/b.mp3", "Beat It/Michael/Thriller", "audio/mpeg", 65000, 1);
        song(music + "/A.m4a", "Calm/Zed/Waves", "audio/mp4", 125000, 0);
        song(music + "/notes.txt", "Notes/Nobody/None", "text/plain", 0, 0);
        song(null, "Gone/Nobody/None", "audio/mp4", 0, 0);
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        BrowsingActivity activity = start(BrowsingActivity.class, openFromCutter());
        RecyclerView list = activity.findViewById(R.id.recycle_song);
        assertEquals(asList(BEAT + "ringtone", CALM + "music"), names(list));
        // Checked right after the first listing has loaded.
        assertTrue(store.cursors.stream().allMatch(Cursor::isClosed));
        // "zED" matches only the artist "Zed", so matching ignores case; the null filter that
        // follows brings both rows back.
        activity.searchView.setQuery("zED", false);
        waitFor(() -> names(list).equals(asList(CALM + "music")));
        ((Filterable) list.getAdapter()).getFilter().filter(null);
        waitFor(() -> names(list).equals(asList(BEAT + "ringtone", CALM + "music")));
        // Finds the song row whose name starts with "Calm/".
        click(list, "Calm");
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(MP3Cutter.class.getName(), pick.getComponent().getClassName());
        // A song pick carries artist and album as well as path and name.
        assertEquals(music + "/A.m4a Zed/Waves", picked(pick));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileListAndIconGridBrowseFilterPickAndReopen() throws Exception {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        // Opens on the song list; the menu item switches to the file list, which starts at the
        // storage root.
        BrowsingActivity activity = start(BrowsingActivity.class, openFromCutter());
        shadowOf(activity).clickMenuItem(R.id.action_view_file);
        settle();
        RecyclerView list = activity.findViewById(R.id.recycle_song);
        TextView dir = activity.findViewById(R.id.text_curr_dir);
        assertEquals(root, dir.getText().toString());
        click(list, "Music");
        assertEquals(MUSIC_DIR, names(list));
        // An empty folder still lists "..." to go up.
        click(list, "Empty");
        assertEquals(Collections.singletonList("..."), names(list));
        click(list, "...");
        assertEquals(music, dir.getText().toString());
        activity.searchView.setIconified(false);
        // ".M" is found in "A.m4a" and "b.mp3" but not in "c.aac" or any folder name, and "..." is
        // not kept while filtering.
        activity.searchView.setQuery(".M", false);
        waitFor(() -> names(list).equals(asList("A.m4a", "b.mp3")));
        click(list, "b.mp3");
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // A file picked from the file list has no tags, so "MP3 Cutter" stands as both artist and
        // album.
        assertEquals(music + "/b.mp3 MP3 Cutter/MP3 Cutter", picked(pick));
        // Takes the cutter through its whole lifecycle on the pick before the picker is started
        // again.
        Robolectric.buildActivity(MP3Cutter.class, pick).setup().pause().stop().destroy();

        // "last": the file list reopens in that folder. FOR_RESULT (MergeActivity) gets the pick back.
        activity = start(BrowsingActivity.class, new Intent().putExtra("FOR_RESULT", true));
        assertEquals(music, ((TextView) activity.findViewById(R.id.text_curr_dir)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.action_view_file_icon);
        settle();
        RecyclerView grid = activity.findViewById(R.id.recycle_song);
        // The icon view swaps in a GridLayoutManager; it lists a folder that holds Music, so Music
        // is opened again.
        assertTrue(grid.getLayoutManager() instanceof GridLayoutManager);
        click(grid, "Music");
        assertEquals(MUSIC_DIR, names(grid));
        shadowOf(activity).clearNextStartedActivities();
        click(grid, "c.aac");
        // With FOR_RESULT nothing is started; the pick comes back as this activity's result
        // instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(music + "/c.aac MP3 Cutter/MP3 Cutter", picked(result(activity)));
    }

    @Test
    public void permissionStepsThenOk() {
        // Write-settings access is refused and storage is not yet granted, so the first step
        // shows.
        writeSettings(AppOpsManager.MODE_ERRORED);
        Intent intent = openFromCutter();
        PermissionActivity activity = start(PermissionActivity.class, intent);
        assertStep(activity, 1);
        activity.findViewById(R.id.btn_next).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // -1 is PackageManager.PERMISSION_DENIED, so the step stays; the later 0,
        // PERMISSION_GRANTED, with both permissions granted moves on to step 2.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        assertStep(activity, 1);
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        assertStep(activity, 2);
        activity.findViewById(R.id.btn_next).performClick();
        // The second Next opens the system settings screen for this package and waits for its
        // result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Settings returns RESULT_CANCELED, yet with the access now allowed the activity finishes
        // with RESULT_OK.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // Storage already allowed: the settings step first.
        activity = start(PermissionActivity.class, intent);
        assertStep(activity, 2);
        // Cancel on the settings step finishes with RESULT_CANCELED.
        activity.findViewById(R.id.btn_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void olderBrowserListsFiltersAndPicks() throws Exception {
        // No music in the store: a warning, then the file list at its start folder.
        BrowseActivity activity = start(BrowseActivity.class, null);
        // The store has no songs at this point, so the warning dialog shows.
        assertEquals(activity.getString(R.string.music_browser_failure),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Spinner mode = activity.findViewById(R.id.spin_browse_mode);
        // Position 1 is the file list; position 2, chosen below, is the icon grid.
        assertEquals(1, mode.getSelectedItemPosition());
        AdapterView<?> list = activity.findViewById(R.id.list_browse);
        click(list, "...");
        // Walks down by each segment of the Music path, so the "..." click has to leave the list
        // at the folder that holds the first segment.
        for (String part : music.substring(1).split("/"))
            click(list, part);
        assertEquals(MUSIC_DIR, names(list));
        mode.setSelection(2);
        settle();
        AdapterView<?> grid = activity.findViewById(R.id.grid_browse);
        // Contains "B" without regard to case: "Sub" and "b.mp3" match, while "alpha", "Empty",
        // "A.m4a" and "c.aac" do not; "..." stays.
        filter(activity, 1, "B");
        assertEquals(asList("...", "Sub", "b.mp3"), names(grid));
        click(grid, "b.mp3");
        // The older browser returns only path and name, with no artist or album.
        assertEquals(music + "/b.mp3", picked(result(activity)));

        // Type 0 gives the music icon and 3 the alarm icon; starting the activity again reads the
        // store anew.
        song(music + "/b.mp3", "Beat It/Michael/Thriller", "audio/mpeg", 65000, 0);
        song(music + "/c.aac", "Calm/Zed/Waves", "audio/mp4", 125000, 3);
        activity = start(BrowseActivity.class, null);
        list = activity.findViewById(R.id.list_browse);
        assertEquals(asList(BEAT + "music", CALM + "alarm"), names(list));
        // Starts with "ca": only "Calm" matches, not "Beat It".
        filter(activity, 0, "ca");
        assertEquals(asList(CALM + "alarm"), names(list));
        click(list, "Calm");
        assertEquals(music + "/c.aac", picked(result(activity)));
    }

    /** Mode 0 starts with, 1 contains. */
    private static void filter(BrowseActivity activity, int mode, String text) {
        // The settings button opens the filter dialog, whose spinner, text field and OK button
        // then set the filter.
        activity.findViewById(R.id.browse_btn_setting).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.filter_spin_mode)).setSelection(mode);
        ((TextView) dialog.findViewById(R.id.filter_edit_text)).setText(text);
        dialog.findViewById(R.id.filter_btn_ok).performClick();
        settle();
    }

    /** The intent the main screen's Open button sends. */
    private static Intent openFromCutter() {
        // Runs MP3Cutter and takes the intent its Open button starts for a result, so each picker
        // gets the same extras it gets in the app.
        MP3Cutter cutter = start(MP3Cutter.class, null);
        cutter.findViewById(R.id.btn_open).performClick();
        return shadowOf(cutter).getNextStartedActivityForResult().intent;
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // A null intent, or one without a component, is completed with the activity class.
        if (intent == null)
            intent = new Intent();
        if (intent.getComponent() == null)
            intent.setClass(RuntimeEnvironment.getApplication(), type);
        // setup() takes the activity through create, start and resume before the looper is
        // settled.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    private static Intent result(Activity activity) {
        // Fails unless the activity set RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private static String picked(Intent pick) {
        // Path and name are joined as they are; " artist/album" follows only when the intent has
        // an ARTIST extra.
        return pick.getStringExtra("PATH") + pick.getStringExtra("NAME")
                + (pick.hasExtra("ARTIST") ? " " + pick.getStringExtra("ARTIST") + "/" + pick.getStringExtra("ALBUM") : "");
    }

    /** A media-store row: tags is "title/artist/album"; type 1 ringtone, 3 alarm. */
    static Uri song(String path, String tags, String mime, int ms, int type) {
        // The -1 limit keeps trailing empty parts, so a tag string with an empty album still gives
        // three values.
        String[] keys = {Media.TITLE, Media.ARTIST, Media.ALBUM}, values = tags.split("/", -1);
        ContentValues v = new ContentValues();
        for (int i = 0; i < 3; i++)
            v.put(keys[i], values[i]);
        v.put(Media.DATA, path);
        v.put(Media.MIME_TYPE, mime);
        v.put(Media.DURATION, ms);
        // Any type other than 1 or 3, such as 0, marks neither flag.
        v.put(Media.IS_RINGTONE, type == 1);
        v.put(Media.IS_ALARM, type == 3);
        // Returns the new row's URI from the provider registered in setUp.
        return RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app-op for this app's uid and package; the permission test
        // switches it between refused and allowed.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    private static void assertStep(PermissionActivity activity, int step) {
        // Any step other than 1 is checked as step 2, for both the text and the image.
        assertEquals(activity.getString(step == 1 ? R.string.permission1 : R.string.permission2),
                text(activity.getWindow().getDecorView(), R.id.text_permission));
        assertEquals(step == 1 ? R.drawable.permission1 : R.drawable.permission2, icon(activity.findViewById(R.id.img_permission)));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View image) {
        // The resource id the drawable was created from.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    static List<View> rows(ViewGroup list) {
        // A fixed 1080 by 100000 pixel layout gives room for every row these tests create, since
        // only laid-out children are returned.
        list.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(100000, EXACTLY));
        list.layout(0, 0, 1080, 100000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    /** A file or folder name, or a song's title/artist/album/clock/icon. */
    private static List<String> names(ViewGroup list) {
        // Rows with a plain text view are files or folders; all other rows are read as songs.
        List<String> names = new ArrayList<>();
        for (View row : rows(list))
            names.add(row.findViewById(R.id.text) != null ? text(row, R.id.text) : String.join("/",
                    text(row, R.id.text_mrow_title), text(row, R.id.text_mrow_artist), text(row, R.id.text_mrow_album),
                    text(row, R.id.text_mrow_duration), row.getResources().getResourceEntryName(icon(row.findViewById(R.id.img_mrow_icon)))));
        return names;
    }

    private static void click(ViewGroup list, String name) {
        List<String> names = names(list);
        // Takes the first row equal to the name or starting with name + "/", so "Calm" finds
        // "Calm/Zed/Waves/..." but would not match a file named "Calmer".
        int pos = 0;
        while (pos < names.size() && !names.get(pos).equals(name) && !names.get(pos).startsWith(name + "/"))
            pos++;
        // The failure message lists the names that were there.
        assertTrue(name + " in " + names, pos < names.size());
        View row = rows(list).get(pos);
        // RecyclerView rows take the click themselves; AdapterView rows go through
        // performItemClick with position and id both set to pos.
        if (list instanceof RecyclerView)
            row.performClick();
        else
            ((AdapterView<?>) list).performItemClick(row, pos, pos);
        settle();
    }

    static void settle() {
        // Advances the main looper's clock by 100 ms, running every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds, each 100 ms of looper time and 5 ms of real time; after that the
        // condition must hold.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            settle();
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }
}
