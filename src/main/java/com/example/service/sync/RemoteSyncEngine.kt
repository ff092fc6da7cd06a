/*
 * Every backend call in the app goes through this object. Each public call builds the request for
 * one action, sends it through callApi and turns the JSON answer into a result object. callApi
 * passes each base URL through normalizeApiUrl, so callers may give either the folder or the
 * script. The token goes in an Authorization bearer header, and for shared races the share token
 * also goes in an X-Share-Token header. login, register, syncWithPhpBackend, fetchCrewLocations
 * and deleteRaceFromServer hand off to top-level functions in this package. The other request
 * functions catch every exception and return false, an empty list or an unsuccessful result.
 */
package com.example.service.sync

import com.example.data.model.LayerEntity
import com.example.data.model.LayerItemEntity
import com.example.data.model.LiveCrewMember
import com.example.data.model.RaceEntity
import com.example.data.model.RoutePointEntity
import com.example.data.model.UserRole
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's client of its PHP backend (`<server>/api.php?action=...`). Every call runs on the IO
 * dispatcher and reports failures in its result instead of throwing.
 */
object RemoteSyncEngine {

    /** "https://host/app" and "https://host/app/" become "https://host/app/api.php"; a URL ending in .php stays. */
    fun normalizeApiUrl(url: String): String {
        val base = url.trim().removeSuffix("/")
        // Only the suffix is checked, so any script ending in .php is used as given, not just
        // api.php. callApi appends the action query afterwards.
        return if (base.endsWith(".php")) base else "$base/api.php"
    }

    /**
     * Delegates to loginRequest in this package. This wrapper does not switch dispatcher itself.
     */
    suspend fun login(baseUrl: String, email: String, pass: String): AuthResult =
        loginRequest(baseUrl, email, pass)

    /**
     * role is passed as a plain string here, while postCrewLocation sends UserRole.name.
     */
    suspend fun register(baseUrl: String, name: String, email: String, pass: String, role: String): AuthResult =
        registerRequest(baseUrl, name, email, pass, role)

    /**
     * Unlike the other delegating wrappers, this one moves onto Dispatchers.IO before it hands
     * off.
     */
    suspend fun syncWithPhpBackend(
        apiUrl: String,
        raceId: Long,
        apiKeyOrJwt: String,
        shareToken: String,
        userRole: UserRole,
        crewName: String,
        lastSyncTimestamp: Long,
        forcePull: Boolean,
        localItems: List<LayerItemEntity>
    ): SyncResult = withContext(Dispatchers.IO) {
        // The fully qualified name is required. An unqualified call would resolve to this member
        // function and call itself forever.
        com.example.service.sync.syncWithPhpBackend(
            apiUrl, raceId, apiKeyOrJwt, shareToken, userRole, crewName, lastSyncTimestamp, forcePull, localItems
        )
    }

    /**
     * Delegates without withContext, so the top-level function decides its own dispatcher.
     */
    suspend fun fetchCrewLocations(
        shareToken: String,
        apiUrl: String,
        activeRaceId: Long,
        currentDeviceId: String,
        adminToken: String
    ): List<LiveCrewMember> =
        com.example.service.sync.fetchCrewLocations(shareToken, apiUrl, activeRaceId, currentDeviceId, adminToken)

    /**
     * A plain delegate with no dispatcher switch.
     */
    suspend fun deleteRaceFromServer(apiUrl: String, adminToken: String, raceId: Long): SyncResult =
        com.example.service.sync.deleteRaceFromServer(apiUrl, adminToken, raceId)

