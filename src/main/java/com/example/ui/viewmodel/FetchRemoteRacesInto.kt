/*
 * Fetches the session's races from its server and replaces the remote race list state.
 */
package com.example.ui.viewmodel

import com.example.data.model.UserSession
import com.example.service.sync.RemoteSyncEngine

suspend fun RaceViewModel.fetchRemoteRacesInto(session: UserSession) {
    val races = RemoteSyncEngine.fetchMyRaces(session.serverUrl, session.accessToken)
    _remoteRaces.value = races
}
