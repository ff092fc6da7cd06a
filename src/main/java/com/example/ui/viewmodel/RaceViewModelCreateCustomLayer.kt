package com.example.ui.viewmodel

import com.example.data.model.LayerEntity

internal class RaceViewModelCreateCustomLayer(
    private val name: String,
    private val viewModel: RaceViewModel,
    private val raceId: Long,
    private val iconKey: String,
    private val colorHex: Long
) {
    suspend operator fun invoke() {
        // The current layer count becomes orderIndex, so with three layers the new one gets 3 and
        // sorts after them.
        val maxOrder = viewModel.layers.value.size
        val newLayer = LayerEntity(
            raceId = raceId,
            name = name.ifBlank { "Nueva Capa" },
            iconKey = iconKey,
            colorHex = colorHex,
            isVisible = true,
            isSystemDefault = false,
            orderIndex = maxOrder
        )
        viewModel.repository.insertLayer(newLayer)
        viewModel.scheduleDebounceAutoSync()
    }
}
