/*
 * Lets the user assemble a list of MP3 files picked in BrowsingActivity and joins them into one
 * new MP3 file. The merge button opens a SaveDialog, and onDialogResult copies its choices into
 * the activity's fields and starts a worker thread on run. For each listed file, run copies only
 * the audio bytes, skipping any ID3v2 header at the front and any ID3v1 trailer at the back. It
 * then appends one fresh ID3v1 tag and hands the result to the media scanner. The worker reads the
 * fields set in onDialogResult, so they must be filled before Thread.start is called.
 */
package com.tellavel.tools.mp3cutter

import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.media.MediaScannerConnection
import android.media.RingtoneManager
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tellavel.tools.mp3cutter.adapter.MergeListAdapter
import com.tellavel.tools.mp3cutter.dlg.SaveDialog
import com.tellavel.tools.mp3cutter.interfc.ActivityWithDialog
import com.tellavel.tools.mp3cutter.others.Encoder
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * The activity is its own Runnable: run is the body of the merge thread started from
 * onDialogResult.
 */
class MergeActivity : AppCompatActivity(), MergeListAdapter.OnClickListener, ActivityWithDialog, Runnable {

    private lateinit var mAdapter: MergeListAdapter
    /**
     * Root of external storage. It is used both as the SaveDialog folder and as the base of the
     * output path.
     */
    private lateinit var STORAGE: String

    private var mIsRunning = false
    private var mSaveAs = 0
    private var mNewFileName: String? = null
    private var mSetAsDefault = false
    private var mFilePath: String? = null
    private var mArtist: String? = null

    private val BROWSE_ACTIVITY = 1

    private val recycler_view by lazy { findViewById<RecyclerView>(R.id.recycler_view) }
    private val button_merge by lazy { findViewById<View>(R.id.button_merge) }
    private val progressBar by lazy { findViewById<View>(R.id.progressBar) }
    private val overlay by lazy { findViewById<View>(R.id.overlay) }

