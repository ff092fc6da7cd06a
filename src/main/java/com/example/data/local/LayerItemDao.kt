/*
 * Room data access for layer_items, the individual objects placed on a race. Items are read per
 * race or by id, as a Flow or as a one-time value. Targeted UPDATE queries change location, status
 * with its timestamps, or layer without loading the entity. Batch variants act on a list of ids
 * and stamp modifiedAt. Deletes work by entity, id list, layer within a race, or whole race.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.data.model.ItemStatus
import com.example.data.model.LayerItemEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface LayerItemDao {
    /**
     * No ORDER BY is given, so the order of items in the result is not defined.
     */
    @Query("SELECT * FROM layer_items WHERE raceId = :raceId")
    fun getItemsForRace(raceId: Long): Flow<List<LayerItemEntity>>

    @Query("SELECT * FROM layer_items WHERE raceId = :raceId")
    suspend fun getItemsForRaceList(raceId: Long): List<LayerItemEntity>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM layer_items WHERE id = :itemId")
    suspend fun getItemById(itemId: Long): LayerItemEntity?

    @Query("SELECT * FROM layer_items WHERE id = :itemId")
    fun getItemByIdFlow(itemId: Long): Flow<LayerItemEntity?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertItem(item: LayerItemEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertItems(items: List<LayerItemEntity>)

    @Update
    suspend fun updateItem(item: LayerItemEntity)

    /**
     * Only lat and lon change here; modifiedAt and status keep their values.
     */
    @Query("UPDATE layer_items SET lat = :lat, lon = :lon WHERE id = :itemId")
    suspend fun updateItemLocation(itemId: Long, lat: Double, lon: Double)

    /**
     * Unlike the batch form below, this writes no modifiedAt. Passing null for placedAt or
     * removedAt sets that column to NULL.
     */
    @Query("UPDATE layer_items SET status = :status, placedAt = :placedAt, removedAt = :removedAt WHERE id = :itemId")
    suspend fun updateItemStatus(itemId: Long, status: ItemStatus, placedAt: Long?, removedAt: Long?)

    /**
     * The default modifiedAt is computed once per call, so every id in the list receives the same
     * timestamp. For example, three ids marked in a single call share one modifiedAt value.
     */
    @Query("UPDATE layer_items SET status = :status, placedAt = :placedAt, removedAt = :removedAt, modifiedAt = :modifiedAt WHERE id IN (:itemIds)")
    suspend fun updateItemsStatus(itemIds: List<Long>, status: ItemStatus, placedAt: Long?, removedAt: Long?, modifiedAt: Long = System.currentTimeMillis())

    /**
     * Moves the listed items to targetLayerId and leaves their raceId as it is.
     */
    @Query("UPDATE layer_items SET layerId = :targetLayerId, modifiedAt = :modifiedAt WHERE id IN (:itemIds)")
    suspend fun updateItemsLayer(itemIds: List<Long>, targetLayerId: Long, modifiedAt: Long = System.currentTimeMillis())

    @Delete
    suspend fun deleteItem(item: LayerItemEntity)

    @Query("DELETE FROM layer_items WHERE id IN (:itemIds)")
    suspend fun deleteItemsByIds(itemIds: List<Long>)

    /**
     * Both raceId and layerId must match, so items from other races are untouched even if they
     * carry the same layerId.
     */
    @Query("DELETE FROM layer_items WHERE raceId = :raceId AND layerId = :layerId")
    suspend fun deleteItemsByLayer(raceId: Long, layerId: Long)

    @Query("DELETE FROM layer_items WHERE raceId = :raceId")
    suspend fun deleteItemsForRace(raceId: Long)
}
