/*
 * Wraps ToneDao for the view model. Reads pass straight through, while insert and delete run the
 * DAO call on an AsyncTask and return at once, without a result or an error report.
 */
package com.tellavel.tools.mp3cutter.data

import android.app.Application
import android.os.AsyncTask

import androidx.lifecycle.LiveData

class ToneRepository(application: Application) {
    private var mToneDao: ToneDao

    init {
        // The !! relies on getDatabase returning the instance it has just built.
        val db = ToneDatabase.getDatabase(application)!!
        mToneDao = db.toneDao()
    }

    fun getTones(): LiveData<List<Tone>> {
        return mToneDao.getTones()
    }

    /**
     * This runs synchronously, and the builder does not allow main-thread queries, so it must be
     * called off the main thread.
     */
    fun getTonesNow(): List<Tone> {
        return mToneDao.getTonesNow()
    }

    fun insert(tone: Tone) {
        // The id of the new row is not returned. Observers of getTones see the change when Room
        // updates the LiveData.
        InsertAsyncTask(mToneDao).execute(tone)
    }

    fun delete(id: Long) {
        DeleteAsyncTask(mToneDao).execute(id)
    }

    private class InsertAsyncTask internal constructor(private val mAsyncTaskDao: ToneDao) :
        AsyncTask<Tone?, Void?, Void?>() {
        @Deprecated("Deprecated in Java")
        override fun doInBackground(vararg params: Tone?): Void? {
            // Only the first argument is used.
            mAsyncTaskDao.insert(params[0]!!)
            return null
        }
    }

    private class DeleteAsyncTask internal constructor(private val mAsyncTaskDao: ToneDao) :
        AsyncTask<Long?, Void?, Void?>() {
        @Deprecated("Deprecated in Java")
        override fun doInBackground(vararg params: Long?): Void? {
            mAsyncTaskDao.deleteById(params[0]!!)
            return null
        }
    }
}
