/*
 * Hosts the audio cutting screen: it opens one MP3 or MP4 file, plays it through a MediaPlayer,
 * and lets the user mark a start and end time. The marks can be set with buttons, a timing dialog,
 * trim steps or by dragging markers over a decoded waveform. Every route writes the same two
 * values into the SeekBarBackground drawable, which is the source of truth in milliseconds. The
 * pixel fields mStartPos, mEndPos and mCurrentPos mirror those marks for the waveform, and
 * updateDisplay redraws from them. Saving runs CutMP3Task or CutMP4Task, which call report() back
 * with progress and outcome. A background thread posts ticks to the handler to move the seek bar
 * during playback.
 */
package com.tellavel.tools.mp3cutter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProviders;

import com.tellavel.tools.mp3cutter.adapter.GridCellAdapter;
import com.tellavel.tools.mp3cutter.data.Tone;
import com.tellavel.tools.mp3cutter.data.ToneViewModel;
import com.tellavel.tools.mp3cutter.dlg.SaveDialog;
import com.tellavel.tools.mp3cutter.dlg.TimingDialog;
import com.tellavel.tools.mp3cutter.interfc.ActivityWithDialog;
import com.tellavel.tools.mp3cutter.interfc.CutParent;
import com.tellavel.tools.mp3cutter.others.Encoder;
import com.tellavel.tools.mp3cutter.others.ScanMP3;
import com.tellavel.tools.mp3cutter.others.SeekBarBackground;
import com.tellavel.tools.mp3cutter.others.TextViewTouchListener;
import com.tellavel.tools.mp3cutter.soundfile.SoundFile;
import com.tellavel.tools.mp3cutter.tasks.CutMP3Task;
import com.tellavel.tools.mp3cutter.tasks.CutMP4Task;
import com.tellavel.tools.mp3cutter.view.MarkerView;
import com.tellavel.tools.mp3cutter.view.WaveformView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileInputStream;

/**
 * Acts as the dialog host, the cut-task callback target and the listener for both the waveform and
 * its three markers, so all user and task events funnel into this one activity's shared fields.
 */
