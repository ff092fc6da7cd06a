/*
 * Builds a map item from the caller's fields, stores it, then selects it and returns the map to
 * viewing mode. A blank title or unit falls back to a default, and quantity is raised to at least
 * 1, so 0 or -3 is saved as 1. Every new item starts as PENDIENTE.
 */
package com.example.ui.viewmodel

import com.example.data.model.ItemStatus
import com.example.data.model.LayerItemEntity
import com.example.ui.map.MapInteractionMode

internal class RaceViewModelCreateItem(
    private val title: String,
    private val quantity: Int,
    private val unit: String,
    private val raceId: Long,
    private val layerId: Long,
    private val description: String,
    private val latitude: Double,
    private val longitude: Double,
    private val notes: String,
    private val photoUri: String?,
    private val photoData: String?,
    private val viewModel: RaceViewModel
) {
    suspend operator fun invoke() {
        val item = LayerItemEntity(
            raceId = raceId,
            layerId = layerId,
            title = title.ifBlank { "Punto Logístico" },
            description = description,
            latitude = latitude,
            longitude = longitude,
            quantity = quantity.coerceAtLeast(1),
            unit = unit.ifBlank { "unidades" },
            status = ItemStatus.PENDIENTE,
            notes = notes,
            createdAt = System.currentTimeMillis(),
            photoUri = photoUri,
            photoData = photoData
        )
        val id = viewModel.repository.insertItem(item)
        // The entity was built without an id, so the id returned by insertItem is copied in before
        // selection, letting later edits reach the stored row.
        val insertedItem = item.copy(id = id)
        viewModel._selectedItem.value = insertedItem
        viewModel._interactionMode.value = MapInteractionMode.VIEW
        viewModel.scheduleDebounceAutoSync()
    }
}
