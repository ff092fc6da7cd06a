/*
 * Turns each list of layer items from the source flow into one LogisticsSummary, computed fresh
 * for every emission. Collecting this flow collects the source once and wraps the downstream
 * collector in Collector. Collector tallies quantities and line counts per status, then emits the
 * summary before the next list is handled.
 */
package com.example.ui.viewmodel

import com.example.data.model.ItemStatus
import com.example.data.model.LayerItemEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LogisticsSummaryFlow(private val source: Flow<List<LayerItemEntity>>) :
    Flow<LogisticsSummary> {

    class Collector(private val downstream: FlowCollector<LogisticsSummary>) :
        FlowCollector<List<LayerItemEntity>> {
        override suspend fun emit(value: List<LayerItemEntity>) {
            val total = value.sumOf { it.quantity }
            val totalLines = value.size
            val placed = value.filter { it.status == ItemStatus.COLOCADA }
            val placedQty = placed.sumOf { it.quantity }
            val pending = value.filter { it.status == ItemStatus.PENDIENTE }
            val pendingQty = pending.sumOf { it.quantity }
            val retired = value.filter { it.status == ItemStatus.RETIRADA }
            val retiredQty = retired.sumOf { it.quantity }

            // Progress counts both COLOCADA and RETIRADA quantities over the total. For example, a
            // total of 10 with 4 placed and 3 retired gives 0.7, while the retired ratio below
            // gives 0.3.
            val progress =
                if (total > 0) (placedQty + retiredQty).toFloat() / total.toFloat() else 0f
            // A zero total, including an empty list, gives 0f instead of the NaN that dividing by
            // zero would produce.
            val warehouseLoad = if (total > 0) retiredQty.toFloat() / total.toFloat() else 0f

            downstream.emit(
                LogisticsSummary(
                    totalItems = total,
                    totalPoints = totalLines,
                    totalPlaced = placedQty,
                    placedPoints = placed.size,
                    totalPending = pendingQty,
                    pendingPoints = pending.size,
                    totalRemoved = retiredQty,
                    removedPoints = retired.size,
                    totalToWithdraw = placedQty,
                    toWithdrawPoints = placed.size,
                    placementPercent = progress,
                    removalPercent = warehouseLoad
                )
            )
        }
    }

    override suspend fun collect(collector: FlowCollector<LogisticsSummary>) {
        source.collect(Collector(collector))
    }

}
