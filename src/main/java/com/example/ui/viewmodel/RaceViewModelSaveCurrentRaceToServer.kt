/*
 * Uploads a race with its points, layers and items to the server and reports the outcome through
 * sync state and the optional callback. In silent mode the syncing flag stays untouched, and a
 * failure is shown as local changes pending sync rather than as an error.
 */
package com.example.ui.viewmodel

import com.example.service.sync.RemoteSyncEngine

internal suspend fun RaceViewModel.runSaveCurrentRaceToServer(
        silent: Boolean,
        raceId: Long,
        onResult: ((Boolean, String) -> Unit)?
    ) {
        if (!silent) _isSyncing.value = true
        // Falls back to the currently selected race when the repository has no race for this id.
        val activeRace = repository.getRaceDirect(raceId) ?: currentRace.value
        if (activeRace == null) {
            if (!silent) _isSyncing.value = false
            onResult?.invoke(false, "No hay circuito seleccionado")
            return
        }
        
        val currentPoints = repository.getRoutePointsList(raceId)
        val currentLayers = repository.getLayersList(raceId)
        val currentItems = repository.getLayerItemsList(raceId)

        val session = _userSession.value
        // A logged-in session's access token takes precedence over the stored API key.
        val currentToken = if (session.isLoggedIn) session.accessToken else _apiKey.value
        val result = RemoteSyncEngine.saveRouteToServer(
            _customBaseUrl.value,
            currentToken,
            _activeShareToken.value,
            activeRace,
            currentPoints,
            currentLayers,
            currentItems
        )

        // On success the unsaved flag clears and the server time is recorded in both modes.
        if (result.success) {
            _hasUnsavedLocalChanges.value = false
            _lastSyncTimestamp.value = result.serverTime
            val timeStr = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault()).format(java.util.Date())
            _syncStatusMessage.value = "🟢 Guardado y sincronizado en el servidor ($timeStr)"
            onResult?.invoke(true, result.message)
        } else {
            if (!silent) {
                _syncStatusMessage.value = "❌ Error al guardar en servidor: ${result.message}"
            } else {
                _syncStatusMessage.value = "🟠 Cambios guardados localmente (Pendiente de sincronizar)"
            }
            onResult?.invoke(false, result.message)
        }
        if (!silent) _isSyncing.value = false
    }
