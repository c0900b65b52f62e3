package com.tellavel.tools.mp3cutter;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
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

/** Issue 3: picking a file with BrowsingActivity, PermissionActivity and the older BrowseActivity. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private static final List<String> MUSIC_DIR = Arrays.asList("...", "alpha", "Empty", "Sub", "A.m4a", "b.mp3", "c.aac");
    private static final String BEAT = "Beat It/Michael/Thriller/01:05/icon_", CALM = "Calm/Zed/Waves/02:05/icon_";
    private Application app;
    private File root;
    private String music;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        root = Environment.getExternalStorageDirectory();
        music = root + "/Music";
        for (String name : new String[]{"b.mp3", "A.m4a", "c.aac", "Sub/x.mp3"})
            TestFiles.mp3(new File(music, name), 10, false, false);
        new File(music, "notes.txt").createNewFile();
        new File(music, "alpha").mkdir();
        new File(music, "Empty").mkdir();
    }

    @Test
    public void musicViewListsFiltersAndHandsTheSongToTheCutter() throws Exception {
        song("b.mp3", "Beat It", "Michael", "Thriller", "audio/mpeg", 65000, 1);
        song("A.m4a", "Calm", "Zed", "Waves", "audio/mp4", 125000, 0);
        song("gone.mp3", "Gone", "Nobody", "None", "audio/mpeg", 1000, 0);
        song("notes.txt", "Notes", "Nobody", "None", "text/plain", 0, 0);
        // Without the storage permission the list stays empty.
        BrowsingActivity activity = browse(new Intent(app, BrowsingActivity.class));
        assertNull(((RecyclerView) activity.findViewById(R.id.recycle_song)).getAdapter());

        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        activity = browse(openFromCutter());
        RecyclerView list = activity.findViewById(R.id.recycle_song);
        assertEquals(Arrays.asList(BEAT + "ringtone", CALM + "music"), names(list));
        activity.searchView.setQuery("zED", false);
        waitFor(() -> names(list).equals(Arrays.asList(CALM + "music")));
        click(list, "Calm");
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(MP3Cutter.class.getName(), pick.getComponent().getClassName());
        assertEquals(music + "/A.m4a Zed/Waves", picked(pick));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileListAndIconGridBrowseFilterPickAndReopenTheLastFolder() throws Exception {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        BrowsingActivity activity = browse(openFromCutter());
        shadowOf(activity).clickMenuItem(R.id.action_view_file);
        settle();
        RecyclerView list = activity.findViewById(R.id.recycle_song);
        TextView dir = activity.findViewById(R.id.text_curr_dir);
        assertEquals(root.getPath(), dir.getText().toString());
        click(list, "Music");
        assertEquals(music, dir.getText().toString());
        assertEquals(MUSIC_DIR, names(list));
        click(list, "Empty");
        assertEquals(Arrays.asList("..."), names(list));
        click(list, "...");
        assertEquals(MUSIC_DIR, names(list));
        activity.searchView.setIconified(false);
        activity.searchView.setQuery(".M", false);
        waitFor(() -> names(list).equals(Arrays.asList("A.m4a", "b.mp3")));
        click(list, "b.mp3");
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(music + "/b.mp3 MP3 Cutter/MP3 Cutter", picked(pick));
        Robolectric.buildActivity(MP3Cutter.class, pick).setup().pause().stop().destroy();

        // "last": the file list reopens in that folder. FOR_RESULT (MergeActivity) gets the pick back.
        activity = browse(new Intent(app, BrowsingActivity.class).putExtra("FOR_RESULT", true));
        assertEquals("Files (list)", activity.getSupportActionBar().getTitle().toString());
        assertEquals(music + "/", ((TextView) activity.findViewById(R.id.text_curr_dir)).getText().toString());
        shadowOf(activity).clearNextStartedActivities();
        click(activity.findViewById(R.id.recycle_song), "c.aac");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(music + "/c.aac MP3 Cutter/MP3 Cutter", picked(result(activity)));

        activity = browse(new Intent(app, BrowsingActivity.class));
        shadowOf(activity).clickMenuItem(R.id.action_view_file_icon);
        settle();
        RecyclerView grid = activity.findViewById(R.id.recycle_song);
        assertTrue(grid.getLayoutManager() instanceof GridLayoutManager);
        click(grid, "Music");
        click(grid, "Sub");
        assertEquals(Arrays.asList("...", "x.mp3"), names(grid));
        click(grid, "x.mp3");
        assertTrue(picked(shadowOf(activity).getNextStartedActivity()).startsWith(music + "/Sub/x.mp3 "));
    }

    @Test
    public void permissionStepsStorageThenSettingsThenOk() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        Intent intent = openFromCutter();
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        assertStep(activity, R.string.permission1, R.drawable.permission1);
        // The storage request is denied, then allowed.
        activity.findViewById(R.id.btn_next).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        assertStep(activity, R.string.permission1, R.drawable.permission1);
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        assertStep(activity, R.string.permission2, R.drawable.permission2);
        // The system settings screen returns without the grant, then with it.
        activity.findViewById(R.id.btn_next).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        shadowOf(activity).receiveResult(settings, RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(RESULT_OK, shadowOf(activity).getResultCode());
        // Storage already allowed: the settings step first; Cancel gives RESULT_CANCELED.
        activity = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        assertStep(activity, R.string.permission2, R.drawable.permission2);
        activity.findViewById(R.id.btn_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void olderBrowserMusicListGridFilterAndPick() throws Exception {
        // No music in the store: a warning, then the file list at its start folder.
        BrowseActivity activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        settle();
        assertEquals(app.getString(R.string.music_browser_failure),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Spinner mode = activity.findViewById(R.id.spin_browse_mode);
        assertEquals(1, mode.getSelectedItemPosition());
        AdapterView<?> list = activity.findViewById(R.id.list_browse);
        click(list, "...");
        for (String part : music.substring(1).split("/"))
            click(list, part);
        assertEquals(MUSIC_DIR, names(list));
        mode.setSelection(2);
        settle();
        AdapterView<?> grid = activity.findViewById(R.id.grid_browse);
        assertEquals(View.GONE, list.getVisibility());
        filter(activity, 1, "B");
        assertEquals(Arrays.asList("...", "Sub", "b.mp3"), names(grid));
        click(grid, "b.mp3");
        assertEquals(music + "/b.mp3", picked(result(activity)));

        song("b.mp3", "Beat It", "Michael", "Thriller", "audio/mpeg", 65000, 0);
        song("c.aac", "Calm", "Zed", "Waves", "audio/mp4", 125000, 3);
        activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        settle();
        list = activity.findViewById(R.id.list_browse);
        assertEquals(Arrays.asList(BEAT + "music", CALM + "alarm"), names(list));
        filter(activity, 0, "ca");
        assertEquals(Arrays.asList(CALM + "alarm"), names(list));
        click(list, "Calm");
        assertEquals(music + "/c.aac", picked(result(activity)));
    }

    /** The filter button's dialog (preset to "contains"): mode 0 starts with, 1 contains. */
    private static void filter(BrowseActivity activity, int mode, String text) {
        activity.findViewById(R.id.browse_btn_setting).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner spin = dialog.findViewById(R.id.filter_spin_mode);
        assertEquals(1, spin.getSelectedItemPosition());
        spin.setSelection(mode);
        ((TextView) dialog.findViewById(R.id.filter_edit_text)).setText(text);
        dialog.findViewById(R.id.filter_btn_ok).performClick();
        settle();
    }

    /** The intent the main screen's Open button sends. */
    private Intent openFromCutter() {
        MP3Cutter cutter = Robolectric.buildActivity(MP3Cutter.class).setup().get();
        cutter.findViewById(R.id.btn_open).performClick();
        return shadowOf(cutter).getNextStartedActivityForResult().intent;
    }

    private static BrowsingActivity browse(Intent intent) {
        BrowsingActivity activity = Robolectric.buildActivity(BrowsingActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private static Intent result(Activity activity) {
        assertEquals(RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    /** PATH and NAME joined as the cutter joins them, then ARTIST/ALBUM when given. */
    private static String picked(Intent pick) {
        return pick.getStringExtra("PATH") + pick.getStringExtra("NAME")
                + (pick.hasExtra("ARTIST") ? " " + pick.getStringExtra("ARTIST") + "/" + pick.getStringExtra("ALBUM") : "");
    }

    private void song(String name, String title, String artist, String album, String mime, int ms, int type) {
        ContentValues v = new ContentValues();
        v.put(Media.DATA, music + "/" + name);
        v.put(Media.TITLE, title);
        v.put(Media.ARTIST, artist);
        v.put(Media.ALBUM, album);
        v.put(Media.MIME_TYPE, mime);
        v.put(Media.DURATION, ms);
        v.put(Media.IS_RINGTONE, type == 1);
        v.put(Media.IS_ALARM, type == 3);
        app.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
    }

    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    private static void assertStep(PermissionActivity activity, int text, int image) {
        assertEquals(activity.getString(text), text(activity.getWindow().getDecorView(), R.id.text_permission));
        assertEquals(image, icon(activity.findViewById(R.id.img_permission)));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** The rows as shown (a list view's through its adapter, a recycler's laid out). */
    static List<View> rows(ViewGroup list) {
        List<View> rows = new ArrayList<>();
        if (list instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) list).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++)
                rows.add(adapter.getView(i, null, list));
            return rows;
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    /** What each row shows: a file or folder name, or a song's title/artist/album/clock/icon. */
    private static List<String> names(ViewGroup list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list))
            names.add(row.findViewById(R.id.text) != null ? text(row, R.id.text) : String.join("/",
                    text(row, R.id.text_mrow_title), text(row, R.id.text_mrow_artist), text(row, R.id.text_mrow_album),
                    text(row, R.id.text_mrow_duration), row.getResources().getResourceEntryName(icon(row.findViewById(R.id.img_mrow_icon)))));
        return names;
    }

    /** Taps the row with that name (or song title). */
    private static void click(ViewGroup list, String name) {
        List<String> names = names(list);
        int pos = 0;
        while (pos < names.size() && !names.get(pos).equals(name) && !names.get(pos).startsWith(name + "/"))
            pos++;
        assertTrue(name + " in " + names, pos < names.size());
        View row = rows(list).get(pos);
        if (list instanceof RecyclerView)
            row.performClick();
        else
            ((AdapterView<?>) list).performItemClick(row, pos, pos);
        settle();
    }

    static void settle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            settle();
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }
}
