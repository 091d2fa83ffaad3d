/*
 * Room queries and writes for the hosts table.
 */
package net.ralvimex.terminal.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface HostDao {
    /**
     * SQLite sorts NULL lowest, so never-connected hosts come after connected ones, newest created
     * first. The Flow emits again after each change to hosts.
     */
    @Query("SELECT * FROM hosts ORDER BY lastConnected DESC, createdAt DESC")
    fun getAllHosts(): Flow<List<Host>>

    @Query("SELECT * FROM hosts WHERE id = :id")
    suspend fun getHostById(id: String): Host?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHost(host: Host)

    @Update
    suspend fun updateHost(host: Host)

    @Delete
    suspend fun deleteHost(host: Host)

    /**
     * Touches only lastConnected; an unknown id changes no row.
     */
    @Query("UPDATE hosts SET lastConnected = :timestamp WHERE id = :id")
    suspend fun updateLastConnected(id: String, timestamp: Long)
}
