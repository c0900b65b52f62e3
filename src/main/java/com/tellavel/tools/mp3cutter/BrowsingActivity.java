/*
 * Lets the user pick an audio file, either from a music list or by walking directories as a list
 * or an icon grid, and hands the chosen path, name, artist and album to MP3Cutter. onCreate picks
 * the starting fragment from the "browserlist" preference, where "last" means reopen the view
 * stored in the "pref" file. The options menu swaps fragments, and the search box sends its text
 * to whichever Filterable adapter the current fragment's recycler holds. The fragments share state
 * through the activity: folder tracks the directory being browsed, last names the view shown, and
 * saveResult stores both in "last" mode. isForResult decides whether the pick is returned with
 * setResult or by starting MP3Cutter, and the activity finishes either way.
 */
package com.tellavel.tools.mp3cutter;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellavel.tools.mp3cutter.adapter.BrowseIconRecycleAdapter;
import com.tellavel.tools.mp3cutter.adapter.BrowseRecycleAdapter;
import com.tellavel.tools.mp3cutter.adapter.BrowseRow;
import com.tellavel.tools.mp3cutter.adapter.MusicRecycleAdapter;
import com.tellavel.tools.mp3cutter.adapter.MusicRow;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class BrowsingActivity extends AppCompatActivity {

    /**
     * Read from the launching intent's "FOR_RESULT" extra; when true, saveResult returns the pick
     * through setResult and the back key does not start MP3Cutter.
     */
    public boolean isForResult;
    /**
     * Starts at the external storage root; the file click listener rewrites it as the user moves
     * between folders, and a file fragment opened without a stored path starts here.
     */
    public String folder;
    /**
     * Value of the "browserlist" preference, "last" by default; only when it equals "last" is the
     * previous view restored and saved again.
     */
    public String mode;
    /**
     * One of "music", "file" or "icon"; onCreate treats any other value as the music view.
     */
    public String last;
    /**
     * Kept so FileFragment can clear an open query after changing directory; null until the
     * options menu is created.
     */
    public SearchView searchView;

    /**
     * Matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browsing);
        folder = Environment.getExternalStorageDirectory().getAbsolutePath();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        mode = preferences.getString("browserlist", "last");
        // After recreation the view shown before it, which onSaveInstanceState kept.
        last = savedInstanceState == null ? mode : savedInstanceState.getString("last", mode);
        // Falls back to the storage root when no path has been stored.
        String lastPath = preferences.getString("last_path", folder);
        // Runs only on a fresh start; after recreation the fragment manager restores the fragment
        // already in the container, and adding another here would place a second one on top.
        if (savedInstanceState == null) {
            if (mode.compareTo("last") == 0) {
                // Example: mode "last" with "icon" stored opens the icon grid; with nothing stored
                // the music view opens.
                last = getSharedPreferences("pref", 0).getString("last", "music");
                // The folder saveResult stored with the view, when there is one.
                lastPath = getSharedPreferences("pref", 0).getString("last_path", lastPath);
            }
            if (last.compareTo("file") == 0) {
                getSupportActionBar().setTitle(getString(R.string.file_browser_list));
                FileFragment f = FileFragment
                        .newInstance(true, lastPath);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, f).commit();
            } else if (last.compareTo("icon") == 0) {
                getSupportActionBar().setTitle(getString(R.string.file_browser_icon));
                FileFragment f = FileFragment
                        .newInstance(false, lastPath);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, f).commit();
            } else {
                getSupportActionBar().setTitle(getString(R.string.music_browser));
                final MusicFragment fragment = new MusicFragment();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, fragment).commit();
            }
        }
        Intent intent = getIntent();
        isForResult = intent.getBooleanExtra("FOR_RESULT", false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("last", last);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case records the view in last so saveResult can store it; the file views pass a
        // null path, so they open at activity.folder rather than the stored path.
        switch (item.getItemId()) {
            case R.id.action_view_music:
                last = "music";
                getSupportActionBar().setTitle(getString(R.string.music_browser));
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new MusicFragment()).commit();
                break;
            case R.id.action_view_file:
                last = "file";
                getSupportActionBar().setTitle(getString(R.string.file_browser_list));
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, FileFragment.newInstance(true, null)).commit();
                break;
            case R.id.action_view_file_icon:
                last = "icon";
                getSupportActionBar().setTitle(getString(R.string.file_browser_icon));
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, FileFragment.newInstance(false, null)).commit();
                break;
        }

        // Returning true for every item, handled or not, marks the selection as consumed.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_browsing, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        item.setVisible(true);
        // Stored in the field so FileFragment can reset the query when it changes directory.
        searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing extra, since filtering already happens on every text
                // change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // A fragment whose recycler has no adapter gives null, which fails the instanceof
                // test, so nothing is filtered.
                Fragment currFragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (currFragment instanceof MusicFragment) {
                    RecyclerView.Adapter adapter = ((MusicFragment) currFragment).recycler.getAdapter();
                    if (adapter instanceof Filterable)
                        ((Filterable) adapter).getFilter().filter(newText);
                }else if(currFragment instanceof FileFragment){
                    RecyclerView.Adapter adapter = ((FileFragment) currFragment).recycler.getAdapter();
                    if (adapter instanceof Filterable)
                        ((Filterable) adapter).getFilter().filter(newText);
                }
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds the intent for MP3Cutter; PATH always gets a trailing slash and missing artist or
     * album become "MP3 Cutter". Example: path "/sdcard/Music", name "a.mp3", null artist gives
     * PATH "/sdcard/Music/" and ARTIST "MP3 Cutter".
     */
    public void saveResult(String path, String name, String artist, String album) {
        Intent returnIntent = new Intent(BrowsingActivity.this, MP3Cutter.class);
        returnIntent.putExtra("FROM_BROWSER", true);
        returnIntent.putExtra("PATH", path + "/");
        returnIntent.putExtra("NAME", name);
        returnIntent.putExtra("ALBUM", album == null ? "MP3 Cutter" : album);
        returnIntent.putExtra("ARTIST", artist == null ? "MP3 Cutter" : artist);
        // The view and folder are stored only in "last" mode; apply writes them without blocking.
        if (mode.compareTo("last") == 0) {
            SharedPreferences.Editor editor = getSharedPreferences("pref", 0).edit();
            editor.putString("last", last);
            editor.putString("last_path", path);
            editor.apply();
        }
        if (isForResult) {
            setResult(RESULT_OK, returnIntent);
        } else {
            startActivity(returnIntent);
        }
        // Finishes in both branches, so the browser never stays under the cutter.
        BrowsingActivity.this.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    folder = Environment.getExternalStorageDirectory().getAbsolutePath();

                    // The fragment swap is posted so it runs after this callback returns instead
                    // of inside it.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.container, new MusicFragment()).commit();
                        }
                    });
                } else {
                    // A denied or cancelled request goes through saveResult with nulls, which also
                    // finishes the activity.
                    saveResult(null, null, null, null);
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When opened normally, going back starts MP3Cutter again before super finishes this
        // activity.
        if (!isForResult) {
            startActivity(new Intent(BrowsingActivity.this, MP3Cutter.class));
        }
        super.onBackPressed();
    }

    /**
     * Lists songs in a vertical list; a row click returns that song through the activity's
     * saveResult.
     */
    public static class MusicFragment extends Fragment {
        RecyclerView recycler;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.f_browsing_music, container, false);

            recycler = (RecyclerView) rootView.findViewById(R.id.recycle_song);
            final BrowsingActivity activity = (BrowsingActivity) getActivity();
            recycler
                    .setLayoutManager(new LinearLayoutManager(activity));

            // Without read permission no adapter is set and no ad is loaded, so the list stays
            // empty.
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                MusicRecycleAdapter adapter = new MusicRecycleAdapter(getContext(), -1, "");
                adapter.setMusicOnClickListener(new MusicRecycleAdapter.MusicOnClickListener() {
                    @Override
                    public void onClick(int position, View v) {
                        // Reads the adapter from the recycler at click time instead of capturing
                        // the local one.
                        MusicRecycleAdapter adapter = (MusicRecycleAdapter) recycler.getAdapter();
                        MusicRow row = adapter.getRow(position);
                        // Ad rows are ignored when clicked.
                        if (!row.isAd()) {
                            String fullPath = row.getFilePath();
                            // Splits at the last slash: "/sdcard/Music/a.mp3" gives path
                            // "/sdcard/Music" and name "a.mp3"; a path with no slash returns nulls
                            // instead.
                            int index = fullPath.lastIndexOf('/');
                            if (index != -1) {
                                String path = fullPath.substring(0, index);
                                String name = fullPath.substring(index + 1);
                                activity.saveResult(path, name, row.getArtist(), row.getAlbum());
                            } else {
                                activity.saveResult(null, null, null, null);
                            }
                        }
                    }
                });

                recycler.setAdapter(adapter);
                AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
            return rootView;
        }

    }

    public static class FileFragment extends Fragment {
        TextView textCurrentDir;
        RecyclerView recycler;

        public FileFragment() {
        }

        /**
         * list true gives a linear list, false a three-column icon grid; a null lastPath makes the
         * fragment start at activity.folder.
         */
        public static FileFragment newInstance(boolean list, String lastPath) {
            FileFragment fragment = new FileFragment();

            Bundle args = new Bundle();
            args.putBoolean("LIST", list);
            args.putString("LASTPATH", lastPath);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Reuses the music layout but shows its current-directory label.
            View rootView = inflater.inflate(R.layout.f_browsing_music, container, false);
            final BrowsingActivity activity = (BrowsingActivity) getActivity();
            // Defaults used when the fragment has no arguments: list view starting at
            // activity.folder.
            boolean asList = true;
            String lastPath = null;
            if (getArguments() != null) {
                asList = getArguments().getBoolean("LIST");
                lastPath = getArguments().getString("LASTPATH");
            }
            textCurrentDir = (TextView) rootView.findViewById(R.id.text_curr_dir);
            textCurrentDir.setVisibility(View.VISIBLE);

            recycler = (RecyclerView) rootView.findViewById(R.id.recycle_song);
            recycler.setBackgroundColor(Color.WHITE);
            // One listener serves both the list and grid adapters; directory rows are browsed into
            // and file rows are returned through saveResult.
            BrowseRecycleAdapter.BrowseOnClickListener browseListener = new BrowseRecycleAdapter.BrowseOnClickListener() {
                @Override
                public void onClick(int index, View v) {
                    BrowseRecycleAdapter adapter = (BrowseRecycleAdapter) recycler.getAdapter();
                    BrowseRow row = adapter.getRow(index);
                    if (row.getType() == BrowseRow.DIR) {
                        activity.folder = row.getPath();
                        // A first row named "..." is the parent entry, whose path is already the
                        // target directory, so it is browsed to directly.
                        if (index == 0 && row.getName().compareTo("...") == 0){
                            adapter.browseTo(activity.folder);
                        }
                        else{
                            // Any other directory is entered by joining its path and name: path
                            // "/sdcard", name "Music" browses "/sdcard/Music" and sets folder to
                            // the same.
                            adapter.browseTo(row.getPath() + "/" + row.getName());
                            activity.folder += "/" + row.getName();
                        }
                        textCurrentDir.setText(adapter.getCurrentFolder());
                        // browseTo changes the adapter's rows, so the recycler is told to redraw
                        // them all.
                        adapter.notifyDataSetChanged();
                        // An open search is cleared so the new listing is not filtered by the old
                        // query.
                        if (activity.searchView != null && !activity.searchView.isIconified()){
                            activity.searchView.setQuery("", false);
                        }
                    } else if (row.getType() == BrowseRow.FILE) {
                        // Files are returned without artist or album, so saveResult fills in its
                        // defaults.
                        activity.saveResult(row.getPath(), row.getName(), null, null);
                    }
                }
            };

            if (asList) {
                recycler
                        .setLayoutManager(new LinearLayoutManager(getActivity()));
                BrowseRecycleAdapter adapter = new BrowseRecycleAdapter(
                        activity, false);
                if (lastPath != null) {
                    adapter.browseTo(lastPath);
                } else {
                    adapter.browseTo(activity.folder);
                }
                textCurrentDir.setText(adapter.getCurrentFolder());
                adapter.setListener(browseListener);

                // An empty listing shows a notice, but the empty adapter is still attached.
                if (adapter.getItemCount() == 0) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    alertDialogBuilder
                            .setMessage(getString(R.string.browsing_failure))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                recycler.setAdapter(adapter);
            } else {
                // The grid branch has no empty-listing notice.
                recycler.setLayoutManager(new GridLayoutManager(activity, 3));
                BrowseIconRecycleAdapter adapter = new BrowseIconRecycleAdapter(
                        activity, false);
                if (lastPath != null) {
                    adapter.browseTo(lastPath);
                } else {
                    adapter.browseTo(activity.folder);
                }
                textCurrentDir.setText(adapter.getCurrentFolder());
                adapter.setListener(browseListener);
                recycler.setAdapter(adapter);
            }
            return rootView;
        }

    }
}
