/*
 * Fetches the live positions of a race's crew and maps each returned entry to a LiveCrewMember,
 * flagging the entry whose device id matches the caller's. A non-blank share token selects the
 * crew by token; otherwise the race id is used. Every failure path returns an empty list, so
 * callers cannot tell a failure from an empty crew: a non-2xx code, a missing array, a bad entry
 * or a network error.
 */
package com.example.service.sync

import com.example.data.model.LiveCrewMember
import com.example.data.model.UserRole

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun fetchCrewLocations(
    shareToken: String,
    apiUrl: String,
    activeRaceId: Long,
    currentDeviceId: String,
    adminToken: String
): List<LiveCrewMember> = withContext(Dispatchers.IO) {
    var connection: HttpURLConnection? = null
    try {
        val baseUrl = RemoteSyncEngine.normalizeApiUrl(apiUrl)
        val endpoint = if (shareToken.isNotBlank()) {
            // The token is URL-encoded because it goes into the query string, while the race id is
            // a Long and needs no encoding.
            URL("$baseUrl?action=get_crew_locations&share_token=${URLEncoder.encode(shareToken, "UTF-8")}")
        } else {
            URL("$baseUrl?action=get_crew_locations&race_id=$activeRaceId")
        }
        connection = endpoint.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 4000
        connection.readTimeout = 4000
        if (adminToken.isNotBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $adminToken")
        }

        val responseCode = connection.responseCode
        if (responseCode !in 200..299) return@withContext emptyList()

        val responseText = BufferedReader(InputStreamReader(connection.inputStream, "UTF-8")).use { reader ->
            reader.readText()
        }
        val json = JSONObject(responseText)
        // Either key is accepted, with crew_members checked first, and if neither holds an array
        // the result is empty.
        val array = json.optJSONArray("crew_members")
            ?: json.optJSONArray("locations")
            ?: return@withContext emptyList()
        val result = mutableListOf<LiveCrewMember>()
        for (i in 0 until array.length()) {
            val obj = array.getJSONObject(i)
            // A missing device_id gets a placeholder built from the index, so the third entry
            // becomes device_2.
            val deviceId = obj.optString("device_id", "device_$i")
            val roleStr = obj.optString("role", UserRole.FIELD_CREW.name)
            // Unknown roles fall back to field crew
            val role = try {
                UserRole.valueOf(roleStr)
            } catch (e: Exception) {
                UserRole.FIELD_CREW
            }
            // lat and lon are required: getDouble throws if either is missing, and the catch then
            // discards the whole list, not just that entry. The name falls back from crew_name to
            // name to Cuadrilla, and a missing timestamp is stamped with the current time.
            result.add(
                LiveCrewMember(
                    deviceId = deviceId,
                    name = obj.optString("crew_name", obj.optString("name", "Cuadrilla")),
                    role = role,
                    latitude = obj.getDouble("lat"),
                    longitude = obj.getDouble("lon"),
                    accuracy = obj.optDouble("accuracy", 0.0).toFloat(),
                    lastSeenTimestamp = obj.optLong("timestamp", System.currentTimeMillis()),
                    isCurrentDevice = deviceId == currentDeviceId
                )
            )
        }
        result
    } catch (e: Exception) {
        emptyList()
    } finally {
        connection?.disconnect()
    }
}
