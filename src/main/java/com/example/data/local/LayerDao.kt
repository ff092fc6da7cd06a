/*
 * Room data access for the layers table, which holds the categories that group a race's items.
 * Reads are filtered by race and sorted by sortOrder ascending. They come either as a Flow that
 * emits again when the table changes or as a one-time list. Writes cover single and batch inserts
 * that replace conflicting rows, updates, and deletion by entity or by race.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.data.model.LayerEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface LayerDao {
    @Query("SELECT * FROM layers WHERE raceId = :raceId ORDER BY sortOrder ASC")
    fun getLayersForRace(raceId: Long): Flow<List<LayerEntity>>

    @Query("SELECT * FROM layers WHERE raceId = :raceId ORDER BY sortOrder ASC")
    suspend fun getLayersForRaceList(raceId: Long): List<LayerEntity>

    /**
     * With REPLACE, a layer whose key conflicts with an existing row overwrites that row instead
     * of failing, and the returned Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLayer(layer: LayerEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLayers(layers: List<LayerEntity>)

    @Update
    suspend fun updateLayer(layer: LayerEntity)

    @Delete
    suspend fun deleteLayer(layer: LayerEntity)

    /**
     * Removes every layer of the race in one statement; a race with no layers is left unchanged.
     */
    @Query("DELETE FROM layers WHERE raceId = :raceId")
    suspend fun deleteLayersForRace(raceId: Long)
}
