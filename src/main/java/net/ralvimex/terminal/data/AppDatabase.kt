/*
 * Gives the process one Room database holding the hosts table, built on first use.
 */
package net.ralvimex.terminal.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Host::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun hostDao(): HostDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * The second check under the lock stops two racing threads from each building a database;
         * applicationContext keeps no Activity alive.
         */
        fun getDatabase(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "ralvimex_terminal.db")
                    .build().also { INSTANCE = it }
            }
    }
}
