/*
 * Saves an item stamped with the current time and replaces the selected item with that same copy
 * when the ids match. It then schedules a debounced sync.
 */
package com.example.ui.viewmodel

import com.example.data.model.LayerItemEntity

internal class UpdateItemCoroutine(
    private val item: LayerItemEntity,
    private val model: RaceViewModel
) {
    suspend fun run() {
        // The item is stamped once here, so the repository and the selection hold the same
        // timestamp.
        val updated = item.copy(
            lastModifiedAt = System.currentTimeMillis()
        )
        model.repository.updateItem(updated)

        val currentSelected = model._selectedItem.value
        if (currentSelected?.id == item.id) {
            model._selectedItem.value = updated
        }
        // Schedule a debounced automatic sync
        model.scheduleDebounceAutoSync()
    }
}
