/*
 * Room database for the Tone table, opened once per process through getDatabase with
 * double-checked locking. Callers use the instance only to get ToneDao.
 */
package com.tellavel.tools.mp3cutter.data

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * With version 1 and no migrations, a change to the Tone columns needs a higher version and a
 * migration, or Room fails when it opens the database.
 */
@Database(entities = [Tone::class], version = 1, exportSchema = false)
public abstract class ToneDatabase : RoomDatabase() {

    abstract fun toneDao(): ToneDao

    companion object {
        /**
         * Volatile makes the write done inside the lock visible to threads doing the first check
         * without the lock.
         */
        @Volatile
        private var INSTANCE: ToneDatabase? = null
        @JvmStatic
        fun getDatabase(context: Context): ToneDatabase? {
            if (INSTANCE == null) {
                synchronized(ToneDatabase::class.java) {
                    // The second check stops two threads that both passed the first check from
                    // building two databases.
                    if (INSTANCE == null) {
                        INSTANCE = Room.databaseBuilder(
                            context.applicationContext,
                            ToneDatabase::class.java, "tone_database"
                        )
                            .addCallback(sRoomDatabaseCallback)
                            .build()
                    }
                }
            }
            return INSTANCE
        }

        private val sRoomDatabaseCallback: RoomDatabase.Callback = object : RoomDatabase.Callback() {
            // Only calls super, so opening the database adds no extra work.
            override fun onOpen(db: SupportSQLiteDatabase) {
                super.onOpen(db)
            }
        }
    }
}
