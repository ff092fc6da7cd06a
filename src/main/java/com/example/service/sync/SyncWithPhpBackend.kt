/*
 * Sends one race's local layer items to a backend's sync action as JSON and turns the reply into a
 * SyncResult with server items, route points, layers, optional race settings and the server clock.
 * The single function opens an HttpURLConnection, writes the payload, checks the HTTP status and
 * then the JSON "status" field, and only then parses the optional sections. Each section is read
 * under a primary key or a fallback key, such as "server_items" or "items". Exceptions are caught
 * and returned as a failed result, and the connection is disconnected in the finally block.
 */
package com.example.service.sync

import com.example.data.model.ItemStatus
import com.example.data.model.LayerEntity
import com.example.data.model.LayerItemEntity
import com.example.data.model.RaceEntity
import com.example.data.model.RoutePointEntity
import com.example.data.model.UserRole

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

/**
 * Failures come back as a SyncResult with success false rather than as a thrown Exception; the
 * network I/O inside blocks the calling thread.
 */
internal suspend fun syncWithPhpBackend(
    apiUrl: String,
    raceId: Long,
    apiKeyOrJwt: String,
    shareToken: String,
    userRole: UserRole,
    crewName: String,
    lastSyncTimestamp: Long,
    forcePull: Boolean,
    localItems: List<LayerItemEntity>
): SyncResult {
    // The blank-URL check returns before any connection exists, so nothing needs disconnecting.
    if (apiUrl.isBlank()) {
        return SyncResult(false, "URL del servidor no configurada")
    }

    // This is declared outside the try so the finally block can disconnect it even when a later
    // step throws.
    var conn: HttpURLConnection? = null
    try {
        val cleanBaseUrl = RemoteSyncEngine.normalizeApiUrl(apiUrl)
        val targetUrl = URL("$cleanBaseUrl?action=sync")

        conn = targetUrl.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        // Timeouts are in milliseconds: 9 s to connect and 14 s to read.
        conn.connectTimeout = 9000
        conn.readTimeout = 14000
        conn.doInput = true
        // doOutput must be set before the output stream is opened, or the body cannot be written.
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        conn.setRequestProperty("Accept", "application/json")
        // The same credential goes in both the Authorization and X-API-Key headers.
        if (apiKeyOrJwt.isNotBlank()) {
            conn.setRequestProperty("Authorization", "Bearer $apiKeyOrJwt")
            conn.setRequestProperty("X-API-Key", apiKeyOrJwt)
        }
        if (shareToken.isNotBlank()) {
            conn.setRequestProperty("X-Share-Token", shareToken)
        }

        // Build payload
        val payload = JSONObject()
        payload.put("race_id", raceId)
        // The share token is always put in the body, even when blank, but the header is only sent
        // when it is non-blank.
        payload.put("share_token", shareToken)
        payload.put("user_role", userRole.name)
        payload.put("crew_name", crewName)
        payload.put("last_sync_timestamp", lastSyncTimestamp)

        // In a forced pull the request is pull-only: client_items is still sent, but as an empty
        // array.
        if (forcePull) {
            payload.put("force_pull", true)
            payload.put("sync_mode", "pull")
        }

        val itemsArray = JSONArray()
        if (!forcePull) {
            localItems.forEach { item ->
                val jsonItem = JSONObject()
                jsonItem.put("id", item.id)
                jsonItem.put("layer_id", item.layerId)
                jsonItem.put("title", item.title)
                jsonItem.put("description", item.description)
                jsonItem.put("latitude", item.latitude)
                jsonItem.put("longitude", item.longitude)
                // JSONObject.NULL writes an explicit JSON null, so the key stays present when
                // there is no original position.
                jsonItem.put("original_latitude", item.originalLatitude ?: JSONObject.NULL)
                jsonItem.put("original_longitude", item.originalLongitude ?: JSONObject.NULL)
                // The boolean is sent as 1 or 0. The parser below accepts either 1 or true.
                jsonItem.put("has_moved", if (item.hasMoved) 1 else 0)
                jsonItem.put("move_reason", item.moveReason)
                jsonItem.put("quantity", item.quantity)
                jsonItem.put("unit", item.unit)
                jsonItem.put("status", item.status.name)
                jsonItem.put("notes", item.notes)
                jsonItem.put("photo_data", item.photoData?.takeIf { it.isNotBlank() } ?: item.photoUri?.takeIf { it.isNotBlank() && !it.startsWith("file://") && !it.startsWith("content://") } ?: JSONObject.NULL)
                // A blank updatedByCrew is credited to the crew doing this sync.
                jsonItem.put("updated_by_crew", item.updatedByCrew.ifBlank { crewName })
                // An item with no modification time is stamped with the device clock at send time.
                jsonItem.put("last_modified_at", item.lastModifiedAt ?: System.currentTimeMillis())
                itemsArray.put(jsonItem)
            }
        }
        payload.put("client_items", itemsArray)

        // Write Body
        OutputStreamWriter(conn.outputStream, "UTF-8").use { writer ->
            writer.write(payload.toString())
            // use closes the writer after the flush, which ends the request body.
            writer.flush()
        }

        // Read Response
        val responseCode = conn.responseCode
        if (responseCode !in 200..299) {
            // errorStream can be null, for example when the body is empty; that case becomes an
            // empty string.
            val errorBody = conn.errorStream?.let { stream ->
                stream.bufferedReader().use { it.readText() }
            } ?: ""
            // Deletion is detected by substring search in the raw error body, with both spacings
            // of the is_deleted flag checked.
            val isDel = errorBody.contains("race_deleted") || errorBody.contains("\"is_deleted\":true") || errorBody.contains("\"is_deleted\": true")
            val msg = if (isDel) "Este evento ha sido eliminado del servidor" else "Error HTTP $responseCode: $errorBody"
            return SyncResult(false, msg, isDeleted = isDel)
        }

        val responseBody = conn.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(responseBody)

        // A reply with no status defaults to "error", so it counts as a failure even with HTTP
        // 2xx.
        val status = json.optString("status", "error")
        if (status != "success" && status != "ok") {
            val isDel = json.optBoolean("is_deleted", false) || status == "race_deleted"
            val msg = json.optString("message", "Error devuelto por el servidor PHP")
            return SyncResult(false, msg, isDeleted = isDel)
        }

        // If server_time is absent, the device clock stands in.
        val serverTimestamp = json.optLong("server_time", System.currentTimeMillis())
        val msg = json.optString("message", "Sincronización exitosa")
        val updatedCount = json.optInt("updated_count", 0)

        val serverItems = mutableListOf<LayerItemEntity>()
        val serverItemsArray = json.optJSONArray("server_items") ?: json.optJSONArray("items")
        if (serverItemsArray != null) {
            for (i in 0 until serverItemsArray.length()) {
                val sItem = serverItemsArray.getJSONObject(i)
                // A status name that is absent or not in ItemStatus falls back to PENDIENTE,
                // because valueOf throws on unknown names.
                val sStatusStr = sItem.optString("status", "PENDIENTE")
                val sStatus = try {
                    ItemStatus.valueOf(sStatusStr)
                } catch (e: Exception) {
                    ItemStatus.PENDIENTE
                }

                serverItems.add(
                    LayerItemEntity(
                        id = sItem.getLong("id"),
                        raceId = sItem.optLong("race_id", raceId),
                        layerId = sItem.optLong("layer_id", sItem.optLong("layerId", 1)),
                        title = sItem.optString("title", ""),
                        description = sItem.optString("description", sItem.optString("desc", "")),
                        latitude = sItem.optDouble("latitude", sItem.optDouble("lat", 0.0)),
                        longitude = sItem.optDouble("longitude", sItem.optDouble("lon", 0.0)),
                        originalLatitude = if (sItem.has("original_latitude") && !sItem.isNull("original_latitude")) sItem.getDouble("original_latitude") else null,
                        originalLongitude = if (sItem.has("original_longitude") && !sItem.isNull("original_longitude")) sItem.getDouble("original_longitude") else null,
                        hasMoved = sItem.optInt("has_moved", 0) == 1 || sItem.optBoolean("has_moved", false),
                        moveReason = sItem.optString("move_reason", ""),
                        quantity = sItem.optInt("quantity", sItem.optInt("qty", 1)),
                        unit = sItem.optString("unit", "unidades"),
                        status = sStatus,
                        notes = sItem.optString("notes", ""),
                        photoUri = if (sItem.has("photo_data") && !sItem.isNull("photo_data") && (sItem.getString("photo_data").startsWith("file://") || sItem.getString("photo_data").startsWith("http"))) sItem.getString("photo_data") else null,
                        photoData = if (sItem.has("photo_data") && !sItem.isNull("photo_data")) sItem.getString("photo_data") else null,
                        updatedByCrew = sItem.optString("updated_by_crew", sItem.optString("crew", "")),
                        lastModifiedAt = sItem.optLong("last_modified_at", System.currentTimeMillis()),
                    )
                )
            }
        }

        // Parse points if received from PHP backend
        val serverPoints = mutableListOf<RoutePointEntity>()
        // A point's sequence falls back to "seq" and then to its array index, so unnumbered points
        // keep their order.
        val pointsArray = json.optJSONArray("server_points") ?: json.optJSONArray("points")
        if (pointsArray != null) {
            for (i in 0 until pointsArray.length()) {
                val sPoint = pointsArray.getJSONObject(i)
                // Points always take the requested raceId, never a race id from the payload.
                serverPoints.add(
                    RoutePointEntity(
                        raceId = raceId,
                        sequence = sPoint.optInt("sequence", sPoint.optInt("seq", i)),
                        latitude = sPoint.optDouble("latitude", sPoint.optDouble("lat", 0.0)),
                        longitude = sPoint.optDouble("longitude", sPoint.optDouble("lon", 0.0)),
                        elevation = sPoint.optDouble("elevation", sPoint.optDouble("ele", 0.0)),
                        splitKm = sPoint.optDouble("split_km", sPoint.optDouble("split", 0.0)),
                        label = sPoint.optString("label", sPoint.optString("lbl", ""))
                    )
                )
            }
        }

        // Parse layers if received from PHP backend
        val serverLayers = mutableListOf<LayerEntity>()
        val layersArray = json.optJSONArray("server_layers") ?: json.optJSONArray("layers")
        if (layersArray != null) {
            for (i in 0 until layersArray.length()) {
                val sLayer = layersArray.getJSONObject(i)
                // color_hex wins over color; either may be a JSON number or a string.
                val colorVal = sLayer.opt("color_hex") ?: sLayer.opt("color")
                // "#RRGGBB" gets an opaque alpha added, so "#FF0000" yields 0xFFFF0000. A "0x"
                // string is read as given, so "0x80FF0000" keeps its alpha but "0xFF0000" gets
                // alpha 0. Anything unparsable or of another type gets 0xFFE65100.
                val colorParsed = when (colorVal) {
                    is Number -> colorVal.toLong()
                    is String -> {
                        try {
                            if (colorVal.startsWith("0x", ignoreCase = true)) {
                                try { colorVal.substring(2).toLong(16) } catch (e: Exception) { 0xFFE65100 }
                            } else if (colorVal.startsWith("#")) {
                                // "#RRGGBB" gets a fully opaque alpha channel
                                colorVal.substring(1).toLong(16) or 0xFF000000L
                            } else {
                                // Any other string is read as a decimal number, for example
                                // "4294901760".
                                colorVal.toLong()
                            }
                        } catch (e: Exception) {
                            0xFFE65100
                        }
                    }
                    else -> 0xFFE65100
                }

                // A layer without an id gets 1 plus its index. Only an exact 1 makes is_visible or
                // is_system_default true, and a missing key defaults to 1.
                serverLayers.add(
                    LayerEntity(
                        id = sLayer.optLong("id", 1 + i.toLong()),
                        raceId = raceId,
                        name = sLayer.optString("name", "Capa"),
                        iconKey = sLayer.optString("icon_key", sLayer.optString("icon", "cone")),
                        colorHex = colorParsed,
                        isVisible = sLayer.optInt("is_visible", 1) == 1,
                        isSystemDefault = sLayer.optInt("is_system_default", 1) == 1,
                        orderIndex = sLayer.optInt("order_index", i),
                    )
                )
            }
        }

        // Parse server race settings if received
        var serverRace: RaceEntity? = null
        // The race section is optional; when it is absent, serverRace stays null.
        val racePayload = json.optJSONObject("server_race") ?: json.optJSONObject("race")
        if (racePayload != null) {
            // A server race always arrives with isDefault = false, whatever the payload holds.
            serverRace = RaceEntity(
                id = racePayload.optLong("id", raceId),
                name = racePayload.optString("name", "Maratón Oficial"),
                description = racePayload.optString("description", ""),
                date = racePayload.optString("date", racePayload.optString("event_date", "")),
                totalDistanceKm = racePayload.optDouble("distance_km", racePayload.optDouble("total_distance_km", 0.0)),
                isDefault = false
            )
        }

        // The server may answer with a different race_id than the one requested, and the caller
        // receives it as serverRaceId.
        val effectiveRaceId = json.optLong("race_id", raceId)

        return SyncResult(
            success = true,
            message = msg,
            itemsUpdated = updatedCount,
            serverTime = serverTimestamp,
            serverItems = serverItems,
            serverRoutePoints = serverPoints,
            serverLayers = serverLayers,
            serverRace = serverRace,
            serverRaceId = effectiveRaceId
        )

    } catch (e: Exception) {
        // Timeouts, malformed JSON and missing ids all end here; a null localizedMessage falls
        // back to a generic text.
        val errorMsg = e.localizedMessage ?: "Error de red"
        return SyncResult(false, "Sin conexión al servidor: $errorMsg")
    } finally {
        // This runs on every return path, including the early error returns inside the try.
        conn?.disconnect()
    }
}
