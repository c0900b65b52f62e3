/*
 * Checks SetToneActivity's list, which shows the device's three default tones first and then the
 * tones stored through ToneViewModel. It also checks that list's delete confirmation, and how
 * saving an opened file changes the media-store flags, the default tone URIs or the stored list.
 * The last test covers the search URIs that RToneMatcher opens. The MediaStoreProvider stands in
 * for the "media" authority and the Scanner shadow. Helpers such as start, waitFor, settle, song,
 * rows and text come in statically from BrowseTest.
 */
package com.tellavel.tools.mp3cutter;

import static android.media.RingtoneManager.*;
import static android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
import static com.tellavel.tools.mp3cutter.BrowseTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.tellavel.tools.mp3cutter.data.*;

import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** The tone store and SetToneActivity, and RToneMatcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaStoreProvider.Scanner.class)
public class ToneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String music = Environment.getExternalStorageDirectory() + "/Music/";

    @Before
    public void setUp() throws Exception {
        // The tone store is a process-wide singleton: each test starts with it empty.
        Thread clear = new Thread(() -> ToneDatabase.getDatabase(app).clearAllTables());
        clear.start();
        clear.join();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The device's default tones.
        setActualDefaultRingtoneUri(app, TYPE_RINGTONE, audioRow("/system/ring.ogg", "Old Phone"));
        setActualDefaultRingtoneUri(app, TYPE_NOTIFICATION, audioRow("/system/note.ogg", "Ping"));
        setActualDefaultRingtoneUri(app, TYPE_ALARM, audioRow("/system/alarm.ogg", "Rooster"));
    }

    @Test
    public void storedTonesListAndDeleteAfterConfirm() throws Exception {
        SetToneActivity activity = start(SetToneActivity.class, null);
        ToneViewModel model = ViewModelProviders.of(activity).get(ToneViewModel.class);
        model.insertTone(new Tone(0, "", "Bell", music + "bell.mp3"));
        model.insertTone(new Tone(0, "", "Chime", music + "chime.mp3"));
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Three defaults plus two inserts make 5 rows; the inserts finish in the background, so
        // the test waits instead of asserting at once.
        waitFor(() -> tones(list).size() == 5);
        // Only stored rows get the " X" delete button, and they show the file name as the
        // subtitle.
        assertEquals(asList("Ringtone: Old Phone", "Notification: Ping", "Alarm: Rooster",
                "Bell: bell.mp3 X", "Chime: chime.mp3 X"), tones(list));

        // Row 3 is Bell, the first row after the three defaults. Cancelling must leave all 5 rows;
        // confirming removes Bell, so Chime moves up to index 3.
        AlertDialog confirm = delete(list, 3);
        assertEquals(app.getString(R.string.delete_tone_confirm), text(confirm.getWindow().getDecorView(), android.R.id.message));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(5, tones(list).size());
        delete(list, 3).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> tones(list).size() == 4);
        assertEquals("Chime: chime.mp3 X", tones(list).get(3));
    }

    @Test
    public void setFileAsDefaultToneOrStoreIt() throws Exception {
        Uri one = audioRow(music + "one.mp3", "First Song");
        audioRow(music + "two.mp3", "Second Song");
        SetToneActivity activity = start(SetToneActivity.class, withFile("one.mp3"));
        View set = activity.findViewById(R.id.button_set);
        assertEquals("Set one.mp3 as tone", ((TextView) set).getText().toString());
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        saveAs(set, 1);
        // Saving as a ringtone flags the media row and makes it the default ringtone; the list's
        // first row then shows its title.
        assertEquals("1 0 0", flags(one));
        assertEquals(one, getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
        assertEquals("Ringtone: First Song", tones(list).get(0));
        saveAs(set, 3);
        // Saving the same file as an alarm leaves the flags at 0 0 1, so the ringtone flag no
        // longer shows, and the third row switches to it.
        assertEquals("0 0 1 Alarm: First Song", flags(one) + " " + tones(list).get(2));

        activity = start(SetToneActivity.class, withFile("two.mp3"));
        RecyclerView stored = activity.findViewById(R.id.recycler_view);
        // Choice 4 stores the file in the tone list instead; it appears after the three defaults,
        // titled by its file name.
        saveAs(activity.findViewById(R.id.button_set), 4);
        waitFor(() -> tones(stored).size() == 4);
        assertEquals("two.mp3: two.mp3 X", tones(stored).get(3));
        assertEquals(music + "two.mp3",
                ViewModelProviders.of(activity).get(ToneViewModel.class).getTones().getValue().get(0).getTone());
    }

    @Test
    public void rToneMatcherSearches() {
        RToneMatcher activity = start(RToneMatcher.class, null);
        Spinner by = activity.findViewById(R.id.spin_search_by);
        TextView artist = activity.findViewById(R.id.edit_search1), song = activity.findViewById(R.id.edit_search2);
        assertEquals(View.GONE, song.getVisibility());
        artist.setText("AC/DC & Co");
        song.setText("T.N.T.");
        // Selection 0 searches by artist alone, with the song field hidden; the query encodes "/"
        // as %2F, "&" as %26 and spaces as "+".
        assertTrue(search(activity).getEncodedQuery().endsWith("&artist=AC%2FDC+%26+Co"));
        by.setSelection(1);
        settle();
        assertEquals(View.VISIBLE, song.getVisibility());
        Uri uri = search(activity);
        assertEquals("AC/DC & Co|T.N.T.", uri.getQueryParameter("artist") + "|" + uri.getQueryParameter("song"));
        by.setSelection(2);
        settle();
        // Selection 2 searches by song alone: the artist field hides and no artist parameter is
        // sent.
        assertEquals(View.GONE, artist.getVisibility());
        assertNull(search(activity).getQueryParameter("artist"));
        activity.findViewById(R.id.btn_cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    private static Uri search(RToneMatcher activity) {
        activity.findViewById(R.id.btn_search_rtone).performClick();
        // Robolectric records started intents instead of running them, and this takes the next
        // one, which must be a VIEW of the search URI.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getData();
    }

    /** The intent the main screen sends for an open file. */
    private Intent withFile(String name) throws Exception {
        // Twenty frames, no tags; TestFiles registers about 522 ms as its duration.
        TestFiles.mp3(new java.io.File(music + name), 20, false, false);
        return new Intent(app, SetToneActivity.class).putExtra("ARTIST", "Artist").putExtra("ALBUM", "Album")
                .putExtra("PATH", music).putExtra("NAME", name);
    }

    /** Save as 1 ringtone, 2 notification, 3 alarm or 4 tone list. */
    private static void saveAs(View set, int code) {
        set.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spin_save_as)).setSelection(code);
        dialog.findViewById(R.id.btn_save_input_dlg).performClick();
        settle();
    }

    /** A media-store row that the host's player can open. */
    private Uri audioRow(String path, String title) {
        Uri uri = song(path, title + "//", "audio/mpeg", 1000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return uri;
    }

    private String flags(Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, new String[]{"is_ringtone", "is_notification", "is_alarm"}, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2);
        }
    }

    private static AlertDialog delete(RecyclerView list, int row) {
        rows(list).get(row).findViewById(R.id.buttonDelete).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Each row as shown: "title: subtitle", and " X" with a delete button. */
    private static List<String> tones(RecyclerView list) {
        List<String> tones = new ArrayList<>();
        for (View row : rows(list))
            tones.add(text(row, R.id.textTitle) + ": " + text(row, R.id.textSubtitle)
                    + (row.findViewById(R.id.buttonDelete).getVisibility() == View.VISIBLE ? " X" : ""));
        return tones;
    }
}