    /**
     * Byte offsets of one file's audio data: start is the first byte to copy and end is the
     * exclusive limit.
     */
    private inner class Mp3Index(var start: Long, var end: Long)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_merge)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        STORAGE = Environment.getExternalStorageDirectory().path

        val fileList = ArrayList<MergeListAdapter.FileItem>()
        recycler_view.layoutManager = LinearLayoutManager(this)
        mAdapter = MergeListAdapter(this, fileList)
        mAdapter.listener = this
        recycler_view.adapter = mAdapter

        button_merge.setOnClickListener {
            val dlg = SaveDialog(this@MergeActivity, "$STORAGE/", "MP3 Cutter", "MP3 Cutter", true)
            var newName = getString(R.string.save_as_default_name)
            // Builds the suggested name from the first listed file, so the list must not be empty
            // when the merge button is pressed.
            newName += mAdapter.data[0].name
            val extension = ".mp3"
            // Drops the last four characters of the first file's name. onActivityResult only
            // admits names ending in ".mp3" (any case), so the prefix plus "song.mp3" becomes the
            // prefix plus "song".
            newName = newName.substring(0, newName.length - extension.length)
            dlg.show(newName)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                super.onBackPressed()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun addSong() {
        val intent = Intent(this, BrowsingActivity::class.java)
        intent.putExtra("FOR_RESULT", true)
        startActivityForResult(intent, BROWSE_ACTIVITY)
    }

    override fun onClick(position: Int) {
        Log.i("Beka", "OnClick $position, size: ${mAdapter.data.size}")
        // Positions inside the data are existing rows and are removed. Any position at or past the
        // end is treated as the request to add a file.
        if (position < mAdapter.data.size) {
            // Remove the item from the list
            mAdapter.data.removeAt(position)
            mAdapter.notifyDataSetChanged()
            // At least two files are needed for a merge, so the button is disabled below that
            // count and re-enabled in onActivityResult.
            if (mAdapter.data.size < 2)
                button_merge.isEnabled = false
        } else {
            // add a file
            showProgress(true)
            addSong()
        }
    }

    private fun showProgress(visible: Boolean) {
        if (visible) {
            progressBar.visibility = View.VISIBLE
            overlay.visibility = View.VISIBLE
        }
        else {
            progressBar.visibility = View.GONE
            overlay.visibility = View.GONE
        }
    }

    override fun onDialogResult(dlg: Dialog?, dlgId: Int) {
        // Save result dialog
        if (dlgId == MP3Cutter.DIALOG_SAVE) {
            val saveDialog = dlg as SaveDialog
            if (saveDialog.isSaveSelected) {
                mNewFileName = saveDialog.inputText
                mSaveAs = saveDialog.selectedSaveAs
                mSetAsDefault = saveDialog.isSetAsDefault
                mArtist = saveDialog.artist

                // For example, with STORAGE "/storage/emulated/0" and RINGTONE this gives
                // "/storage/emulated/0/media/audio/ringtones/". Any other choice stays in
                // ".../media/audio/". The trailing slash matters because createId3v1 receives
                // mFilePath and mNewFileName joined without a separator.
                mFilePath = "$STORAGE/media/audio/"
                when (mSaveAs) {
                    SaveDialog.RINGTONE -> mFilePath += "ringtones/"
                    SaveDialog.NOTIFICATION -> mFilePath += "notifications/"
                    SaveDialog.ALARM -> mFilePath += "alarms/"
                }
                checkTheNewFolder(mFilePath!!)
                // All the fields above are assigned before the thread starts, because run and its
                // helpers read them from the worker thread.
                mIsRunning = true
                Thread(this).start()
                dlg.dismiss()
            } else
                dlg.dismiss()
        }
    }

    private fun checkTheNewFolder(path: String) {
        try {
            // Removes the trailing slash before creating the folder. Errors are ignored here, so a
            // folder that cannot be made shows up later as a failure to open the output file in
            // run.
            val file = File(path.substring(0, path.length-1))
            if (!file.exists())
                file.mkdirs()
        } catch (e:Exception){
        }
    }

    /**
     * Returns null when the file cannot be opened or read. run turns that into an exception
     * through its !! and reports it.
     */
    private fun getIndex(filePath: String): Mp3Index? {
        var start = 0L
        var end: Long
        val file = File(filePath)
        var inputStream: FileInputStream? = null
        try {
            inputStream = FileInputStream(file)
            val header = ByteArray(10)
            if (inputStream.read(header) == 10) {
                val id3v2Marker = String(header).substring(0, 3)
                if (id3v2Marker == "ID3") {
                    // ID3v2 size: the top bit of each of the four size bytes is skipped
                    val binary = Encoder.bytesToBinString(header, 6, 10)
                    // The four size bytes hold seven bits each. For bytes 00 00 02 01 the groups
                    // join to binary 100000001 = 257. Adding the 10-byte header gives start = 267.
                    val size = "%s%s%s%s".format(
                        binary.substring(1, 8),
                        binary.substring(9, 16),
                        binary.substring(17, 24),
                        binary.substring(25, 32)
                    )
                    start = size.toInt(2) + 10L
                }
            }
            end = file.length()
            // Check and ignore ID3v1 (last 128 bytes)
            inputStream.skip(end - 138)
            inputStream.read(header)
            val id3v1Marker = String(header).substring(0, 3)
            if (id3v1Marker == "TAG")
                end -= 128
            inputStream.close()
        } catch (e: Exception) {
            inputStream?.close()
            return null
        }
        return Mp3Index(start, end)
    }

    /**
     * Skips to start, then copies in chunks of up to 1000 bytes. The final chunk is cut to end -
     * pos, so nothing past end is written.
     */
    private fun copyFile(out: FileOutputStream, input: FileInputStream, start: Long, end: Long) {
        var pos = start
        val buffer = ByteArray(1000)
        input.skip(pos)
        while (pos < end) {
            var read:Int
            // For start 267 and end 2500, two full reads bring pos to 2267. The third read is
            // limited to 233 bytes.
            if (end < pos + buffer.size)
                read = input.read(buffer, 0, (end - pos).toInt())
            else
                read = input.read(buffer, 0, buffer.size)
            out.write(buffer, 0, read)
            pos += read
        }
    }

    override fun run() {
        val mp3File = File(mFilePath, mNewFileName)
        try {
            // The output file is closed by use before the media scanner is told about it, so its
            // size is final by then.
            FileOutputStream(mp3File).use { out ->

                // Append each file in the list to the merged file
                for (item in mAdapter.data) {
                    val filePath = "${item.path}${item.name}"
                    // The audio range is computed per file. The path is the plain join of the
                    // stored path and name.
                    val index = getIndex(filePath)!!
                    FileInputStream(File(filePath)).use { input ->
                        copyFile(out, input, index.start, index.end)
                    }
                }

                // The single new ID3v1 tag goes at the very end, after all the copied audio.
                createId3v1(out, mFilePath + mNewFileName)
            }
            notifyMediaScanner()
            // The worker thread cannot show dialogs, so both the success and the error messages
            // are posted to the UI thread.
            runOnUiThread {
                showMessage("Success! Merged file is stored at: $mFilePath")
            }
        } catch (ex:Exception){
            val err = ex.message ?: ex.toString()
            runOnUiThread {
                showMessage(err)
            }
        }
        mIsRunning = false
    }

    private fun notifyMediaScanner() {

        val mp3File = File(mFilePath, mNewFileName)

        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DATA, mp3File.absolutePath)

        var title = mNewFileName!!
        val posDot = mNewFileName!!.lastIndexOf('.')
        if (posDot > 0)
            title = mNewFileName!!.substring(0, posDot)

        // Truncate the value of the title tag to maximal 30 characters
        if (title.length > 30)
            title = title.substring(0, 30)
        values.put(MediaStore.MediaColumns.TITLE, title)
        values.put(MediaStore.MediaColumns.SIZE, mp3File.length())
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3")
        values.put(MediaStore.Audio.Media.ARTIST, "MP3Cutter")

        // Maps the save choice to a RingtoneManager type. That type is used only if the user asked
        // for the file to become the default sound.
        var ringtoneType = RingtoneManager.TYPE_RINGTONE
        var isRingtone = false
        var isNotification = false
        var isAlarm = false
        var isMusic = false

        when (mSaveAs) {
            SaveDialog.RINGTONE -> {
                ringtoneType = RingtoneManager.TYPE_RINGTONE
                isRingtone = true
            }
            SaveDialog.NOTIFICATION -> {
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION
                isNotification = true
            }
            SaveDialog.ALARM -> {
                ringtoneType = RingtoneManager.TYPE_ALARM
                isAlarm = true
            }
            else -> {
                ringtoneType = RingtoneManager.TYPE_ALL
                isMusic = true
            }
        }

        values.put(MediaStore.Audio.Media.IS_RINGTONE, isRingtone)
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, isNotification)
        values.put(MediaStore.Audio.Media.IS_ALARM, isAlarm)
        values.put(MediaStore.Audio.Media.IS_MUSIC, isMusic)

        val uri = MediaStore.Audio.Media.getContentUriForPath(mp3File.absolutePath)

        // The file is scanned only when a media content uri exists for its path.
        if (uri != null) {
            // The media store refuses a file path (_data) from an app, so the scanner registers
            // the file and hands back its uri.
            MediaScannerConnection.scanFile(this, arrayOf(mp3File.absolutePath), null) { _, newUri ->
                if (mSetAsDefault) {
                    // The new file becomes the default sound for the chosen type.
                    RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, newUri)
                }
            }
        }
    }

    /**
     * Writes a 128-byte ID3v1 block made of the "TAG" marker (3), title (30), artist (30), album
     * (30), year (4), comment (30) and genre (1) fields.
     */
    private fun createId3v1(out: FileOutputStream, path: String) {
        out.write("TAG".toByteArray())

        // Song title
        val extension = ".mp3"
        // For ".../media/audio/song.mp3" this removes ".mp3" and then keeps the part after the
        // last slash, "song". A path with no usable slash falls back to "Unknown song".
        var songTitle = path.substring(0, path.length - extension.length)
        val slash = songTitle.lastIndexOf('/') + 1
        if (slash > 1 && slash < songTitle.length) {
            songTitle = songTitle.substring(slash)
            //Truncate the value of the title tag to maximal 30 characters
            if (songTitle.length > 30)
                songTitle = songTitle.substring(0, 30)
        } else
            songTitle = "Unknown song"
        // Padded with zeros, or cut, to exactly 30 bytes, whatever the characters' byte lengths.
        out.write(songTitle.toByteArray().copyOf(30))

        // Artist
        //Truncate the value of the artist tag to maximal 30 characters
        if (mArtist!!.length > 30)
            // Truncating here changes mArtist itself, and copyOf(30) below still enforces the byte
            // length.
            mArtist = mArtist!!.substring(0, 30)
        out.write(mArtist!!.toByteArray().copyOf(30))


        // Album: the artist is written here too
        out.write(mArtist!!.toByteArray().copyOf(30))

        // A fixed four-byte year field.
        out.write("2012".toByteArray())

        // Comment field, then the genre byte
        val comment = "Created by Android MP3 Cutter"
        // The comment is 29 bytes, and the loop below adds exactly one zero, so the field totals
        // 30.
        out.write(comment.toByteArray())
        for (i in 29..29)
            out.write(0)

        out.write(0x25)
    }

    /**
     * A non-cancelable alert, so the user must press OK to dismiss the result message.
     */
    private fun showMessage(msg: String) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                    dialog.dismiss()
                }
        val alert: AlertDialog = builder.create()
        alert.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        showProgress(false)

        if (data == null)
            return

        val filePath: String? = data.getStringExtra("PATH")
        if (filePath != null) {
            // NAME is expected whenever PATH is present. run joins them by plain concatenation, so
            // PATH must end with a separator.
            val name: String = data.getStringExtra("NAME")!!

            // Check the extension
            val posDot = name.lastIndexOf(".")
            // A name with no dot, or with a dot only at its start, is skipped without any message.
            if (posDot > 0) {
                val extension = name.substring(posDot)
                // The comparison ignores case, so "Song.MP3" is accepted.
                if (extension.compareTo(".mp3", true) != 0) {
                    Toast.makeText(this, "Failed! Only MP3 files are supported.",
                            Toast.LENGTH_LONG).show()
                } else {
                    val item = MergeListAdapter.FileItem(filePath, name)
                    mAdapter.data.add(item)
                    mAdapter.notifyDataSetChanged()
                    if (mAdapter.data.size > 1)
                        button_merge.isEnabled = true
                }
            }
        }
    }
}
