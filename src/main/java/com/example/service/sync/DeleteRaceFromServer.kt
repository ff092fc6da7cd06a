/*
 * Asks the server to delete one race by posting its id as JSON to the delete_race action, and
 * turns the reply into a SyncResult. The work runs on the IO dispatcher, and every outcome,
 * network and parse failures included, comes back as a SyncResult rather than as a thrown
 * exception.
 */
package com.example.service.sync

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun deleteRaceFromServer(
    apiUrl: String,
    adminToken: String,
    raceId: Long
): SyncResult = withContext(Dispatchers.IO) {
    // Declared outside try so that finally can disconnect it even when setup fails partway.
    var connection: HttpURLConnection? = null
    try {
        val baseUrl = RemoteSyncEngine.normalizeApiUrl(apiUrl)
        val endpoint = URL("$baseUrl?action=delete_race")
        connection = endpoint.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 9000
        connection.readTimeout = 14000
        connection.doInput = true
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        // With a blank token the request goes out with no Authorization header.
        if (adminToken.isNotBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $adminToken")
        }

        val payload = JSONObject().apply {
            put("race_id", raceId)
        }

        OutputStreamWriter(connection.outputStream, "UTF-8").use { writer ->
            writer.write(payload.toString())
            writer.flush()
        }

        val responseCode = connection.responseCode
        // Error responses carry their body on the error stream when one is available
        val stream = if (responseCode in 200..299) {
            connection.inputStream
        } else {
            // When errorStream is null, reading inputStream on an error code throws IOException,
            // which the catch turns into a network-error result.
            connection.errorStream ?: connection.inputStream
        }
        val responseText = BufferedReader(InputStreamReader(stream, "UTF-8")).use { reader ->
            reader.readText()
        }
        // A body that is not a JSON object throws here and is also reported through the catch as a
        // network error.
        val json = JSONObject(responseText)
        // Only status "success" counts, so a 200 reply with any other status, or with none, still
        // yields a failure that carries the server's message if it sent one.
        if (json.optString("status") == "success") {
            SyncResult(
                success = true,
                message = json.optString("message", "Evento eliminado de la base de datos MySQL"),
                isDeleted = true
            )
        } else {
            SyncResult(
                success = false,
                message = json.optString("message", "Error al eliminar evento en el servidor")
            )
        }
    } catch (e: Exception) {
        SyncResult(
            success = false,
            message = "Error de red: ${e.localizedMessage ?: "No se pudo conectar"}"
        )
    } finally {
        connection?.disconnect()
    }
}