    /** The races the token's user owns on the server, each under the id its owner's app gave it. */
    suspend fun fetchMyRaces(serverUrl: String, token: String): List<RaceEntity> = withContext(Dispatchers.IO) {
        // The whole mapping sits inside the try, so a network error, a non-JSON answer or any race
        // without an id gives an empty list rather than a partial one.
        try {
            // Sent as a GET carrying only the bearer token. callApi also parses the JSON of error
            // statuses.
            val json = callApi(serverUrl, "my_races", token)
            // A missing races key gives no races rather than an exception. For example, an answer
            // of {"status":"error"} maps to an empty list.
            val array = json.optJSONArray("races") ?: JSONArray()
            (0 until array.length()).map { i ->
                val r = array.getJSONObject(i)
                // Only id is required, because getLong throws when it is missing. Other fields
                // default to empty strings and 0.0 km. isDefault, createdAt and updatedAt take the
                // entity's defaults, so both timestamps become the time of parsing.
                RaceEntity(
                    id = r.getLong("id"),
                    name = r.optString("name"),
                    description = r.optString("description"),
                    date = r.optString("date"),
                    totalDistanceKm = r.optDouble("distance_km", 0.0)
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Uploads the whole race: its fields, route, layers and items. */
    suspend fun saveRouteToServer(
        baseUrl: String,
        bearerToken: String,
        shareToken: String,
        race: RaceEntity,
        routePoints: List<RoutePointEntity>,
        layers: List<LayerEntity>,
        items: List<LayerItemEntity>
    ): SyncResult = withContext(Dispatchers.IO) {
        // Checked before any request, so an unset server gives this message instead of a
        // malformed-URL exception.
        if (baseUrl.isBlank()) return@withContext SyncResult(false, "URL del servidor no configurada")
        try {
            // race_id is the local id, and the answer's race_id becomes serverRaceId. Layer
            // booleans are sent as 1 or 0.
            val payload = JSONObject()
                .put("race_id", race.id)
                .put("share_token", shareToken)
                .put("race", JSONObject().put("name", race.name).put("description", race.description)
                    .put("date", race.date).put("distance_km", race.totalDistanceKm))
                .put("points", JSONArray(routePoints.map { pt ->
                    JSONObject().put("sequence", pt.sequence).put("latitude", pt.latitude).put("longitude", pt.longitude)
                        .put("elevation", pt.elevation).put("split_km", pt.splitKm).put("label", pt.label)
                }))
                .put("layers", JSONArray(layers.map { ly ->
                    JSONObject().put("id", ly.id).put("name", ly.name).put("icon_key", ly.iconKey).put("color_hex", ly.colorHex)
                        .put("is_visible", if (ly.isVisible) 1 else 0).put("is_system_default", if (ly.isSystemDefault) 1 else 0)
                        .put("order_index", ly.orderIndex)
                }))
                .put("items", JSONArray(items.map { it.toJson() }))
            // The share token travels twice: in the body and as the X-Share-Token header.
            val json = callApi(baseUrl, "save_route", bearerToken, payload, shareToken = shareToken)
            // Success is decided by the JSON status field, not by the HTTP code, because callApi
            // also returns the bodies of error responses.
            if (json.optString("status") == "success") {
                // serverTime falls back to the device clock and serverRaceId to the local race id
                // when the answer omits them.
                SyncResult(
                    success = true,
                    message = json.optString("message", "Circuito guardado en el servidor"),
                    serverTime = json.optLong("server_time", System.currentTimeMillis()),
                    serverRaceId = json.optLong("race_id", race.id)
                )
            } else {
                SyncResult(false, json.optString("message", "Error al guardar en el servidor"))
            }
        } catch (e: Exception) {
            // Reached on network errors, timeouts and answers that are not JSON, since the
            // JSONObject constructor throws on those.
            SyncResult(false, "Sin conexión al servidor: ${e.localizedMessage ?: "Error de red"}")
        }
    }

    /** Asks the server for a share token of the race with VIEW or EDIT permission. */
    suspend fun createShareLink(baseUrl: String, bearerToken: String, raceId: Long, permission: String): ShareLinkResult =
        shareLinkCall { callApi(baseUrl, "create_share", bearerToken, JSONObject().put("race_id", raceId).put("permission", permission)) }

    /** What a share token gives access to: its race and its permission. */
    suspend fun getShareInfo(baseUrl: String, shareToken: String): ShareLinkResult =
        shareLinkCall { callApi(baseUrl, "share_info", query = "&share_token=${URLEncoder.encode(shareToken, "UTF-8")}") }

    /** Posts this device's position for the race; false when the server did not take it. */
    suspend fun postCrewLocation(
        baseUrl: String,
        bearerToken: String,
        shareToken: String,
        raceId: Long,
        deviceId: String,
        crewName: String,
        role: UserRole,
        latitude: Double,
        longitude: Double,
        accuracy: Float
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // accuracy is widened to Double for JSONObject. timestamp is the device clock at the
            // moment of sending.
            val payload = JSONObject().put("race_id", raceId).put("share_token", shareToken).put("device_id", deviceId)
                .put("crew_name", crewName).put("role", role.name).put("lat", latitude).put("lon", longitude)
                .put("accuracy", accuracy.toDouble()).put("timestamp", System.currentTimeMillis())
            // True only when the answer's status is exactly "success". Any other status and any
            // exception both give false.
            callApi(baseUrl, "update_location", bearerToken, payload, shareToken = shareToken).optString("status") == "success"
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Shared by createShareLink and getShareInfo. It runs the blocking request on IO and turns
     * status "success" into a filled result.
     */
    private suspend fun shareLinkCall(call: () -> JSONObject): ShareLinkResult = withContext(Dispatchers.IO) {
        try {
            val json = call()
            if (json.optString("status") == "success") {
                // permission defaults to VIEW and serverRaceId to 0 when the answer lacks them.
                ShareLinkResult(
                    success = true,
                    message = json.optString("message", "Enlace compartido"),
                    shareToken = json.optString("share_token"),
                    shareUrl = json.optString("share_url"),
                    permission = json.optString("permission", "VIEW"),
                    serverRaceId = json.optLong("race_id")
                )
            } else {
                ShareLinkResult(false, json.optString("message", "Enlace no válido"))
            }
        } catch (e: Exception) {
            ShareLinkResult(false, "Sin conexión al servidor: ${e.localizedMessage ?: "Error de red"}")
        }
    }

    /**
     * Nullable fields are written as JSONObject.NULL so the key stays with a JSON null, because
     * JSONObject.put with a null value drops the key. last_modified_at falls back to createdAt
     * when lastModifiedAt is null.
     */
    private fun LayerItemEntity.toJson(): JSONObject = JSONObject()
        .put("id", id).put("layer_id", layerId).put("title", title).put("description", description)
        .put("latitude", latitude).put("longitude", longitude)
        .put("original_latitude", originalLatitude ?: JSONObject.NULL).put("original_longitude", originalLongitude ?: JSONObject.NULL)
        .put("has_moved", if (hasMoved) 1 else 0).put("move_reason", moveReason).put("quantity", quantity).put("unit", unit)
        .put("status", status.name).put("notes", notes).put("photo_data", photoData ?: JSONObject.NULL)
        .put("updated_by_crew", updatedByCrew).put("last_modified_at", lastModifiedAt ?: createdAt)

    /** One blocking request; a body makes it a JSON POST. The answer's JSON is read from error statuses too. */
    internal fun callApi(
        apiUrl: String,
        action: String,
        token: String = "",
        body: JSONObject? = null,
        query: String = "",
        shareToken: String = ""
    ): JSONObject {
        // action and query are pasted into the URL unencoded, so callers must encode their own
        // values, as getShareInfo does with URLEncoder.
        val connection = URL("${normalizeApiUrl(apiUrl)}?action=$action$query").openConnection() as HttpURLConnection
        try {
            // Timeouts are in milliseconds: 9 s to connect and 14 s per read.
            connection.connectTimeout = 9000
            connection.readTimeout = 14000
            if (token.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
            if (shareToken.isNotBlank()) connection.setRequestProperty("X-Share-Token", shareToken)
            // Without a body the request stays a GET, which is HttpURLConnection's default.
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // For a non-2xx code the body comes from errorStream, so a JSON error message still
            // reaches the caller. If errorStream is null, inputStream is tried, and that throws
            // for error codes.
            val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream ?: connection.inputStream
            // A non-JSON body, such as an HTML error page, throws JSONException here. Every caller
            // in this object maps that to its failure value.
            return JSONObject(stream.bufferedReader(Charsets.UTF_8).use { it.readText() })
        } finally {
            // Runs after both success and exceptions, so the connection is always released.
            connection.disconnect()
        }
    }
}
