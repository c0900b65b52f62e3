/*
 * Exposes the tone list as LiveData and forwards inserts and deletes to a ToneRepository. As an
 * AndroidViewModel it survives configuration changes, so the same LiveData and selection remain
 * after a rotation.
 */
package com.tellavel.tools.mp3cutter.data

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

class ToneViewModel(application: Application) : AndroidViewModel(application) {
    private val mApplication: Application
    private val mRepository: ToneRepository = ToneRepository(application)
    val tones: LiveData<List<Tone>>

    /**
     * This is kept only in memory and is never written to the database.
     */
    var selectedTone: Tone? = null
    fun insertTone(tone: Tone) {
        mRepository.insert(tone)
    }

    fun deleteTone(id: Long) {
        mRepository.delete(id)
    }

    init {
        mApplication = application
        // The list is fetched once here, and Room keeps the LiveData up to date when the table
        // changes.
        tones = mRepository.getTones()
    }
}
