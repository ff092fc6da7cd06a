/*
 * Carries a sync outcome: success flag, message, update count and server-side entity lists, which
 * default to empty.
 */
package com.example.service.sync

import com.example.data.model.LayerEntity
import com.example.data.model.LayerItemEntity
import com.example.data.model.RaceEntity
import com.example.data.model.RoutePointEntity

/**
 * Unless a value is passed in, serverTime is the local clock reading at construction, not a time
 * taken from any server.
 */
data class SyncResult(
    val success: Boolean,
    val message: String,
    val itemsUpdated: Int = 0,
    val serverTime: Long = System.currentTimeMillis(),
    val serverItems: List<LayerItemEntity> = emptyList(),
    val serverRoutePoints: List<RoutePointEntity> = emptyList(),
    val serverLayers: List<LayerEntity> = emptyList(),
    val serverRace: RaceEntity? = null,
    val isDeleted: Boolean = false,
    val serverRaceId: Long? = null
)
