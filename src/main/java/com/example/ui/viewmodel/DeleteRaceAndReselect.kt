/*
 * Deletes a race, optionally on the server first and then locally, and afterwards makes sure some
 * race is selected, creating a default one when none remain, before refreshing the remote list and
 * reporting to the caller.
 */
package com.example.ui.viewmodel

import com.example.data.model.RaceEntity
import com.example.service.sync.RemoteSyncEngine
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.firstOrNull

suspend fun RaceViewModel.deleteRaceAndReselect(
    race: RaceEntity,
    deleteFromServer: Boolean,
    onResult: ((Boolean, String) -> Unit)? = null,
) {
    val raceId = race.id
    // Delete from server if requested
    if (deleteFromServer) {
        val session = _userSession.value
        // A logged-in session's access token takes precedence; otherwise the stored API key is
        // sent.
        val token = if (session.isLoggedIn) session.accessToken else _apiKey.value
        RemoteSyncEngine.deleteRaceFromServer(_customBaseUrl.value, token, raceId)
    }
    
    // Cascade delete locally
    repository.deleteRaceCompletely(raceId)
    
    // Update active selection
    val remaining = repository.allRaces.firstOrNull() ?: emptyList()
    // Only the first emission of allRaces is read; a flow ending without emitting becomes an empty
    // list and leads to the default race.
    if (remaining.isNotEmpty()) {
        selectRace(remaining.first().id)
    } else {
        // Create a new default race if all are deleted
        val defaultRace = RaceEntity(
            0L,
            "Nuevo Circuito",
            "Circuito por defecto",
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()),
            0.0,
            true
        )
        // The id returned by insertRace, not the 0 in the entity, is what gets selected.
        val newId = repository.insertRace(defaultRace)
        selectRace(newId)
    }

    // Refresh remote races list
    fetchRemoteRaces()
    
    // Reports true with this fixed message whatever deleteFromServer was.
    onResult?.invoke(true, "Circuito eliminado de la base local y del servidor")
}
