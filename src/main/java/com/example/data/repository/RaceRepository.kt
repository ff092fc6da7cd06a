/*
 * Exposes races, route points, layers and layer items from one Room database, each as an
 * observable Flow and as a one-shot suspend read. Every write goes straight to the matching DAO,
 * and saveRoutePoints is the only method wrapped in a Room transaction. Item status changes take
 * placement and removal times from the system clock before the DAO update, and the bulk item
 * methods do nothing when given an empty id list.
 */
package com.example.data.repository

import androidx.room.withTransaction
import com.example.data.local.AppDatabase
import com.example.data.model.ItemStatus
import com.example.data.model.LayerEntity
import com.example.data.model.LayerItemEntity
import com.example.data.model.RaceEntity
import com.example.data.model.RoutePointEntity
import kotlinx.coroutines.flow.Flow

class RaceRepository(private val database: AppDatabase) {

    /**
     * Built once when the repository is constructed, so every collector shares this one Flow
     * object from the DAO.
     */
    val allRaces: Flow<List<RaceEntity>> = database.raceDao().getAllRaces()

    fun getRaceById(raceId: Long): Flow<RaceEntity?> =
        database.raceDao().getRaceByIdFlow(raceId)

    /**
     * One-shot read for callers that need the current row rather than a stream of updates. It
     * returns the DAO's nullable result unchanged.
     */
    suspend fun getRaceDirect(raceId: Long): RaceEntity? =
        database.raceDao().getRaceById(raceId)

    // Points
    fun getRoutePoints(raceId: Long): Flow<List<RoutePointEntity>> =
        database.routePointDao().getPointsForRace(raceId)

    suspend fun getRoutePointsList(raceId: Long): List<RoutePointEntity> =
        database.routePointDao().getPointsForRaceList(raceId)

    // Layers
    fun getLayers(raceId: Long): Flow<List<LayerEntity>> =
        database.layerDao().getLayersForRace(raceId)

    suspend fun getLayersList(raceId: Long): List<LayerEntity> =
        database.layerDao().getLayersForRaceList(raceId)

    // Items
    fun getLayerItems(raceId: Long): Flow<List<LayerItemEntity>> =
        database.layerItemDao().getItemsForRace(raceId)

    suspend fun getLayerItemsList(raceId: Long): List<LayerItemEntity> =
        database.layerItemDao().getItemsForRaceList(raceId)

    // Operations
    suspend fun insertRace(race: RaceEntity): Long =
        database.raceDao().insertRace(race)

    suspend fun updateRace(race: RaceEntity) =
        database.raceDao().updateRace(race)

    suspend fun deleteRace(race: RaceEntity) =
        database.raceDao().deleteRace(race)

    /**
     * Removes the route points, items and layers for the race before the race row itself. These
     * are four separate DAO calls, not run inside withTransaction.
     */
    suspend fun deleteRaceCompletely(raceId: Long) {
        database.routePointDao().deletePointsForRace(raceId)
        database.layerItemDao().deleteItemsForRace(raceId)
        database.layerDao().deleteLayersForRace(raceId)
        database.raceDao().deleteRaceById(raceId)
    }

    /**
     * Replaces the race's whole route in one transaction: old points are deleted first, so the
     * stored route is exactly this list. Each point's own race id is not checked against raceId.
     */
    suspend fun saveRoutePoints(raceId: Long, points: List<RoutePointEntity>) = database.withTransaction {
        database.routePointDao().deletePointsForRace(raceId)
        database.routePointDao().insertPoints(points)
    }

    /**
     * Returns the DAO's insert result for this single point. Unlike saveRoutePoints, it leaves the
     * race's existing points in place.
     */
    suspend fun addRoutePoint(point: RoutePointEntity): Long =
        database.routePointDao().insertPoint(point)

    suspend fun deleteRoutePoint(point: RoutePointEntity) =
        database.routePointDao().deletePoint(point)

    suspend fun clearRoute(raceId: Long) =
        database.routePointDao().deletePointsForRace(raceId)

    suspend fun insertLayer(layer: LayerEntity): Long =
        database.layerDao().insertLayer(layer)

    suspend fun updateLayer(layer: LayerEntity) =
        database.layerDao().updateLayer(layer)

    suspend fun deleteLayer(layer: LayerEntity) =
        database.layerDao().deleteLayer(layer)

    suspend fun insertItem(item: LayerItemEntity): Long =
        database.layerItemDao().insertItem(item)

    suspend fun updateItem(item: LayerItemEntity) =
        database.layerItemDao().updateItem(item)

    suspend fun deleteItem(item: LayerItemEntity) =
        database.layerItemDao().deleteItem(item)

    /**
     * COLOCADA passes placedAt = now and removedAt = null. RETIRADA passes now for both. Any other
     * status passes null for both. For example, RETIRADA at clock 1000 sends (1000, 1000) to the
     * DAO.
     */
    suspend fun setItemStatus(itemId: Long, status: ItemStatus) {
        val now = System.currentTimeMillis()
        val placedAt = if (status == ItemStatus.COLOCADA || status == ItemStatus.RETIRADA) now else null
        val removedAt = if (status == ItemStatus.RETIRADA) now else null
        database.layerItemDao().updateItemStatus(itemId, status, placedAt, removedAt)
    }

    suspend fun updateItemLocation(itemId: Long, lat: Double, lon: Double) =
        database.layerItemDao().updateItemLocation(itemId, lat, lon)

    /**
     * An empty id list returns before any database call.
     */
    suspend fun bulkUpdateItemsLayer(itemIds: List<Long>, targetLayerId: Long) {
        if (itemIds.isEmpty()) return
        database.layerItemDao().updateItemsLayer(itemIds, targetLayerId)
    }

    /**
     * Uses the same timestamp rules as setItemStatus. One clock reading is shared by every id in
     * the batch, so all the items get identical times.
     */
    suspend fun bulkUpdateItemsStatus(itemIds: List<Long>, status: ItemStatus) {
        if (itemIds.isEmpty()) return
        val now = System.currentTimeMillis()
        val placedAt = if (status == ItemStatus.COLOCADA || status == ItemStatus.RETIRADA) now else null
        val removedAt = if (status == ItemStatus.RETIRADA) now else null
        database.layerItemDao().updateItemsStatus(itemIds, status, placedAt, removedAt)
    }

    /**
     * An empty list skips the DAO call, so no delete query is issued.
     */
    suspend fun bulkDeleteItems(itemIds: List<Long>) {
        if (itemIds.isEmpty()) return
        database.layerItemDao().deleteItemsByIds(itemIds)
    }
}
