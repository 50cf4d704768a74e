/*
 * Provides one Room database per process, holding the queued positions and the keyed update
 * records. It is built lazily on the first getInstance call.
 */
package com.dorrevex.pilottracker.database

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [PositionData::class, UpdateData::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun positionDao(): PositionDao

    companion object {
        // For Singleton instantiation
        @Volatile private var instance: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            // The volatile read skips locking once the database is built. The second check inside
            // the lock stops two threads that both saw null from building two databases.
            return instance ?: synchronized(this) {
                instance ?: buildDatabase(context).also { instance = it }
            }
        }

        private fun buildDatabase(context: Context): AppDatabase {
            // The database lives in a file named "mdb". The callback adds nothing beyond the base
            // onCreate.
            return Room.databaseBuilder(context, AppDatabase::class.java, "mdb")
                    .addCallback(object : RoomDatabase.Callback() {
                        override fun onCreate(db: SupportSQLiteDatabase) {
                            super.onCreate(db)
                        }
                    })
                    .build()
        }
    }
}
