/*
 * Advances an item's status one step in the repository and mirrors the new status into the
 * selected item when the ids match. It then schedules a debounced sync.
 */
package com.example.ui.viewmodel

import com.example.data.model.LayerItemEntity

internal class ToggleItemStatusCoroutine(
    private val item: LayerItemEntity,
    private val model: RaceViewModel
) {
    suspend fun run() {
        val nextStatus = item.status.nextStatus()
        model.repository.setItemStatus(item.id, nextStatus)

        val currentSelected = model._selectedItem.value
        if (currentSelected?.id == item.id) {
            model._selectedItem.value = item.copy(status = nextStatus)
        }
        // Schedule a debounced automatic sync
        model.scheduleDebounceAutoSync()
    }
}
