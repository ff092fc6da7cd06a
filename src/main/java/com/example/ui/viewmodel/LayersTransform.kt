/*
 * Emits the repository's layers for the given id, or a single empty list when id is null.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class LayersTransform(private val model: RaceViewModel) {
    suspend operator fun invoke(collector: FlowCollector<Any?>, id: Long?) {
        val flow = if (id != null) model.repository.getLayers(id) else flowOf(emptyList())
        collector.emitAll(flow)
    }

}
