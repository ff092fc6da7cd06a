/*
 * Imports a shared race payload as a new local race. It inserts the race first, because every
 * later row needs its generated id. It then saves recalculated route points and corrects the
 * stored distance, recreates the layers while mapping each shared layer id to its new id, and
 * inserts the items under the mapped layers. Finally it selects the new race.
 */
package com.example.ui.viewmodel

import com.example.data.model.LayerEntity
import com.example.data.model.LayerItemEntity
import com.example.data.model.RaceEntity
import com.example.service.gpx.SharedRaceData

internal suspend fun RaceViewModel.runImportSharePayload(sharedData: SharedRaceData) {
        val newRace = RaceEntity(
            name = sharedData.name,
            description = sharedData.description,
            date = sharedData.date,
            totalDistanceKm = sharedData.distanceKm
        )
        val newRaceId = repository.insertRace(newRace)

        // 1. Recalculate and insert points
        val (points, realDistKm) = recalculateRouteSplits(newRaceId, sharedData.points)
        repository.saveRoutePoints(newRaceId, points)

        // Update the race with the recalculated distance
        val updatedRace = newRace.copy(id = newRaceId, totalDistanceKm = realDistKm)
        repository.updateRace(updatedRace)

        // 2. Insert imported layers, building originalId to new id mapping
        val layerMapping = mutableMapOf<Long, Long>()
        for (sharedLayer in sharedData.layers) {
            val newLayer = LayerEntity(
                raceId = newRaceId,
                name = sharedLayer.name,
                iconKey = sharedLayer.iconKey,
                colorHex = sharedLayer.colorHex
            )
            val newLayerId = repository.insertLayer(newLayer)
            // If two shared layers carry the same originalId, both are inserted but the later one
            // wins the mapping.
            layerMapping[sharedLayer.originalId] = newLayerId
        }

        // 3. Insert imported items with their mapped layer ids (first layer as fallback, made for
        // the new race when the shared data holds none)
        val itemsToInsert = sharedData.items.map { item ->
            val layerId = layerMapping[item.layerOriginalId] ?: layerMapping.values.firstOrNull()
                ?: repository.insertLayer(LayerEntity(raceId = newRaceId, name = "Capa", iconKey = "cone", colorHex = 0xFFE65100)).also { layerMapping[-1L] = it }
            // The map keeps insertion order, so the fallback is the first imported layer. A
            // created fallback layer is stored under key -1, so later unmatched items find it
            // through values.firstOrNull() and no second one is made.
            LayerItemEntity(
                raceId = newRaceId,
                layerId = layerId,
                title = item.title,
                description = item.description,
                latitude = item.latitude,
                longitude = item.longitude,
                quantity = item.quantity,
                unit = item.unit,
                status = item.status,
                notes = item.notes,
                originalLatitude = item.originalLatitude,
                originalLongitude = item.originalLongitude,
                hasMoved = item.hasMoved,
                moveReason = item.moveReason,
                updatedByCrew = item.updatedByCrew,
                lastModifiedAt = item.lastModifiedAt
            )
        }
        database.layerItemDao().insertItems(itemsToInsert)

        // 4. Select the imported race
        selectRace(newRaceId)
    }
