/*
 * Copies each emitted live-location flag into view-model state and preferences, writing only when
 * the value changes, so repeated emissions cause no preference writes.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class RaceViewModelLiveLocationCollector(
    private val viewModel: RaceViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(active: Boolean) {
        if (viewModel._isLiveLocationSharingEnabled.value != active) {
            viewModel._isLiveLocationSharingEnabled.value = active
            viewModel.prefs.edit().putBoolean(RaceViewModel.KEY_LIVE_LOCATION, active).apply()
        }
    }
}
