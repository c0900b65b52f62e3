/*
 * An activity that lets the user pick a search mode from a spinner, fill in one or two text fields
 * and open the resulting query URL in whatever app handles ACTION_VIEW. The spinner position
 * drives two separate switches that must stay aligned: changeMode decides which fields setSearch
 * shows, and onClick_btnSearch decides which parameters are sent (0 artist only, 1 artist and
 * song, 2 neither). An "artist" intent extra prefills the first field, and an ad banner is either
 * hidden or loaded depending on an app-level flag.
 */
package com.tellavel.tools.mp3cutter;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class RToneMatcher extends Activity {
    public Button btnSearch;
    public Button btnCancel;
    public EditText editSearch1;
    public EditText editSearch2;
    public Spinner spinMode;
    private TextView textSearch1;
    private TextView textSearch2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.rtone);

        AdView ad = findViewById(R.id.ad);
        // When MyApp reports isLuminateEnabled, the banner is removed from the layout with GONE
        // and no request is made; otherwise a request is built that treats the emulator as a test
        // device.
        if (MyApp.getInstance().isLuminateEnabled()) {
            ad.setVisibility(View.GONE);
        } else {
            ad.loadAd(new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("")
                    .build());
        }

        textSearch1 = findViewById(R.id.text_search1);
        textSearch2 = findViewById(R.id.text_search2);
        editSearch1 = findViewById(R.id.edit_search1);
        editSearch2 = findViewById(R.id.edit_search2);

        spinMode = findViewById(R.id.spin_search_by);
        ArrayAdapter<?> modeAdapter = ArrayAdapter.createFromResource(this,
                R.array.rtone_search_list, android.R.layout.simple_spinner_item);
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinMode.setAdapter(modeAdapter);
        spinMode.setSelection(0);
        spinMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                changeMode(position);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Applies the mode-0 layout directly, matching the default selection, so the fields are
        // correct even before the spinner reports a selection.
        setSearch(View.VISIBLE, View.GONE);

        btnSearch = findViewById(R.id.btn_search_rtone);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClick_btnSearch();
            }
        });

        btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closes the screen without searching.
                finish();
            }
        });

        // Must run after editSearch1 is assigned; a missing extra leaves the field empty.
        String artist = getIntent().getStringExtra("artist");
        if (artist != null)
            editSearch1.setText(artist);
    }

    private void onClick_btnSearch() {
        final String host = "http://www.ringtonematcher.com/go/?";

        String url = host;

        // A LinkedList keeps insertion order, so the parameters appear in the query in the order
        // they are added.
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("", ""));

        // The position is read at click time, so in mode 0 any text left in the hidden second
        // field is ignored, and mode 2 or an unknown position adds no artist or song.
        switch (spinMode.getSelectedItemPosition()) {
            case 0: {
                String artist = editSearch1.getText().toString();
                params.add(new BasicNameValuePair("artist", artist));
            }
            break;
            case 1: {
                String artist = editSearch1.getText().toString();
                String song = editSearch2.getText().toString();
                params.add(new BasicNameValuePair("artist", artist));
                params.add(new BasicNameValuePair("song", song));
            }
            break;
            default:
                break;
        }

        // The names and values are percent-encoded as UTF-8 and joined with '&', so an artist
        // typed as "a b" is sent as artist=a+b.
        String paramString = URLEncodedUtils.format(params, "utf-8");

        // The host already ends with '?', so the encoded string is appended directly as the query.
        url = url + paramString;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * vis1 controls the label and field of the first input, vis2 those of the second; GONE also
     * frees their layout space.
     */
    private void setSearch(int vis1, int vis2) {
        textSearch1.setVisibility(vis1);
        editSearch1.setVisibility(vis1);
        textSearch2.setVisibility(vis2);
        editSearch2.setVisibility(vis2);
    }

    private void changeMode(int position) {
        switch (position) {
            case 0:
                setSearch(View.VISIBLE, View.GONE);
                break;
            case 1:
                setSearch(View.VISIBLE, View.VISIBLE);
                break;
            case 2:
                setSearch(View.GONE, View.GONE);
                break;
            // Positions beyond 2 leave the current visibility unchanged.
            default:
                break;
        }
    }

}
