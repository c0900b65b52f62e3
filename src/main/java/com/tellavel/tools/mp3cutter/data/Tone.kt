package com.tellavel.tools.mp3cutter.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tones")
class Tone(type: Int, param: String, label: String, tone: String) {
    /**
     * An id of 0 lets Room assign the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Long = 0

    @ColumnInfo(name = "type")
    var type: Int

    @ColumnInfo(name = "param")
    var param: String

    @ColumnInfo(name = "label")
    var label: String

    @ColumnInfo(name = "tone")
    var tone: String

    @ColumnInfo(name = "misc")
    var misc: String

    companion object {
        const val TONE_APP_NOTIFICATION = 0
    }

    init {
        this.type = type
        this.param = param
        this.label = label
        this.tone = tone
        // misc starts as a copy of param; afterwards the two columns can be changed independently.
        this.misc = param
    }
}
