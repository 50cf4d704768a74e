/*
 * Uses the position table as a first-in-first-out queue and the update table as a key-value store.
 */
package com.dorrevex.pilottracker.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PositionDao {
    @Insert
    suspend fun insertPosition(position: PositionData): Long

    @Delete
    suspend fun removePosition(position: PositionData)

    /**
     * REPLACE makes this an upsert on dataType.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateInfo(data: UpdateData): Long

    @get:Query("Select * from positiondata order by id asc limit 1")
    val firstPosition: LiveData<PositionData?>

    @Query("Select * from updatedata where dataType = :infoType")
    fun getInfo(infoType: String): LiveData<UpdateData?>
}
