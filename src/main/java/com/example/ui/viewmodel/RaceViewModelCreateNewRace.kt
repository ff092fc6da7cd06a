/*
 * Creates a race locally, adds five default layers, selects it, then uploads the race and those
 * layers to the server and reports the result. The share token is cleared and editing is enabled
 * before selection, because a new race has no shared copy yet. The upload runs after the local
 * inserts, so if it fails the race still exists locally.
 */
package com.example.ui.viewmodel

import com.example.data.model.LayerEntity
import com.example.data.model.RaceEntity
import com.example.service.sync.RemoteSyncEngine

internal class RaceViewModelCreateNewRace(
    private val name: String,
    private val description: String,
    private val date: String,
    private val distanceKm: Double,
    private val viewModel: RaceViewModel,
    private val onResult: ((Boolean, String) -> Unit)?
) {
    suspend operator fun invoke() {
        val newRace = RaceEntity(
            name = name.ifBlank { "Nuevo Evento Maratón" },
            description = description,
            date = date,
            totalDistanceKm = distanceKm,
            isDefault = false
        )
        // insertRace returns the new row id, which every default layer and the server upload
        // depend on.
        val newId = viewModel.repository.insertRace(newRace)
        
        // Default layers
        val defaultLayers = listOf(
            LayerEntity(raceId = newId, name = "Vallas de Contención", iconKey = "barrier", colorHex = 0xFFE65100, isSystemDefault = true, orderIndex = 0),
            LayerEntity(raceId = newId, name = "Conos de Señalización", iconKey = "cone", colorHex = 0xFFFF8F00, isSystemDefault = true, orderIndex = 1),
            LayerEntity(raceId = newId, name = "Puestos de Hidratación", iconKey = "water", colorHex = 0xFF0288D1, isSystemDefault = true, orderIndex = 2),
            LayerEntity(raceId = newId, name = "Seguridad & Personal", iconKey = "staff", colorHex = 0xFF1976D2, isSystemDefault = true, orderIndex = 3),
            LayerEntity(raceId = newId, name = "Médicos & Ambulancias", iconKey = "medical", colorHex = 0xFFD32F2F, isSystemDefault = true, orderIndex = 4)
        )
        viewModel.database.layerDao().insertLayers(defaultLayers)
        
        // Reset share token and edit permission for a brand-new circuit
        viewModel._activeShareToken.value = ""
        viewModel._userCanEdit.value = true
        
        viewModel.selectRace(newId)
        
        // Save the new race to the server
        val session = viewModel._userSession.value
        // Logged-in users send their session access token. Otherwise the stored API key is sent as
        // the bearer token.
        val bearerToken = if (session.isLoggedIn) session.accessToken else viewModel._apiKey.value
        // The layers are read back after insertion, so the upload sends the rows as stored rather
        // than the in-memory defaultLayers list.
        val savedLayers = viewModel.database.layerDao().getLayersForRaceList(newId)
        val res = RemoteSyncEngine.saveRouteToServer(
            baseUrl = viewModel._customBaseUrl.value,
            bearerToken = bearerToken,
            shareToken = "",
            race = newRace.copy(id = newId),
            routePoints = emptyList(),
            layers = savedLayers,
            items = emptyList()
        )
        
        // Refresh server lists
        viewModel.fetchRemoteRaces()
        
        // Only the status text and the callback message differ between the two outcomes. The
        // callback receives true in both cases.
        if (res.success) {
            viewModel._syncStatusMessage.value = "🟢 Nuevo circuito creado y guardado en MySQL"
            onResult?.invoke(true, "Circuito creado y guardado en la base de datos.")
        } else {
            viewModel._syncStatusMessage.value = "🟢 Circuito creado localmente"
            onResult?.invoke(true, "Circuito creado localmente.")
        }
    }
}
