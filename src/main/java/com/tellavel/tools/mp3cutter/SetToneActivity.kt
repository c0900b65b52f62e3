/*
 * Shows the saved tones under three rows for the device's current default ringtone, notification
 * and alarm, and, when started with PATH and NAME extras, lets the user assign that file. Stored
 * tones come from ToneViewModel's LiveData, and each update replaces the adapter data before
 * refreshTones puts the three default rows back at indices 0 to 2. The Set button opens
 * SaveDialog, whose result is handled in onDialogResult. A system type goes to setTone, which
 * flags the file in MediaStore, rescans it and makes it the default, while the value 4 stores the
 * file as a tone through the view model.
 */
package com.tellavel.tools.mp3cutter

import android.app.Dialog
import android.media.MediaScannerConnection
import android.media.RingtoneManager
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tellavel.tools.mp3cutter.adapter.ToneListAdapter
import com.tellavel.tools.mp3cutter.data.Tone
import com.tellavel.tools.mp3cutter.data.ToneViewModel
import com.tellavel.tools.mp3cutter.dlg.SaveDialog
import com.tellavel.tools.mp3cutter.interfc.ActivityWithDialog

class SetToneActivity : AppCompatActivity(), ToneListAdapter.OnClickListener, ActivityWithDialog {

    lateinit var mAdapter: ToneListAdapter
    private lateinit var mViewModel: ToneViewModel
    private lateinit var mAppViewModel: AppViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_tone)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The adapter starts empty, so this first refreshTones call leaves only the three default
        // rows until the observer delivers stored tones.
        mAdapter = ToneListAdapter(ArrayList())
        refreshTones()
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter
        mAdapter.listener = this
        mViewModel = ViewModelProviders.of(this).get(ToneViewModel::class.java)
        // A null list is treated like an empty one, so the screen still shows the three default
        // rows.
        mViewModel.tones.observe(this, { tones ->
            tones?.let {
                mAdapter.data = ArrayList(it)
                // Setting data replaces the list with only the stored tones, so the three default
                // rows are added again here.
                refreshTones()
                mAdapter.notifyDataSetChanged()
            } ?: kotlin.run {
                mAdapter.data = ArrayList()
                refreshTones()
                mAdapter.notifyDataSetChanged()
            }
        })
        mAppViewModel = ViewModelProviders.of(this).get(AppViewModel::class.java)
        // The file path and name come from the intent extras and are kept in AppViewModel. Every
        // later use joins them with nothing in between, so PATH must already end with the
        // separator.
        if (intent.hasExtra("PATH")) {
            mAppViewModel.filePath = intent.getStringExtra("PATH")
            mAppViewModel.name = intent.getStringExtra("NAME")
            findViewById<Button>(R.id.button_set).apply {
                visibility = View.VISIBLE
                text = getString(R.string.set_tone_button, mAppViewModel.name)
            }
            findViewById<Button>(R.id.button_set).setOnClickListener {
                // Both empty strings and the false flag are passed as they stand. The file name is
                // handed to show.
                SaveDialog(this, mAppViewModel.filePath,
                    "", "", false)
                    .show(mAppViewModel.name)
            }

        } else {
            // Without a PATH extra the screen only lists and deletes tones.
            findViewById<Button>(R.id.button_set).visibility = View.GONE
        }


    }

    /**
     * Each row is inserted at index 0, so the final order is ringtone, notification, alarm, the
     * reverse of the calls. Every call adds three rows, so callers must clear the old default rows
     * first or they appear twice. These rows use id 0 and an empty tone string.
     */
    fun refreshTones() {
        val alarmUri = RingtoneManager.getActualDefaultRingtoneUri(
            applicationContext,
            RingtoneManager.TYPE_ALARM
        )
        mAdapter.data.add(
            0,
            Tone(
                0,
                "",
                getString(R.string.alarm),
                RingtoneManager.getRingtone(this, alarmUri).getTitle(this)
            )
        )

        val notificationUri = RingtoneManager.getActualDefaultRingtoneUri(
            applicationContext,
            RingtoneManager.TYPE_NOTIFICATION
        )
        mAdapter.data.add(
            0,
            Tone(
                0,
                "",
                getString(R.string.notification),
                RingtoneManager.getRingtone(this, notificationUri).getTitle(this)
            )
        )

        val ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(
            applicationContext,
            RingtoneManager.TYPE_RINGTONE
        )
        mAdapter.data.add(
            0,
            Tone(
                0,
                "",
                getString(R.string.ringtone),
                RingtoneManager.getRingtone(this, ringtoneUri).getTitle(this)
            )
        )


    }

    override fun onClickListener(which: Int, tone: Tone?) {
        // Only the DELETE action is handled, and it asks before deleting. Other actions on a row
        // are ignored.
        if (which == ToneListAdapter.DELETE) {
            // The adapter must pass a non-null tone with DELETE, or the !! throws.
            confirmDelete(tone!!)
        }
    }

    override fun onDialogResult(dlg: Dialog?, dlgId: Int) {
        dlg?.let {
            it.dismiss()
            if (it is SaveDialog) {
                if (it.isSaveSelected) {
                    // Any value other than 4 goes to setTone. A value that matches none of
                    // RINGTONE, NOTIFICATION or ALARM still updates MediaStore with all three
                    // flags false, but sets no default. The toast shows the same text for every
                    // outcome of setTone, including when the file is not found.
                    if (it.selectedSaveAs != 4) {
                        setTone(it.selectedSaveAs)
                        Toast.makeText(
                            this, R.string.title_activity_set_tone,
                            Toast.LENGTH_SHORT
                        ).show()
                    } else if (it.selectedTone != null) {
                        // The dialog's tone is kept on the view model and its tone field is
                        // overwritten with the full file path before it is inserted. If no tone
                        // was selected, choosing 4 does nothing.
                        mViewModel.selectedTone = it.selectedTone
                        mViewModel.selectedTone!!.tone = "${mAppViewModel.filePath!!}${mAppViewModel.name!!}"
                        Log.i("Mp3Cutter", "try to insert tone : ${mAppViewModel.filePath!!}")
                        mViewModel.insertTone(mViewModel.selectedTone!!)
                    }
                }
            }
        }
    }


    /**
     * Deletion runs by id and only on the positive button. Cancel just closes the dialog.
     */
    private fun confirmDelete(tone: Tone) {
        val builder = AlertDialog.Builder(this)
        builder.apply {
            setTitle(tone.label)
            setMessage(R.string.delete_tone_confirm)
            setNegativeButton(R.string.cancel){dlg,_ ->
                dlg.dismiss()
            }
            setPositiveButton(R.string.yes){dlg,_ ->
                mViewModel.deleteTone(tone.id)
                dlg.dismiss()
            }
            show()
        }
    }

    /**
     * Up finishes this activity rather than navigating to a parent.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Respond to the action bar's Up/Home button
            android.R.id.home -> {
                this.finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Being a ViewModel, it keeps the path and name across configuration changes of this activity.
     */
    class AppViewModel : ViewModel() {
        var filePath: String? = null
        var name: String? = null

        fun getAbsolutePath(): String = "${filePath}${name}"
    }

    private fun setTone(saveAs: Int) {
        // The query only checks that MediaStore has a row whose DATA equals the full path. No
        // column of that row is read.
        val selectedCursor = contentResolver
            .query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
            "${MediaStore.MediaColumns.DATA}=?", arrayOf("${mAppViewModel.filePath!!}${mAppViewModel.name}"), "title ASC")
        selectedCursor?.use { cursor ->
            if (cursor.count > 0) {
                cursor.moveToFirst()
                val values = android.content.ContentValues()
                values.apply {
                    // Each flag is true only for the chosen type, so the update also clears the
                    // other two flags on this file.
                    put(MediaStore.Audio.Media.IS_RINGTONE, saveAs == SaveDialog.RINGTONE)
                    put(MediaStore.Audio.Media.IS_NOTIFICATION, saveAs == SaveDialog.NOTIFICATION)
                    put(MediaStore.Audio.Media.IS_ALARM, saveAs == SaveDialog.ALARM)
                }

                val updateResult = contentResolver.update(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    values,
                    "${MediaStore.MediaColumns.DATA}=?",
                    arrayOf<String>("${mAppViewModel.filePath!!}${mAppViewModel.name}")
                )
                Log.i("Mp3Cutter", "updateResult: $updateResult")

                // For example, with SaveDialog.ALARM the file gets IS_ALARM true, and after the
                // scan its content uri becomes the default alarm.
                val ringtoneType = when (saveAs) {
                    SaveDialog.RINGTONE -> RingtoneManager.TYPE_RINGTONE
                    SaveDialog.NOTIFICATION -> RingtoneManager.TYPE_NOTIFICATION
                    SaveDialog.ALARM -> RingtoneManager.TYPE_ALARM
                    else -> null
                }

                val context = this
                // The null argument means no MIME types are given. The callback supplies the
                // content uri that is then set as the default, and it does nothing further when
                // ringtoneType is null.
                MediaScannerConnection.scanFile(context, arrayOf("${mAppViewModel.filePath!!}${mAppViewModel.name}"), null
                ) { path, uri ->
                    ringtoneType?.let{ type ->
                        RingtoneManager.setActualDefaultRingtoneUri(context, type, uri)
                        Log.i("Mp3Cutter", "Fiel Scanned: $path")
                        // The scanner calls back on its own thread: the list is changed on the UI
                        // thread.
                        runOnUiThread{
                            // drop the three default-tone rows before re-adding them
                            mAdapter.data.removeAt(0)
                            mAdapter.data.removeAt(0)
                            mAdapter.data.removeAt(0)
                            // The default rows are rebuilt after the default changes, so they show
                            // the new default's title.
                            refreshTones()
                            mAdapter.notifyDataSetChanged()
                        }
                    }
                }
            } else {
                Log.i("Mp3Cutter", "Song not found")
            }
        } ?: kotlin.run {
            // A null cursor is logged the same way as a query with no matching row.
            Log.i("Mp3Cutter", "Song not found")
        }
    }
}
