/*
 * Room data access for the tones table: reads all tones in id order, either watched or at once,
 * inserts a tone and deletes one by id.
 */
package com.tellavel.tools.mp3cutter.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface ToneDao {
    @Query("SELECT * FROM tones ORDER BY id")
    fun getTones(): LiveData<List<Tone>>

    /**
     * Runs the query at once on the calling thread, unlike the LiveData form above.
     */
    @Query("SELECT * FROM tones ORDER BY id")
    fun getTonesNow(): List<Tone>

    @Insert
    fun insert(tone: Tone)

    @Query("DELETE FROM tones WHERE id = :id")
    fun deleteById(id: Long)
}
