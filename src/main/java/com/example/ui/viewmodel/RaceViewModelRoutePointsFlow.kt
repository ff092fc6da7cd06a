/*
 * Emits the race's route points, or one empty list when the id is null.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.flowOf

internal fun RaceViewModel.routePointsFlow(id: Long?) =
        if (id != null) repository.getRoutePoints(id) else flowOf(emptyList())
