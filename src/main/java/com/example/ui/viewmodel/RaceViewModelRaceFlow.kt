/*
 * Emits the race for a non-null id, otherwise a single null.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.flowOf

internal fun RaceViewModel.raceFlow(id: Long?) =
        if (id != null) repository.getRaceById(id) else flowOf(null)
