/*
 * Reacts to connectivity changes. Coming online with auto-sync on, a server URL set and a race
 * selected saves any pending local changes. Going offline shows an offline status message.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class RaceViewModelNetworkCollector(
    private val viewModel: RaceViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(online: Boolean) {
        if (online && viewModel._autoSyncEnabled.value && viewModel._customBaseUrl.value.isNotBlank() && viewModel._selectedRaceId.value != null) {
            delay(1200)
            // This check runs after the delay, so changes made during the wait are also saved.
            if (viewModel._hasUnsavedLocalChanges.value) {
                viewModel.saveCurrentRaceToServer(true)
            }
        } else if (!online) {
            viewModel._syncStatusMessage.value = "Sin señal de red (Modo Offline activo)"
        }
    }
}
