/*
 * Room data access for the races table. Races are read as an observed list, by id, or as a count,
 * which the seeder uses to decide whether to run. Writes cover insert with replacement, update,
 * and deletion by entity or by id.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.data.model.RaceEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface RaceDao {
    /**
     * The date column is compared as text. yyyy-MM-dd strings such as those the seeder writes
     * therefore list newest first.
     */
    @Query("SELECT * FROM races ORDER BY date DESC")
    fun getAllRaces(): Flow<List<RaceEntity>>

    @Query("SELECT * FROM races WHERE id = :raceId")
    suspend fun getRaceById(raceId: Long): RaceEntity?

    @Query("SELECT * FROM races WHERE id = :raceId")
    fun getRaceByIdFlow(raceId: Long): Flow<RaceEntity?>

    @Query("SELECT COUNT(*) FROM races")
    suspend fun getRaceCount(): Int

    /**
     * A conflicting key replaces the existing race row; the returned Long is the row id the seeder
     * uses for its layers.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRace(race: RaceEntity): Long

    @Update
    suspend fun updateRace(race: RaceEntity)

    @Delete
    suspend fun deleteRace(race: RaceEntity)

    @Query("DELETE FROM races WHERE id = :raceId")
    suspend fun deleteRaceById(raceId: Long)
}
