/*
 * Room data access for route_points, the ordered points of a race's route. Points are read per
 * race in sortOrder, as a Flow or as a list. They are written singly or in batch with replacement,
 * and deleted singly or for a whole race.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.data.model.RoutePointEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface RoutePointDao {
    /**
     * Ascending sortOrder gives the order in which the points follow each other along the route.
     */
    @Query("SELECT * FROM route_points WHERE raceId = :raceId ORDER BY sortOrder ASC")
    fun getPointsForRace(raceId: Long): Flow<List<RoutePointEntity>>

    @Query("SELECT * FROM route_points WHERE raceId = :raceId ORDER BY sortOrder ASC")
    suspend fun getPointsForRaceList(raceId: Long): List<RoutePointEntity>

    /**
     * A point that conflicts with an existing row's key replaces that row, which is how a stored
     * point can be changed here.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPoint(point: RoutePointEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPoints(points: List<RoutePointEntity>)

    @Delete
    suspend fun deletePoint(point: RoutePointEntity)

    /**
     * Clears the whole route of the race, for example before a full new set is written with
     * insertPoints.
     */
    @Query("DELETE FROM route_points WHERE raceId = :raceId")
    suspend fun deletePointsForRace(raceId: Long)
}
