/*
 * Emits the repository's layer items for the given id, or a single empty list when id is null.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class LayerItemsTransform(private val model: RaceViewModel) {
    suspend operator fun invoke(collector: FlowCollector<Any?>, id: Long?) {
        val flow = if (id != null) model.repository.getLayerItems(id) else flowOf(emptyList())
        collector.emitAll(flow)
    }

}