public class MP3Cutter extends AppCompatActivity implements
        ActivityWithDialog,
        CutParent,
        WaveformView.WaveformListener, MarkerView.MarkerListener {

    /**
     * Relative default for the "storage" preference; when the stored value equals it, it is
     * expanded to an absolute path under external storage.
     */
    private static final String DEFAULT_STORAGE = "/media/audio/";
    /**
     * Output root for cut files: the "storage" preference, with a trailing separator, and later
     * code appends subfolder and file names directly to it.
     */
    private String STORAGE = "";
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int BROWSE_ACTIVITY = 100;
    private static final int SETTING_ACTIVITY = 101;
    private static final int PERMISSION_ACTIVITY = 102;

    /**
     * Bundle keys and source codes for messages sent to the handler; only HANDLERSOURCE_UPDATEUI
     * is acted upon there.
     */
    public static final String HANDLER_SOURCE = "SOURCE";
    public static final String HANDLER_RESULT = "RESULT";
    public static final String HANDLER_INFO = "INFO";
    public static final int HANDLERSOURCE_UPDATEUI = 200;
    public static final int HANDLERSOURCE_CUTMP3 = 201;

    /**
     * Ids passed to onDialogResult to tell which dialog finished; any other id opens the tips
     * screen.
     */
    public static final int DIALOG_SAVE = 0;
    public static final int DIALOG_TIMING = 1;

    /**
     * Values of fileType, chosen from the file header read after opening, that select CutMP4Task
     * or CutMP3Task.
     */
    public static final int TYPE_MP3 = 0;
    public static final int TYPE_MP4 = 1;

    private TextView textCutProgress;
    private ProgressBar progressBar;
    private ImageButton btnOpen;
    private ImageButton btnPlay;
    private ImageButton btnStop;
    private ImageButton btnRecordStart;
    private ImageButton btnRecordEnd;
    private Button btnRecordReset;
    private Button btnRecordCut;
    private Button btnRecordPlay;
    private TextView textFileName;
    private TextView textPos;
    private String filePath;
    private String absoluteFileName;
    private SeekBar seekBar;
    private MediaPlayer mediaPlayer;
    /**
     * True while playback is meant to run; the seek-bar thread loops on it and the handler ignores
     * ticks once it is false.
     */
    private boolean isPlaying;
    /**
     * End mark in milliseconds at which range playback stops; -1 or 0 disables the check so normal
     * playback runs to the end.
     */
    private int endCutTime;
    /**
     * Cleared in onDestroy so late task reports and completion callbacks do not touch the UI.
     */
    private boolean isActive;

    private FrameLayout layoutProgress;
    private LinearLayout layoutMediaCtrl;

    /**
     * Save target chosen in SaveDialog: 1 ringtone, 2 notification, 3 alarm, anything else the
     * plain storage folder.
     */
    private int saveAs;
    private boolean setAsDefault;
    private String newFileName;

    /**
     * Reports true when less than 1000 bytes are free on external storage, used to pick the error
     * text after a failed cut. Available blocks times block size gives bytes, e.g. 3 blocks of
     * 4096 bytes is 12288 bytes, which is not a problem.
     */
    public boolean freeSpaceProblem() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        double sdAvailSize = (double) stat.getAvailableBlocks()
                * (double) stat.getBlockSize();
        if (sdAvailSize < 1000) // SD card < 1000 bytes left
        {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stops range playback once the seek bar reaches endCutTime, e.g. end mark 42000 ms and
     * progress 42050 ms triggers the stop.
     */
    private void checkEndPlaying() {
        if (endCutTime > 0 && seekBar.getProgress() >= endCutTime)
            onClick_btnStop(btnStop);
    }

    /**
     * Runs on the main thread and receives the 100 ms ticks posted by startSeekBarThread; a tick
     * that arrives after playback stopped is dropped so the bar is not moved after a stop resets
     * it to zero.
     */
    final Handler handler = new Handler() {
        public synchronized void handleMessage(Message msg) {
            int source = msg.getData().getInt(HANDLER_SOURCE);

            switch (source) {
                case HANDLERSOURCE_UPDATEUI:
                    if (!isPlaying)
                        return;
                    updateUI();
                    checkEndPlaying();
                    break;
            }
        }
    };

    /**
     * Copies the player position to the seek bar, its drawable and the clock text. It skips the
     * update while the play marker is being touched, so playback does not fight the user's drag.
     */
    private synchronized void updateUI() {
        String clock = Encoder.convertToClock(mediaPlayer.getCurrentPosition());
        if (!mCurrentIsTouched) {
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
            SeekBarBackground background = (SeekBarBackground) seekBar.getProgressDrawable();
            background.setProgress(seekBar.getProgress());
            seekBar.invalidate();
            textPos.setText(clock);
        }
    }

    private WaveformView waveform;
    private MarkerView markerStart;
    private MarkerView markerEnd;
    private MarkerView markerPlay;
    private TextView textWaveInfo;
    private TextView textProgress;
    private ProgressBar loadingBar;
    /**
     * Set on ACTION_DOWN on the play marker and cleared on ACTION_UP, to suspend automatic
     * position updates during a drag.
     */
    private boolean mCurrentIsTouched;
    /**
     * Waveform length in pixels from waveform.maxPos(); it is the upper bound for trap() and for
     * scroll offsets.
     */
    private int mMaxPos;
    /**
     * Measured waveform width in pixels, refreshed on every waveform draw, used to centre the play
     * position and bound scrolling.
     */
    private int mWidth;
    /**
     * Current horizontal scroll of the waveform in pixels; updateDisplay moves it a step toward
     * mOffsetGoal on each redraw.
     */
    private int mOffset;
    private int mOffsetGoal;
    /**
     * Fling speed in pixels per second with its sign inverted from the gesture, decayed by 80 per
     * redraw until it reaches zero.
     */
    private int mFlingVelocity;
    private int mCurrentPos;
    /**
     * Start and end marks in waveform pixels, -1 when unset; they mirror the millisecond marks
     * held by SeekBarBackground.
     */
    private int mStartPos;
    private int mEndPos;
    private boolean mTouchDragging;
    /**
     * Touch position and mark positions captured at marker touch start, so a move applies its
     * total delta from the initial values instead of accumulating.
     */
    private float mTouchStart;
    private int mTouchInitialStartPos;
    private int mTouchInitialEndPos;
    private int mTouchInitialCurrentPos;
    private long mWaveformTouchStartMsec;
    private float mDensity;
    private int mMarkerLeftInset;
    private boolean mStartVisible;
    private boolean mEndVisible;
    private boolean mCurrentVisible;

    /**
     * Returned from the decoder's progress callback; setting it false asks SoundFile.create to
     * stop decoding, which happens when a save begins.
     */
    private boolean mKeepLoading;
    private SoundFile mSoundFile;

    private String artist;
    private String album;

    private LinearLayout btnPro;
    private AdView ad;
    private AdRequest adRequest;

    private ImageView imgShare;
    /**
     * Decided by reading bytes 4 to 7 of the file; it stays TYPE_MP3 if that read fails.
     */
    private int fileType = TYPE_MP3;        // 0 = MP3, 1 = MP4
    private GridView gridCutInfo;
    /**
     * Index of the help page shown by the help menu item; it advances 0, 1, 2, 3 as the user opens
     * a file, sets the start and sets the end.
     */
    private int currentTips;

    /**
     * Background MP3 frame scanner started after opening an MP3; its framePos and durationDivider
     * feed the cut task's frame offsets.
     */
    private ScanMP3 scanner;
    private InterstitialAd mInterstitialAd;

    /**
     * Decodes the media file off the main thread to build the waveform, showing a percentage while
     * it works. A null mSoundFile after the run means decoding failed and only a toast is shown.
     */
    class SoundFileTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Last percentage shown, written on the main thread in onProgressUpdate and read by the
         * decoder callback to avoid republishing a lower or equal value.
         */
        private int currentProgress;

        protected void onPreExecute() {
            textWaveInfo.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Publishing 0 first makes onProgressUpdate hide the old waveform and show the
            // progress views before decoding starts.
            try {
                publishProgress(0);
                mKeepLoading = true;
                mLoadingLastUpdateTime = getCurrentTime();

                // Cleared first so that a failed or thrown decode leaves null, which onPostExecute
                // treats as failure.
                mSoundFile = null;
                mSoundFile = SoundFile.create(params[0],
                        new SoundFile.ProgressListener() {
                            // Throttles updates to at most one per 500 ms and only when the
                            // percentage rose; e.g. fraction 0.374 becomes 37 and is published
                            // only if more than 500 ms passed and 37 exceeds the last shown value.
                            public boolean reportProgress(double fractionComplete) {
                                long now = getCurrentTime();
                                if (now - mLoadingLastUpdateTime > 500) {
                                    int percent = (int) (fractionComplete * 100);
                                    if (percent > currentProgress)
                                        publishProgress(percent);
                                    mLoadingLastUpdateTime = now;
                                }
                                return mKeepLoading;
                            }
                        });
            } catch (Exception e) {
                Log.e("CutterApp", "Async Exception: " + e.getMessage());
                return false;
            }
            return true;
        }

        /**
         * Time in milliseconds of the last published progress, from getCurrentTime(), used for the
         * 500 ms throttle.
         */
        private long mLoadingLastUpdateTime;

        protected void onProgressUpdate(Integer... progress) {
            currentProgress = progress[0];
            // A zero value is the start signal rather than a percentage, so it switches visibility
            // instead of printing "0 %".
            if (progress[0] == 0) {
                waveform.setVisibility(View.INVISIBLE);
                textProgress.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.VISIBLE);
            } else
                textProgress.setText(Integer.toString(progress[0]) + " %");
        }

        /**
         * On success, hands the decoded file to the waveform and converts the current millisecond
         * marks to pixels, so marks set while decoding was still running appear on the waveform.
         */
        protected void onPostExecute(Boolean result) {
            loadingBar.setVisibility(View.GONE);
            textProgress.setVisibility(View.GONE);
            textWaveInfo.setVisibility(View.GONE);
            if (mSoundFile == null) {
                Toast.makeText(MP3Cutter.this, "Can't decode media file", Toast.LENGTH_SHORT).show();
                return;
            }
            waveform.setSoundFile(mSoundFile);
            waveform.setVisibility(View.VISIBLE);
            waveform.recomputeHeights(mDensity);
            mMaxPos = waveform.maxPos();
            // Set default value
            SeekBarBackground background = (SeekBarBackground) seekBar.getProgressDrawable();
            // The marks are -1 when unset, so these pixel values may be derived from -1;
            // updateDisplay and the waveform receive them as they are.
            mEndPos = waveform.millisecsToPixels(background.getEndRecord());
            mStartPos = waveform.millisecsToPixels(background.getStartRecord());
            mCurrentPos = 0;
            // currentProgress only holds the last throttled value, so a finished decode may still
            // log here when the final percentage was never published.
            if (currentProgress < 100) {
                String error = String.format("Only %d%% waveform can be generated.", currentProgress);
                Log.e(MP3Cutter.class.getSimpleName(), error);
            }
            markerPlay.setVisibility(View.VISIBLE);
            // A relayout pass reads the player position and centres the view on it.
            updateDisplay(true);
        }
    }

    private SoundFileTask soundTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tone list observer has an empty body; the view model is still needed to hold the
        // selected tone between the save dialog and the cut report.
        mViewModel = ViewModelProviders.of(this).get(ToneViewModel.class);
        mViewModel.getTones().observe(this, tones -> {
        });

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        FirebaseAnalytics.getInstance(this);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.main);

        // The "viewlist" preference holds "l" for landscape; any other value, including the "p"
        // default, locks portrait. onResume repeats this so a change in settings applies on
        // return.
        if (PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getString(R.string.viewlist), "p").compareTo("l") == 0)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Default trim step of 1000 ms; onResume overwrites it from the "trimlist" preference.
        trim_step = 1000;

        markerPlay = findViewById(R.id.marker_play);
        markerPlay.setListener(this);
        markerPlay.setAlpha(1.0f);
        markerPlay.setFocusable(true);
        markerPlay.setFocusableInTouchMode(true);
        // Returns false so the marker still receives the touch for dragging; this listener only
        // flags the touch so the position updates pause.
        markerPlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    mCurrentIsTouched = true;
                else if (event.getAction() == MotionEvent.ACTION_UP)
                    mCurrentIsTouched = false;
                return false;
            }
        });

        markerStart = findViewById(R.id.marker_start);
        markerStart.setListener(this);
        markerStart.setAlpha(1.0f);
        markerStart.setFocusable(true);
        markerStart.setFocusableInTouchMode(true);

        markerEnd = findViewById(R.id.marker_end);
        markerEnd.setListener(this);
        markerEnd.setAlpha(1.0f);
        markerEnd.setFocusable(true);
        markerEnd.setFocusableInTouchMode(true);

        // Must run before the intent is read, because openMediaFile uses the views and fields that
        // init() assigns.
        init();

        Intent intent = getIntent();
        if (intent != null) {
            artist = intent.getStringExtra("ARTIST");
            album = intent.getStringExtra("ALBUM");

            // PATH must end with a separator, since the file name is appended to it directly to
            // form absoluteFileName.
            filePath = intent.getStringExtra("PATH");
            if (filePath != null) {
                storePath(filePath);
                openMediaFile(intent.getStringExtra("NAME"));
                // Bytes 4 to 7 of an ISO base media file (MP4, M4A) hold the box type "ftyp"; any
                // other content, such as an ID3 tag or an MPEG frame, is taken as MP3.
                try {
                    File file = new File(absoluteFileName);
                    FileInputStream inputStream = new FileInputStream(file);
                    byte[] header = new byte[4];
                    inputStream.skip(4);
                    inputStream.read(header);
                    inputStream.close();
                    String boxType = new String(header);

                    if (boxType.compareToIgnoreCase("ftyp") == 0)
                        fileType = TYPE_MP4;
                    else
                        fileType = TYPE_MP3;
                } catch (Exception e) {
                    Log.e("MP3", e.getMessage());
                }
                // Only MP3 files are scanned for frame positions; an MP4 cut gets the default -1
                // frame values.
                if (fileType == TYPE_MP3) {
                    scanner = new ScanMP3(absoluteFileName);
                    scanner.start();
                }
            } else if (intent.getBooleanExtra("FROM_BROWSER", false))
                textFileName.setText(getString(R.string.failed_opening_file));

            loadInterstitialAd();
        }
    }

    /**
     * Central handler for SaveDialog and TimingDialog results. A confirmed save fixes the output
     * folder from the target type, works out frame offsets for MP3, starts the matching cut task
     * and shows the progress overlay; its results then come back through report().
     */
    public void onDialogResult(Dialog dlg, int id) {
        if (id == DIALOG_SAVE) {
            SaveDialog sd = (SaveDialog) dlg;
            if (sd.isSaveSelected()) {
                // The cut button is made unclickable until setRecordReadyButtons(true) or a failed
                // cut enables it again, so a second save cannot start while a cut runs.
                setRecordCutButton(false);
                dlg.dismiss();
                // Stops any waveform decode still running, so it does not compete with the cut for
                // the file.
                mKeepLoading = false;
                newFileName = sd.getInputText();
                saveAs = sd.getSelectedSaveAs();
                setAsDefault = sd.isSetAsDefault();

                // filePath is switched to the output folder here, and later steps rely on it: the
                // media scan, the success message and reopening the cut file all read this field.
                filePath = STORAGE;
                Tone tone = sd.getSelectedTone();

                mViewModel.setSelectedTone(tone);

                switch (saveAs) {
                    case SaveDialog.RINGTONE:
                        filePath = filePath + "ringtones/";
                        break;
                    case SaveDialog.NOTIFICATION:
                        filePath = filePath + "notifications/";
                        break;
                    case SaveDialog.ALARM:
                        filePath = filePath + "alarms/";
                        break;
                }
                // The tone is given the path the file is written to, subfolder included.
                if (tone != null)
                    tone.setTone(filePath + newFileName);
                checkTheNewFolder(saveAs);
                SeekBarBackground background = (SeekBarBackground) seekBar.getProgressDrawable();

                // Frame values stay -1 for MP4 files and for MP3 files whose scan has no frames or
                // divider.
                int blockPos = -1;
                int blockFrame = -1;
                // Default divider used when the scanner has no value; it is passed to the task
                // unchanged.
                float msPerFrame = 26;
                if (fileType == TYPE_MP3 && scanner.framePos != null) {
                    msPerFrame = scanner.durationDivider;
                    if (scanner.framePos.size() > 0 && msPerFrame > 0f) {
                        // Each block of 1000 scanned frames spans 1000 * msPerFrame milliseconds,
                        // so block is the one holding the start mark. E.g. msPerFrame = 26 and
                        // start 52000 ms gives 26000 ms per block and block = 2, so blockPos =
                        // framePos[2] and blockFrame = 2000.
                        int msPerBlock = (int) (1000 * msPerFrame);
                        int block = background.getStartRecord() / msPerBlock;
                        if (block < scanner.framePos.size()) {
                            blockPos = scanner.framePos.elementAt(block);
                            blockFrame = block * 1000;
                        } else {
                            // A start beyond the scanned range is clamped to the last entry, e.g.
                            // 10 entries and block = 14 uses index 9 and 9000.
                            block = scanner.framePos.size() - 1;
                            blockPos = scanner.framePos.elementAt(block);
                            blockFrame = block * 1000;
                        }
                    }
                }

                if (fileType == TYPE_MP4) {
                    CutMP4Task task = new CutMP4Task(this, this, absoluteFileName, filePath + newFileName,
                            background.getStartRecord(), background.getEndRecord(), blockFrame, blockPos,
                            sd.getArtist(), msPerFrame);
                    task.execute();
                } else {
                    CutMP3Task task = new CutMP3Task(this, this, absoluteFileName, filePath + newFileName,
                            background.getStartRecord(), background.getEndRecord(), blockFrame, blockPos,
                            sd.getArtist(), sd.getAlbum(), msPerFrame);
                    task.execute();
                }
                // After a save starts, help points at the page for the cut stage.
                currentTips = 3;
                layoutProgress.setVisibility(View.VISIBLE);
            } else {
                dlg.dismiss();
                setMediaButtons(true);
                setOpenButton(true);
            }
        } else if (id == DIALOG_TIMING) {
            dlg.dismiss();
            TimingDialog tmd = (TimingDialog) dlg;
            int time = tmd.result;
            // A result of -1 means the timing dialog was dismissed without a value.
            if (time != -1) {
                SeekBarBackground background = (SeekBarBackground) seekBar.getProgressDrawable();
                if (tmd.isStart) {
                    // A start mark below zero means none was set yet, so setting it through the
                    // dialog also advances the button flow to the end-mark step.
                    if (background.getStartRecord() < 0) {
                        setRecordStartButton(false);
                        setRecordEndButton(true);
                    }
                    background.startRecord(time);
                    if (waveform.getVisibility() == View.VISIBLE) {
                        mStartPos = waveform.millisecsToPixels(time);
                        updateDisplay(false);
                    }
                    onTrim_UpdateGridView(true, false);
                    seekBar.invalidate();
                } else {
                    // Setting the first end mark through the dialog follows the same steps as the
                    // end button: stop playback and show the reset, cut and play buttons.
                    if (background.getEndRecord() < 0) {
                        onClick_btnStop(btnStop);
                        setRecordStartButton(false);
                        setRecordEndButton(false);
                        setRecordReadyButtons(true);
                        currentTips = 3;
                    }

                    background.endRecord(time);
                    if (waveform.getVisibility() == View.VISIBLE) {
                        mEndPos = waveform.millisecsToPixels(time);
                        updateDisplay(false);
                    }
                    onTrim_UpdateGridView(false, true);
                    seekBar.invalidate();
                }
            }
        } else {
            Intent intent = new Intent(this, TipsActivity.class);
            intent.putExtra("TIPS", 4);
            startActivity(intent);
        }
        gridCutInfo.invalidate();
    }

    /**
     * Creates the output folder named by filePath after dropping its trailing separator; errors
     * from mkdirs are ignored and the cut task then reports any write failure.
     */
    private void checkTheNewFolder(int type) {
        try {
            String path = filePath.substring(0, filePath.length() - 1);
            File f = new File(path);
            if (!f.exists()) {
                f.mkdirs();
            }
        } catch (Exception e) {
            ;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == BROWSE_ACTIVITY) {
            // Each return from the browser counts toward the stored "OK" counter and requests a
            // new interstitial ad.
            incCounterOk();
            if (showIntersAd())
                loadInterstitialAd();

            if (resultCode == RESULT_OK) {
                if (data != null) {
                    artist = data.getStringExtra("ARTIST");
                    album = data.getStringExtra("ALBUM");

                    // Same opening sequence as in onCreate: remember the folder, open the file,
                    // sniff the header and start the MP3 scan.
                    filePath = data.getStringExtra("PATH");
                    if (filePath != null) {
                        storePath(filePath);
                        openMediaFile(data.getStringExtra("NAME"));
                        try {
                            File file = new File(absoluteFileName);
                            FileInputStream inputStream = new FileInputStream(file);
                            byte[] header = new byte[4];
                            inputStream.skip(4);
                            inputStream.read(header);
                            inputStream.close();
                            String boxType = new String(header);

                            if (boxType.compareToIgnoreCase("ftyp") == 0)
                                fileType = TYPE_MP4;
                            else
                                fileType = TYPE_MP3;
                        } catch (Exception e) {
                            Log.e("MP3", e.getMessage());
                        }
                        if (fileType == TYPE_MP3) {
                            scanner = new ScanMP3(absoluteFileName);
                            scanner.start();
                        }
                    } else
                        textFileName.setText(getString(R.string.failed_opening_file));
                } else
                    textFileName.setText(getString(R.string.failed_opening_file));
            }
        } else if (requestCode == SETTING_ACTIVITY) {
            // Rereads the storage preference after the settings screen closes, expanding the
            // default relative value to an absolute path.
            SharedPreferences shared =
                    PreferenceManager.getDefaultSharedPreferences(this);

            STORAGE = shared.getString("storage", DEFAULT_STORAGE);
            if (STORAGE.compareToIgnoreCase(DEFAULT_STORAGE) == 0)
                STORAGE = Environment.getExternalStorageDirectory().getAbsolutePath() + DEFAULT_STORAGE;
        }
    }

    /**
     * Opens fname inside filePath, resets the marks and cut grid, builds a new player and seek-bar
     * drawable sized to the duration, and starts decoding the waveform. A null player or zero
     * duration leaves playback controls in their previous state and shows the failure text.
     */
    private void openMediaFile(String fname) {
        absoluteFileName = filePath + fname;
        textFileName.setText(fname);
        textPos.setText(Encoder.convertToClock(0));
        waveform.setVisibility(View.VISIBLE);
        currentTips = 1;
        showCutInfo(true);

        // Both grid cells are reset to 0 ms right after showCutInfo built a fresh adapter.
        GridCellAdapter gca = (GridCellAdapter) gridCutInfo.getAdapter();
        gca.setData(0, 0);
        gca.setData(1, 0);
        gridCutInfo.invalidate();

        // MediaPlayer.create returns null when the file cannot be prepared, handled by the outer
        // else branch.
        mediaPlayer = MediaPlayer.create(this, Uri.parse("file://" + absoluteFileName));
        if (mediaPlayer != null) {
            if (mediaPlayer.getDuration() > 0) {
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        onCompletion_mediaPlayer(mp);
                    }
                });
                seekBar.setMax(mediaPlayer.getDuration());
                // A new drawable is required for each file, since it holds the duration and both
                // marks; its marks start unset, which later code reads as -1.
                seekBar.setProgressDrawable(new SeekBarBackground(mediaPlayer.getDuration()));
                setMediaButtons(true);
                setStopButton(false);
                setRecordStartButton(true);
                setRecordEndButton(false);
                setRecordReadyButtons(false);
                seekBar.setProgress(0);
                imgShare.setVisibility(View.VISIBLE);
            } else {
                textFileName.setText(R.string.failed_opening_file);
                imgShare.setVisibility(View.INVISIBLE);
            }
        } else {
            textFileName.setText(R.string.failed_opening_file);
            imgShare.setVisibility(View.INVISIBLE);
        }

        // Pixel marks are cleared to -1 so no selection is drawn until the user sets one; the
        // scroll offset and its goal return to the left edge.
        mEndPos = -1;
        mStartPos = -1;
        mCurrentPos = 0;
        mOffset = 0;
        mOffsetGoal = 0;

        // The decoding task runs for every open, even when the player could not be created.
        soundTask = new SoundFileTask();
        soundTask.execute(absoluteFileName);
    }

    /**
     * Opens the portal page in a Custom Tab pinned to the Chrome package, with the toolbar in the
     * app's primary colour.
     */
    private void openPortal() {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary));

        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.intent.setPackage("com.android.chrome");
        customTabsIntent.launchUrl(this, Uri.parse("https://www.gamezop.com/?id=YOUR_GAMEZOP_ID"));
    }

    /**
     * Looks up and wires every view, loads the banner ad, reads display density and builds the
     * output folder. It sets initial state that onCreate and openMediaFile rely on, so it must run
     * once after setContentView.
     */
    private void init() {
        saveAs = SaveDialog.MUSIC;
        setAsDefault = false;
        isActive = true;

        btnPro = findViewById(R.id.layout_btn_pro);
        btnPro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPortal();
            }
        });

        ad = findViewById(R.id.ad);
        Log.i("CutterApp", "Peer is disabled");
        adRequest = new AdRequest.Builder().build();

        /* Load the banner ad: */
        ad.loadAd(adRequest);

        textWaveInfo = findViewById(R.id.text_waveform_info);
        waveform = findViewById(R.id.waveform);
        waveform.setListener(this);
        textProgress = findViewById(R.id.text_progress);
        loadingBar = findViewById(R.id.loading_bar);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mDensity = metrics.density;

        seekBar = findViewById(R.id.seekbar);
        // A zero-length drawable is installed so code that casts the progress drawable works
        // before any file is opened.
        seekBar.setProgressDrawable(new SeekBarBackground(0));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // When the drag ends the player seeks to the released position and the clock, drawable
            // and bar are brought into line with it.
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer != null) {
                    int position = seekBar.getProgress();
                    String clock = Encoder.convertToClock(position);
                    seekBar.setProgress(position);
                    SeekBarBackground background = (SeekBarBackground) seekBar.getProgressDrawable();
                    background.setProgress(seekBar.getProgress());
                    seekBar.invalidate();
                    textPos.setText(clock);

                    mediaPlayer.seekTo(position);
                }
            }

            // Delegates both user and programmatic changes; the callee returns early for
            // programmatic ones.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onProgressChanged_seekBar(seekBar, progress, fromUser);
            }
        });

        btnOpen = findViewById(R.id.btn_open);
        btnOpen.setOnClickListener(this::onClick_btnOpen);

        ImageButton btnBack = findViewById(R.id.btn_backward);
        btnBack.setOnClickListener(this::onClick_btnBackward);

        btnPlay = findViewById(R.id.btn_play);
        btnPlay.setOnClickListener(this::onClick_btnPlay);

        ImageButton btnFrwd = findViewById(R.id.btn_forward);
        btnFrwd.setOnClickListener(this::onClick_btnForward);

        btnStop = findViewById(R.id.btn_stop);
        btnStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClick_btnStop(v);
            }
        });

        btnRecordStart = findViewById(R.id.btn_record_start);
        btnRecordStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClick_btnRecordStart(v);
            }
        });

        btnRecordEnd = findViewById(R.id.btn_record_end);
        btnRecordEnd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClick_btnRecordEnd(v);
            }
        });

        btnRecordReset = findViewById(R.id.btn_record_reset);
        btnRecordReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClick_btnRecordReset(v);
            }
        });

        btnRecordCut = findViewById(R.id.btn_record_cut);
        btnRecordCut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClick_btnRecordCut(v);
            }
        });

        btnRecordPlay = findViewById(R.id.btn_record_play);
        btnRecordPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClick_btnRecordPlay(v);
            }
        });

        textFileName = findViewById(R.id.text_selectedfile);
        textPos = findViewById(R.id.text_position);
        textCutProgress = findViewById(R.id.text_cut_progress);
        progressBar = findViewById(R.id.progress_bar);

        layoutProgress = findViewById(R.id.frame_layout_progress);
        // The progress overlay is shown when a save starts and hidden again by endCutDialog.
        layoutProgress.setVisibility(View.GONE);

        layoutMediaCtrl = findViewById(R.id.lin_layout_media_ctrl);

        gridCutInfo = findViewById(R.id.grid_cut_info);

        imgShare = findViewById(R.id.img_share);
        imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_imgShare(v);
            }
        });


        SharedPreferences shared =
                PreferenceManager.getDefaultSharedPreferences(this);
        currentTips = 0;

        LinearLayout btnMerge = findViewById(R.id.layout_btn_merge);
        btnMerge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClick_btnMerge();
            }
        });

        // The preference value is read and expanded, as onActivityResult does after the settings
        // screen.
        STORAGE = shared.getString("storage", DEFAULT_STORAGE);
        if (STORAGE.compareToIgnoreCase(DEFAULT_STORAGE) == 0)
            STORAGE = Environment.getExternalStorageDirectory().getAbsolutePath() + DEFAULT_STORAGE;
        // Strips the trailing separator before creating the folder; a failed mkdirs is only
        // logged.
        String path = STORAGE.substring(0, STORAGE.length() - 1);
        File folder = new File(path);
        if (!folder.exists() && !folder.mkdirs())
            Log.e("Test", "Error creating dir");


        LinearLayout btnSetting = findViewById(R.id.layout_btn_setting);
        btnSetting.setOnClickListener(view -> startSetting());

        LinearLayout btnRTone = findViewById(R.id.layout_btn_rtone);
        btnRTone.setOnClickListener(view -> startSetTone());

        CardView cv = findViewById(R.id.card_bottom);
        ViewGroup.MarginLayoutParams cvLayoutParams = (ViewGroup.MarginLayoutParams) cv.getLayoutParams();
        // Card margins are 8 dp on each side; the bottom margin adds the ad height, e.g. an ad
        // height of 50 dp gives 58 dp converted to pixels.
        int margin = dpToPx(this, 8);

        // Bottom margin leaves room for the banner ad
        int bottomMargin = dpToPx(this, getAdViewHeightInDP(this) + 8);

        Log.i("CutterApp", "PX2 : " + bottomMargin);
        cvLayoutParams.setMargins(margin, margin, margin, bottomMargin);
    }

    /**
     * Requests an interstitial ad asynchronously with the banner's request; the loaded ad is kept
     * in mInterstitialAd and shown after a successful cut.
     */
    private void loadInterstitialAd() {
        InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad is loaded.
                mInterstitialAd = interstitialAd;
                Log.d("CutterApp", "Interstitial Loaded");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // A failed load leaves the field null, which report() treats as no ad and counts
                // instead.
                mInterstitialAd = null;
                Log.d("CutterApp", "Interstitial fail to Load " + loadAdError.toString());
            }
        });
    }


    /**
     * Converts density-independent pixels to device pixels, e.g. 8 dp on a 3.0 density screen is
     * 24 px.
     */
    private int dpToPx(Activity activity, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, activity.getResources().getDisplayMetrics());
    }

    private void goPro() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.example.mp3cutterpro")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.example.mp3cutterpro")));
        }
    }

    /**
     * Opens the tone screen, passing the current file's folder, name and tags when a file is open;
     * otherwise it starts without extras.
     */
    private void startSetTone() {
        Intent intent = new Intent(MP3Cutter.this, SetToneActivity.class);
        if (filePath != null) {
            intent.putExtra("ARTIST", artist);
            intent.putExtra("ALBUM", album);
            // The open file's own folder: after a save filePath names the output folder.
            intent.putExtra("PATH", new File(absoluteFileName).getParent() + "/");
            intent.putExtra("NAME", textFileName.getText().toString());
        }
        startActivity(intent);
    }

    private void onClick_btnMerge() {
        startActivity(new Intent(this, MergeActivity.class));
    }

    /**
     * Releases the finished player and builds a fresh one for the same file, so play can be
     * pressed again after the end of the file. The UI is left showing the full duration, and is
     * untouched after onDestroy.
     */
    private void onCompletion_mediaPlayer(MediaPlayer mp) {
        killPlayer();
        mediaPlayer = MediaPlayer.create(this, Uri.parse("file://" + absoluteFileName));
        mediaPlayer.setOnCompletionListener(player -> onCompletion_mediaPlayer(player));
        if (isActive) {
            btnPlay.setImageResource(R.drawable.play);
            setMediaButtons(true);
            setStopButton(false);
            setOpenButton(true);
            seekBar.setProgress(mediaPlayer.getDuration());
            textPos.setText(Encoder.convertToClock(mediaPlayer.getDuration()));
        }
    }

    /**
     * Only drags by the user seek the player; programmatic setProgress calls made by updateUI end
     * here at once, which keeps the two from feeding each other.
     */
    private void onProgressChanged_seekBar(SeekBar seekBar, int progress, boolean fromUser) {

        if (!fromUser || mediaPlayer == null)
            return;
        int position = seekBar.getProgress();
        String clock = Encoder.convertToClock(position);
        seekBar.setProgress(position);
        SeekBarBackground background = (SeekBarBackground) seekBar.getProgressDrawable();
        background.setProgress(seekBar.getProgress());
        seekBar.invalidate();
        textPos.setText(clock);
        mediaPlayer.seekTo(position);
        // A relayout redraw centres the waveform on the new position.
        updateDisplay(true);
    }

    /**
     * Shares the open file through this app's FileProvider authority (package name plus
     * ".fileprovider"), which grants the receiving app read access to a content URI.
     */
    private void onClick_imgShare(View v) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("audio/*");
        sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                this, getPackageName() + ".fileprovider", new File(absoluteFileName)));
        startActivity(Intent.createChooser(sendIntent, "Share MP3 File"));
    }

    /**
     * Jumps 5000 ms back from the player position while playing, or from the bar position when
     * paused, clamped to zero; e.g. 3200 ms becomes 0.
     */
    private void onClick_btnBackward(View v) {
        if (mediaPlayer == null)
            return;
        int cur;
        if (mediaPlayer.isPlaying())
            cur = mediaPlayer.getCurrentPosition();
        else
            cur = seekBar.getProgress();
        cur -= 5000;
        if (cur < 0)
            cur = 0;

        if (mediaPlayer.isPlaying())
            mediaPlayer.seekTo(cur);
        else {
            seekBar.setProgress(cur);
            textPos.setText(Encoder.convertToClock(cur));
            mediaPlayer.seekTo(cur);
        }
    }

    /**
     * Jumps 5000 ms forward; while playing a target at or beyond the duration is ignored, e.g.
     * 58000 ms in a 60000 ms file stays put; when paused it is clamped to the duration.
     */
    private void onClick_btnForward(View v) {
        if (mediaPlayer == null)
            return;
        int cur;
        if (mediaPlayer.isPlaying())
            cur = mediaPlayer.getCurrentPosition();
        else
            cur = seekBar.getProgress();
        cur += 5000;

        if (mediaPlayer.isPlaying()) {
            if (cur < mediaPlayer.getDuration())
                mediaPlayer.seekTo(cur);
        } else {
            if (cur > mediaPlayer.getDuration())
                cur = mediaPlayer.getDuration();
            seekBar.setProgress(cur);
            textPos.setText(Encoder.convertToClock(cur));
            mediaPlayer.seekTo(cur);
        }
    }

    /**
     * Plays only the marked range: it stores the end mark for checkEndPlaying, starts the player
     * and seeks to the start mark. Play buttons are hidden until the stop resets them.
     */
    private void onClick_btnRecordPlay(View v) {
        if (!isPlaying) {
            isPlaying = true;
            SeekBarBackground background = (SeekBarBackground) seekBar.getProgressDrawable();
            endCutTime = background.getEndRecord();
            setStopButton(true);
            btnPlay.setVisibility(View.GONE);
            btnRecordPlay.setVisibility(View.GONE);
            seekBar.invalidate();

            startSeekBarThread();
            mediaPlayer.start();
            mediaPlayer.seekTo(background.getStartRecord());

            updateDisplay(false);
        }
    }

    /**
     * Opens the save dialog with a suggested name formed from the default prefix plus the file
     * name minus its last four characters, e.g. "song.mp3" becomes "song" after the prefix.
     * Playback and open controls are hidden until the dialog result.
     */
    private void onClick_btnRecordCut(View v) {
        SaveDialog sd = new SaveDialog(this, STORAGE, artist, album);
        String name = getString(R.string.save_as_default_name)
                + textFileName.getText().toString();
        sd.show(name.substring(0, name.length() - 4));

        gridCutInfo.invalidate();
        setMediaButtons(false);
        setOpenButton(false);
    }

    /**
     * Clears both marks in the drawable and grid, hides the marker views and returns to the first
     * step, where only the start button is shown.
     */
    private void onClick_btnRecordReset(View v) {
        SeekBarBackground background = (SeekBarBackground) seekBar.getProgressDrawable();
        background.resetStartRecord();
        background.resetEndRecord();
        seekBar.invalidate();
        markerStart.setVisibility(View.INVISIBLE);
        markerEnd.setVisibility(View.INVISIBLE);
        onTrim_UpdateGridView(true, true);

        setRecordStartButton(true);
        setRecordReadyButtons(false);
        // Clear Wave
        mStartPos = -1;
        mEndPos = -1;
        updateDisplay(true);
    }

    /**
     * Sets the end mark at the playing position, or the bar position when paused. It then stops
     * playback and moves to the ready step with the reset, cut and play-range buttons.
     */
    private void onClick_btnRecordEnd(View v) {
        SeekBarBackground background = (SeekBarBackground) seekBar.getProgressDrawable();
        int time = seekBar.getProgress();
        markerEnd.setVisibility(View.VISIBLE);
        if (mediaPlayer.isPlaying())
            time = mediaPlayer.getCurrentPosition();
        background.endRecord(time);
        seekBar.invalidate();
        GridCellAdapter gca = (GridCellAdapter) gridCutInfo.getAdapter();
        gca.animateTextView(1);
        Toast.makeText(this, getString(R.string.tap_timing), Toast.LENGTH_LONG).show();

        // Stopping resets the player to 0, so this runs after the mark time has been read from it.
        onClick_btnStop(btnStop);
        setRecordStartButton(false);
        setRecordEndButton(false);
        setRecordReadyButtons(true);
        currentTips = 3;

        onTrim_UpdateGridView(false, true);

        if (waveform.getVisibility() == View.VISIBLE) {
            mEndPos = waveform.millisecsToPixels(time);
            updateDisplay(false);
        }
    }

    /**
     * Sets the start mark at the playing position, or the bar position when paused, and advances
     * the button flow to the end-mark step.
     */
    private void onClick_btnRecordStart(View v) {
        markerStart.setVisibility(View.VISIBLE);
        int time = seekBar.getProgress();
        if (mediaPlayer.isPlaying()) {
            time = mediaPlayer.getCurrentPosition();
        }

        GridCellAdapter gca = (GridCellAdapter) gridCutInfo.getAdapter();
        gca.animateTextView(0);
        Toast.makeText(this, getString(R.string.tap_timing), Toast.LENGTH_LONG).show();

        SeekBarBackground background = (SeekBarBackground) seekBar.getProgressDrawable();
        background.startRecord(time);
        seekBar.invalidate();
        setRecordStartButton(false);
        setRecordEndButton(true);
        currentTips = 2;

        onTrim_UpdateGridView(true, false);
        if (waveform.getVisibility() == View.VISIBLE) {
            mStartPos = waveform.millisecsToPixels(time);
            updateDisplay(false);
        }
    }

    /**
     * Stops playback by pausing and seeking to 0, and resets the bar and clock. The range-play
     * button returns only when the cut button is visible, i.e. when both marks are set.
     */
    private synchronized void onClick_btnStop(View v) {
        isPlaying = false;
        btnPlay.setVisibility(View.VISIBLE);
        if (btnRecordCut.getVisibility() == View.VISIBLE) {
            btnRecordPlay.setVisibility(View.VISIBLE);
        }
        mediaPlayer.pause();
        mediaPlayer.seekTo(0);
        seekBar.setProgress(0);
        SeekBarBackground background = (SeekBarBackground) seekBar.getProgressDrawable();
        background.setProgress(0);
        textPos.setText(Encoder.convertToClock(0));
        setStopButton(false);
        btnPlay.setImageResource(R.drawable.play);
        setOpenButton(true);
    }

    private void onClick_btnPlay(View v) {
        if (mediaPlayer == null) {
            Toast.makeText(this, getString(R.string.reloadmedia), Toast.LENGTH_SHORT).show();
            return;
        }

        // Toggles isPlaying and tests the new value, so one press starts playback and the next
        // pauses it.
        if (isPlaying = !isPlaying) {
            // Full playback disables the range end check used by range play.
            endCutTime = -1;
            mediaPlayer.start();
            setOpenButton(false);
            btnPlay.setImageResource(R.drawable.pause);
            setStopButton(true);
            seekBar.invalidate();
            startSeekBarThread();
        } else {
            mediaPlayer.pause();
            setOpenButton(true);
            btnPlay.setImageResource(R.drawable.play);
            seekBar.invalidate();
        }

        updateDisplay(false);
    }

    /**
     * On API 23 and later the app also needs the Settings write permission, which setting a
     * default ringtone requires; earlier versions grant it at install.
     */
    private boolean checkSystemWritePermission() {
        boolean retVal = true;

        if (Build.VERSION.SDK_INT >= 23)
            retVal = Settings.System.canWrite(this);

        return retVal;
    }

    /**
     * With read-storage and settings-write permission the file browser opens, any decode is
     * cancelled and this screen finishes; otherwise the permission screen opens.
     */
    private void onClick_btnOpen(View v) {
        isPlaying = false;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED && checkSystemWritePermission()) {
            Intent intent = new Intent(MP3Cutter.this, BrowsingActivity.class);
            startActivityForResult(intent, BROWSE_ACTIVITY);
            if (soundTask != null)
                soundTask.cancel(true);
            finish();
        } else {
            Intent intent = new Intent(this, PermissionActivity.class);
            startActivityForResult(intent, PERMISSION_ACTIVITY);
        }
    }

    /**
     * Starts a worker that posts an update tick to the handler every 100 ms while isPlaying is
     * true. Each play press starts a new worker, and it ends after the first tick that finds
     * isPlaying false.
     */
    private void startSeekBarThread() {
        new Thread(new Runnable() {

            public synchronized void run() {
                while (isPlaying) {
                    try {
                        Thread.sleep(100);
                        Bundle data = new Bundle();
                        data.putInt(HANDLER_SOURCE, HANDLERSOURCE_UPDATEUI);
                        Message msg = handler.obtainMessage();
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } catch (Throwable t) {
                        // just end the Thread
                    }
                }
            }

        }).start();
    }

    /**
     * Enables or disables the open button, tinting its background blue when usable and grey when
     * not.
     */
    private void setOpenButton(boolean enabled) {
        btnOpen.setClickable(enabled);
        if (enabled)
            btnOpen.getBackground()
                    .setColorFilter(getResources().getColor(R.color.blue_button), PorterDuff.Mode.MULTIPLY);
        else
            btnOpen.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Shows or hides the whole playback control row.
     */
    private void setMediaButtons(boolean visible) {
        int visibility = View.VISIBLE;
        if (!visible)
            visibility = View.GONE;
        layoutMediaCtrl.setVisibility(visibility);

    }

    private void setStopButton(boolean enabled) {
        btnStop.setClickable(enabled);
        btnStop.setEnabled(enabled);
    }

    private void setRecordStartButton(boolean visible) {
        if (visible)
            btnRecordStart.setVisibility(View.VISIBLE);
        else
            btnRecordStart.setVisibility(View.GONE);
    }

    private void setRecordEndButton(boolean visible) {
        if (visible)
            btnRecordEnd.setVisibility(View.VISIBLE);
        else
            btnRecordEnd.setVisibility(View.GONE);
    }

    /**
     * Showing the ready buttons also makes the cut button clickable again after a save disabled
     * it.
     */
    private void setRecordReadyButtons(boolean visible) {
        if (visible) {
            setRecordCutButton(true);
            btnRecordReset.setVisibility(View.VISIBLE);
            btnRecordCut.setVisibility(View.VISIBLE);
            btnRecordPlay.setVisibility(View.VISIBLE);
        } else {
            btnRecordReset.setVisibility(View.GONE);
            btnRecordCut.setVisibility(View.GONE);
            btnRecordPlay.setVisibility(View.GONE);
        }
    }

    private void setRecordCutButton(boolean enabled) {
        btnRecordCut.setClickable(enabled);
    }

    /**
     * Marks playback stopped and releases the player; any exception from release is only printed.
     */
    private void killPlayer() {
        isPlaying = false;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With no listener the dialog has a single OK that closes the cut overlay; with a listener it
     * shows OK, running that listener, and Cancel.
     */
    private void showMessage(String message, DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        if (okListener == null)
            builder.setCancelable(false)
                    .setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    endCutDialog(dialog);
                                }
                            });
        else {
            builder.setPositiveButton(R.string.ok, okListener);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        AlertDialog alert = builder.create();
        alert.show();
        gridCutInfo.invalidate();
    }

    /**
     * Closes a result dialog and hides and clears the cut progress overlay.
     */
    private void endCutDialog(DialogInterface dialog) {
        layoutProgress.setVisibility(View.GONE);
        progressBar.setProgress(0);
        textCutProgress.setText("");
        dialog.dismiss();
        seekBar.invalidate();
        gridCutInfo.invalidate();
    }

    /**
     * Adds 10 to the stored "promo_click" value before opening the store page.
     */
    private void startPromo() {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = shared.edit();
        int c = shared.getInt("promo_click", 0);
        editor.putInt("promo_click", c + 10);
        editor.commit();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.musicalbumeditor"));
        startActivity(i);
    }

    /**
     * Restarts this activity on a file in the current filePath, filling the album and artist tags
     * with "MP3 Cutter" when unknown, and finishes the current instance.
     */
    private void startOpenMediaFile(String fname) {
        Intent intent = new Intent(this, MP3Cutter.class);
        intent.putExtra("FROM_BROWSER", true);
        intent.putExtra("PATH", filePath);
        intent.putExtra("NAME", fname);
        if (album == null)
            album = "MP3 Cutter";
        intent.putExtra("ALBUM", album);
        if (artist == null)
            artist = "MP3 Cutter";
        intent.putExtra("ARTIST", artist);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the result text with a Yes/No prompt; Yes reopens the cut file, which newFileName
     * names inside filePath as set when the save started.
     */
    private void showMessageWithPromo(String message) {
        message += "\n\n" + getString(R.string.open_result);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                endCutDialog(dialog);
                                startOpenMediaFile(newFileName);
                            }
                        })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        endCutDialog(dialog);
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
        gridCutInfo.invalidate();
    }

    private void showTipsDlg(int idx) {
        Intent intent = new Intent(this, TipsActivity.class);
        intent.putExtra("TIPS", idx);
        startActivity(intent);
    }

    /**
     * Builds a fresh adapter for the cut grid and wires its cells. Cell 0 is the start mark and
     * cell 1 the end; the true button steps down and the false one steps up by trim_step, and
     * tapping a time opens the timing dialog.
     */
    private void showCutInfo(boolean visible) {
        if (!visible)
            gridCutInfo.setVisibility(View.GONE);
        else {
            gridCutInfo.setAdapter(new GridCellAdapter(this, android.R.layout.simple_list_item_1));
            onTrim_UpdateGridView(true, true);

            gridCutInfo.setVisibility(View.VISIBLE);
            GridCellAdapter gca = (GridCellAdapter) gridCutInfo.getAdapter();
            gca.getButton(0, true).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onClick_btnTrim(v, true, true);
                }
            });
            gca.getButton(0, false).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onClick_btnTrim(v, true, false);
                }
            });
            gca.getButton(1, true).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onClick_btnTrim(v, false, true);
                }
            });
            gca.getButton(1, false).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onClick_btnTrim(v, false, false);
                }
            });
            gca.getTextView(0).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showTimingDialog(true);

                }
            });
            gca.getTextView(1).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showTimingDialog(false);
                }
            });
            gca.getTextView(0).setOnTouchListener(new TextViewTouchListener());
            gca.getTextView(1).setOnTouchListener(new TextViewTouchListener());
        }
    }

    /**
     * Opens the timing dialog with both current marks and the duration as the upper limit, or -1
     * when no player exists.
     */
    private void showTimingDialog(boolean isStart) {
        SeekBarBackground background = (SeekBarBackground) seekBar.getProgressDrawable();
        int maxRecord = -1;
        if (mediaPlayer != null)
            maxRecord = mediaPlayer.getDuration();
        new TimingDialog(this, isStart,
                background.getStartRecord(), background.getEndRecord(), maxRecord).show();
    }

    /**
     * Moves one mark by trim_step milliseconds; a mark of -1 is unset and left alone. E.g. step
     * 1000 and start 500 stepped down becomes 0. A start stepped past the duration is placed 100
     * ms before it, while an end is clamped to the duration.
     */
    private void onClick_btnTrim(View v, boolean start, boolean min) {
        SeekBarBackground background = (SeekBarBackground) seekBar.getProgressDrawable();
        if (start) {
            int c = background.getStartRecord();
            if (c == -1)
                return;
            if (min) {
                c -= trim_step;
                if (c < 0)
                    c = 0;
            } else {
                c += trim_step;
                if (c > seekBar.getMax())
                    c = seekBar.getMax() - 100;
            }
            GridCellAdapter gca = (GridCellAdapter) gridCutInfo.getAdapter();
            gca.setData(0, c);
            background.startRecord(c);
            seekBar.invalidate();

            if (waveform.getVisibility() == View.VISIBLE) {
                mStartPos = waveform.millisecsToPixels(c);
                updateDisplay(false);
            }
        } else {
            int c = background.getEndRecord();
            if (c == -1)
                return;
            if (min) {
                c -= trim_step;
                if (c < 0)
                    c = 0;
            } else {
                c += trim_step;
                if (c > seekBar.getMax())
                    c = seekBar.getMax();
            }
            GridCellAdapter gca = (GridCellAdapter) gridCutInfo.getAdapter();
            gca.setData(1, c);
            background.endRecord(c);
            seekBar.invalidate();

            if (waveform.getVisibility() == View.VISIBLE) {
                mEndPos = waveform.millisecsToPixels(c);
                updateDisplay(false);
            }
        }
    }

    /**
     * Trim step in milliseconds, read from preferences in onResume.
     */
    private int trim_step;

    /**
     * Copies the selected marks from the drawable into the grid cells, -1 included when a mark is
     * unset.
     */
    private void onTrim_UpdateGridView(boolean start, boolean end) {
        SeekBarBackground background = (SeekBarBackground) seekBar.getProgressDrawable();

        if (start) {
            int c = background.getStartRecord();
            GridCellAdapter gca = (GridCellAdapter) gridCutInfo.getAdapter();
            gca.setData(0, c);
        }
        if (end) {
            int c = background.getEndRecord();
            GridCellAdapter gca = (GridCellAdapter) gridCutInfo.getAdapter();
            gca.setData(1, c);
        }
    }

    /**
     * The settings screen is started for a result so onActivityResult can reread the storage path.
     */
    private void startSetting() {
        Intent i = new Intent(this, SettingPref.class);
        startActivityForResult(i, SETTING_ACTIVITY);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return applyMenuChoice(item) || super.onOptionsItemSelected(item);
    }

    private void showPrivacyPolicy() {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://privacy.example/android/privacy/mp3cutter.php")));
    }

    /**
     * Returns true when the item was handled here; other items go to the superclass.
     */
    private boolean applyMenuChoice(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_exit:
                finish();
                return true;
            case R.id.action_help:
                // The help page follows the user's current step in currentTips.
                showTipsDlg(currentTips);
                return true;
            case R.id.action_settings:
                startSetting();
                return true;
            case R.id.action_privacy:
                showPrivacyPolicy();
                return true;
            default:
                return false;
        }
    }

    /**
     * The back handling runs only below API level 5; on all later versions the key goes straight
     * to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((android.os.Build.VERSION.SDK_INT < 5)
                && (keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            onBackPressed();

        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Marks the activity inactive before releasing the player, so callbacks still in flight skip
     * their UI work; it also deletes the ".do_not_delete.mp3cutter" file in STORAGE if present.
     */
    public void onDestroy() {
        super.onDestroy();
        isActive = false;
        killPlayer();
        File f = new File(STORAGE + "/.do_not_delete.mp3cutter");
        if (f.isFile())
            f.delete();
        Runtime.getRuntime().gc();
    }

    /**
     * Asks the media scanner to index the new file in filePath; once indexed, its content URI
     * becomes the default tone if the user asked for that.
     */
    private void notifyMediaScanner() {
        MediaScannerConnection.scanFile(this,
                new String[]{(new File(filePath, newFileName)).getAbsolutePath()},
                null /* mimeTypes*/,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        if (setAsDefault) {
                            setDefaultRingtone(uri);
                        }
                    }
                });
    }

    private ToneViewModel mViewModel;

    /**
     * Maps the save target to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm,
     * anything else TYPE_ALL. Writing the default needs the settings-write permission checked
     * before browsing.
     */
    private void setDefaultRingtone(Uri uri) {
        int type = RingtoneManager.TYPE_ALL;
        switch (saveAs) {
            case SaveDialog.NOTIFICATION:
                type = RingtoneManager.TYPE_NOTIFICATION;
                break;
            case SaveDialog.RINGTONE:
                type = RingtoneManager.TYPE_RINGTONE;
                break;
            case SaveDialog.ALARM:
                type = RingtoneManager.TYPE_ALARM;
                break;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * Callback from the cut tasks: -1 is success, 0 is progress and any other value is failure,
     * with 2 having its own message. On success the tone is stored and the interstitial shown if
     * loaded; otherwise the "OK" counter is raised.
     */
    @Override
    public void report(int result, int curTime, int duration) {
        if (result == -1) {   // OK
            notifyMediaScanner();

            if (mViewModel.getSelectedTone() != null)
                mViewModel.insertTone(mViewModel.getSelectedTone());

            if (isActive) {
                textCutProgress.setText(getString(R.string.cut_finished));
                progressBar.setProgress(100);
                if (mInterstitialAd != null) {
                    mInterstitialAd.show(this);
                    resetCounterOk();
                    showMessageWithPromo(getString(R.string.cut_successful)
                            + " \n" + filePath + "\n\n" + getString(R.string.promo_text));
                } else {
                    showMessageWithPromo(getString(R.string.cut_successful)
                            + " \n" + filePath + "\n\n" + getString(R.string.promo_text));
                    incCounterOk();
                }
                setMediaButtons(true);
                setOpenButton(true);
            }
        } else if (result == 0) { // In Progress
            if (isActive) {
                // Percentage of the cut done, e.g. curTime 1500 of duration 6000 gives 25;
                // duration is the divisor, so progress reports need a nonzero duration.
                int percent = curTime * 100 / duration;
                textCutProgress.setText(getString(R.string.cut_processing) + Integer.toString(percent) + "%)");
                progressBar.setProgress(percent);
            }
        } else {
            if (isActive) {
                // For failures other than 2 the free-space check chooses between the low-space and
                // generic messages.
                if (result == 2)
                    showMessage(getString(R.string.cut_failed_2), null);
                else if (freeSpaceProblem())
                    showMessage(getString(R.string.freespace_nok), null);
                else
                    showMessage(getString(R.string.cut_failed), null);
                setRecordCutButton(true);
                setMediaButtons(true);
                setOpenButton(true);
            }
        }
    }


    /**
     * Monotonic clock in milliseconds, used only to measure intervals.
     */
    private long getCurrentTime() {
        return System.nanoTime() / 1000000;
    }

    /**
     * Sets the scroll target without redrawing, bounded so the target plus half the width stays
     * within the waveform. E.g. mMaxPos 1000, mWidth 400 and offset 900 gives 800, and a negative
     * offset gives 0. A drag in progress keeps its own target.
     */
    private void setOffsetGoalNoUpdate(int offset) {
        if (mTouchDragging) {
            return;
        }
        mOffsetGoal = offset;
        if (mOffsetGoal + mWidth / 2 > mMaxPos)
            mOffsetGoal = mMaxPos - mWidth / 2;
        if (mOffsetGoal < 0)
            mOffsetGoal = 0;
    }

    /**
     * Redraws waveform and markers on the main thread. It reads the play position, moves the
     * scroll one step toward its goal or along a fling, then places the three markers. A relayout
     * call reads the player position even when paused.
     */
    private synchronized void updateDisplay(boolean relayout) {
        runOnUiThread(() -> {
            try {
                int curTime;
                if (waveform.getVisibility() != View.VISIBLE)
                    return;

                // While playing without a touch, or when a relayout is asked, the play pixel
                // follows the player and the view aims to centre it. Errors here are swallowed so
                // marker layout still runs.
                if (mediaPlayer != null && (mediaPlayer.isPlaying() && !mCurrentIsTouched || relayout)) {
                    curTime = mediaPlayer.getCurrentPosition();
                    mCurrentPos = waveform.millisecsToPixels(curTime);
                    waveform.setPlayback(mCurrentPos);
                    setOffsetGoalNoUpdate(mCurrentPos - mWidth / 2);
                }
            } catch (Exception e) {
            }

            if (!mTouchDragging) {
                int offsetDelta;

                if (mFlingVelocity != 0) {
                    // A fling moves the offset by one thirtieth of the velocity each redraw and
                    // slows it by 80, e.g. velocity 500 moves 16 px and leaves 420.
                    offsetDelta = mFlingVelocity / 30;
                    if (mFlingVelocity > 80) {
                        mFlingVelocity -= 80;
                    } else if (mFlingVelocity < -80) {
                        mFlingVelocity += 80;
                    } else {
                        mFlingVelocity = 0;
                    }

                    mOffset += offsetDelta;

                    // Hitting either end of the waveform stops the fling at once.
                    if (mOffset + mWidth / 2 > mMaxPos) {
                        mOffset = mMaxPos - mWidth / 2;
                        mFlingVelocity = 0;
                    }
                    if (mOffset < 0) {
                        mOffset = 0;
                        mFlingVelocity = 0;
                    }
                    mOffsetGoal = mOffset;
                } else {
                    // Without a fling the offset eases toward its goal by a tenth of the distance,
                    // or by 1 px when within 10; e.g. 55 px away moves 5, and 7 px away moves 1.
                    offsetDelta = mOffsetGoal - mOffset;

                    if (offsetDelta > 10)
                        offsetDelta = offsetDelta / 10;
                    else if (offsetDelta > 0)
                        offsetDelta = 1;
                    else if (offsetDelta < -10)
                        offsetDelta = offsetDelta / 10;
                    else if (offsetDelta < 0)
                        offsetDelta = -1;
                    else
                        offsetDelta = 0;

                    mOffset += offsetDelta;
                }
            }

            // Without a valid end mark the selection runs up to the play position
            int endPos = mEndPos;
            if (mStartPos > endPos)
                endPos = mCurrentPos;
            waveform.setParameters(mStartPos, endPos, mOffset);
            waveform.invalidate();

            // Marker x positions are the mark pixel minus scroll and inset, centred on the marker
            // width. A marker scrolled fully off the left edge is made transparent and parked at x
            // = 0.
            int startX = mStartPos - mOffset - mMarkerLeftInset - markerStart.getWidth() / 2;
            int rightEdge = markerStart.getWidth() + startX;
            if (rightEdge >= 0) {
                if (!mStartVisible) {
                    mStartVisible = true;
                    markerStart.setAlpha(1.0f);
                }
            } else {
                if (mStartVisible) {
                    markerStart.setAlpha(0.0f);
                    mStartVisible = false;
                }
                startX = 0;
            }

            int currentX = mCurrentPos - mOffset - mMarkerLeftInset - markerPlay.getWidth() / 2;
            rightEdge = markerPlay.getWidth() + currentX;
            if (rightEdge >= 0) {
                if (!mCurrentVisible) {
                    mCurrentVisible = true;
                    markerPlay.setAlpha(1.0f);
                }
            } else {
                if (mCurrentVisible) {
                    markerPlay.setAlpha(0.0f);
                    mCurrentVisible = false;
                }
                currentX = 0;
            }

            int endX = endPos - mOffset - markerEnd.getWidth() / 2;
            rightEdge = markerEnd.getWidth() + endX;
            if (rightEdge >= 0) {
                if (!mEndVisible) {
                    mEndVisible = true;
                    markerEnd.setAlpha(1.0f);
                }
            } else {
                if (mEndVisible) {
                    markerEnd.setAlpha(0.0f);
                    mEndVisible = false;
                }
                endX = 0;
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // The start marker hangs below the waveform's bottom edge, the play marker sits at its
            // top, and the end marker is placed above the start marker; the negative margins keep
            // their widths from pushing the layout.
            params.addRule(RelativeLayout.ALIGN_BOTTOM, waveform.getId());
            params.setMargins(startX,
                    -markerStart.getHeight(),
                    -markerStart.getWidth(),
                    0);
            markerStart.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_TOP, waveform.getId());
            params.setMargins(currentX,
                    0,
                    -markerPlay.getWidth(),
                    -markerPlay.getHeight());
            markerPlay.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ABOVE, markerStart.getId());
            params.setMargins(endX,
                    0,
                    -markerEnd.getWidth(),
                    markerEnd.getHeight());
            markerEnd.setLayoutParams(params);
        });
    }

    /**
     * Starts a waveform drag: any fling is cancelled and the time is noted. While mTouchDragging
     * is true the scroll does not animate.
     */
    public void waveformTouchStart(float x) {
        mTouchDragging = true;
        mTouchStart = x;
        mFlingVelocity = 0;
        mWaveformTouchStartMsec = getCurrentTime();
    }

    public void waveformTouchMove(float x) {

    }

    /**
     * Ending a drag fixes the scroll target at the current offset so the view does not jump back.
     */
    public void waveformTouchEnd() {
        mTouchDragging = false;
        mOffsetGoal = mOffset;

    }

    /**
     * The fling velocity is inverted so a leftward swipe scrolls the offset forward; updateDisplay
     * then decays it over later redraws.
     */
    public void waveformFling(float vx) {
        mTouchDragging = false;
        mOffsetGoal = mOffset;
        mFlingVelocity = (int) (-vx);
        updateDisplay(false);
    }

    /**
     * Keeps the animation going: each waveform draw asks for another update while scrolling toward
     * the goal, playing or flinging, and stops asking when none apply.
     */
    public void waveformDraw() {
        mWidth = waveform.getMeasuredWidth();
        if (mOffsetGoal != mOffset) {
            updateDisplay(false);
        } else if (mediaPlayer.isPlaying()) {
            updateDisplay(false);
        } else if (mFlingVelocity != 0) {
            updateDisplay(true);
        }
    }

    public void waveformZoomIn() {

    }

    public void waveformZoomOut() {

    }

    public void markerDraw() {

    }

    /**
     * Captures all three pixel marks at touch start; markerTouchMove applies the total finger
     * delta to whichever marker was touched.
     */
    public void markerTouchStart(MarkerView marker, float x) {
        mTouchDragging = true;
        mTouchStart = x;
        mTouchInitialCurrentPos = mCurrentPos;
        mTouchInitialStartPos = mStartPos;
        mTouchInitialEndPos = mEndPos;
    }

    /**
     * Clamps a pixel position to the waveform, 0 to mMaxPos.
     */
    private int trap(int pos) {
        if (pos < 0)
            return 0;
        if (pos > mMaxPos)
            return mMaxPos;
        return pos;
    }

    /**
     * Moves the touched marker by the finger's total travel, clamped to the waveform, and writes
     * the new time back to the player or drawable. Dragging start past end pushes end to one pixel
     * after it, and end cannot go before start.
     */
    public void markerTouchMove(MarkerView marker, float x) {
        float delta = x - mTouchStart;

        if (marker == markerPlay) {
            mCurrentPos = trap((int) (mTouchInitialCurrentPos + delta));
            waveform.setPlayback(mCurrentPos);
            int time = waveform.pixelsToMillisecs(mCurrentPos);
            // While playing the player jumps at once; when paused only the bar moves, and the seek
            // happens on release.
            if (mediaPlayer.isPlaying())
                mediaPlayer.seekTo(time);
            else {
                seekBar.setProgress(time);
                SeekBarBackground background = (SeekBarBackground) seekBar.getProgressDrawable();
                background.setProgress(time);
                seekBar.invalidate();
            }
        } else if (marker == markerStart) {
            mStartPos = trap((int) (mTouchInitialStartPos + delta));
            SeekBarBackground background = (SeekBarBackground) seekBar.getProgressDrawable();
            if (mEndPos < mStartPos) {
                mEndPos = mStartPos + 1;
                background.endRecord(waveform.pixelsToMillisecs(mEndPos));
                onTrim_UpdateGridView(false, true);
            }
            background.startRecord(waveform.pixelsToMillisecs(mStartPos));
            seekBar.invalidate();
            onTrim_UpdateGridView(true, false);
        } else {
            mEndPos = trap((int) (mTouchInitialEndPos + delta));
            if (mEndPos < mStartPos)
                mEndPos = mStartPos;
            SeekBarBackground background = (SeekBarBackground) seekBar.getProgressDrawable();
            background.endRecord(waveform.pixelsToMillisecs(mEndPos));
            seekBar.invalidate();
            onTrim_UpdateGridView(false, true);
        }

        updateDisplay(false);
    }

    /**
     * On release a paused player seeks to the play marker's time so the next play starts there.
     */
    public void markerTouchEnd(MarkerView marker) {
        mTouchDragging = false;
        if (mediaPlayer != null && !mediaPlayer.isPlaying())
            mediaPlayer.seekTo(waveform.pixelsToMillisecs(mCurrentPos));
    }

    public void markerLeft(MarkerView marker, int velocity) {
    }

    public void markerRight(MarkerView marker, int velocity) {
    }

    public void markerEnter(MarkerView marker) {
    }

    public void markerKeyUp() {
    }

    public void markerFocus(MarkerView marker) {
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
        // The "trimlist" preference is stored as text and parsed as milliseconds, defaulting to
        // "1000".
        trim_step = Integer.parseInt(shared.getString(getString(R.string.trimlist), "1000"));

        if (shared.getString(getString(R.string.viewlist), "p").compareTo("l") == 0)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    /**
     * Saves the opened folder under "last_path" in the default preferences; commit writes it
     * synchronously.
     */
    private void storePath(String p) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("last_path", p);
        editor.commit();
    }


    /**
     * Chooses the banner height by screen height: under 400 dp gives 32, up to 720 dp gives 50,
     * taller gives 90; e.g. 640 dp gives 50.
     */
    private int getAdViewHeightInDP(Activity activity) {
        int h_in_dp = getScreenHeightInDP(activity);
        int adHeight;
        if (h_in_dp < 400)
            adHeight = 32;
        else if (h_in_dp <= 720)
            adHeight = 50;
        else
            adHeight = 90;
        Log.i("CutterApp", "adHeight: " + adHeight);
        return adHeight;
    }

    /**
     * Screen height in dp, rounded; e.g. 1920 px at density 3.0 is 640.
     */
    public static int getScreenHeightInDP(Activity activity) {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        int h_in_dp = Math.round(displayMetrics.heightPixels / displayMetrics.density);
        return h_in_dp;
    }

    /**
     * Raises the stored "OK" counter by one; resetCounterOk sets it back to zero after an
     * interstitial is shown.
     */
    private void incCounterOk() {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
        int counter = shared.getInt("OK", 0);
        counter++;
        SharedPreferences.Editor editor = shared.edit();
        editor.putInt("OK", counter);
        editor.commit();
    }

    /**
     * Reads the "OK" counter but returns true in every case, so each return from the browser
     * requests an ad.
     */
    private boolean showIntersAd() {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
        shared.getInt("OK", 0);
        return true;
    }

    private void resetCounterOk() {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = shared.edit();
        editor.putInt("OK", 0);
        editor.commit();
    }

}
