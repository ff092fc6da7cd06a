/*
 * Sends a login request as a JSON POST to the normalized API URL with action=login, running on the
 * IO dispatcher. It reads the body from the success or error stream and parses it as JSON. A
 * "success" status becomes a successful AuthResult carrying the user and tokens. Any other status
 * becomes a failure carrying the server's message. Every thrown exception, including malformed
 * JSON or missing required fields, becomes a failure result, and the connection is disconnected in
 * every case.
 */
package com.example.service.sync

import com.example.data.model.AuthUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun loginRequest(baseUrl: String, email: String, pass: String): AuthResult = withContext(
    Dispatchers.IO) {
    var connection: HttpURLConnection? = null
    try {
        val endpointUrl = "${RemoteSyncEngine.normalizeApiUrl(baseUrl)}?action=login"
        val url = URL(endpointUrl)
        connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 9000
            readTimeout = 14000
            doInput = true
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        }
        
        // Write JSON payload
        val payload = JSONObject().apply {
            put("email", email.trim().lowercase())
            put("password", pass)
        }
        OutputStreamWriter(connection.outputStream, "UTF-8").use { writer ->
            writer.write(payload.toString())
            writer.flush()
        }
        
        // Parse response
        val status = connection.responseCode
        val inputStream = if (status in 200..299) {
            connection.inputStream
        } else {
            // When a 4xx or 5xx response has no error body, this falls back to inputStream, which
            // throws for error codes and ends up in the catch below.
            connection.errorStream ?: connection.inputStream
        }
        
        val raw = BufferedReader(InputStreamReader(inputStream, "UTF-8")).use { it.readText() }
        // A non-JSON body throws here and is reported as a connection error rather than an
        // authentication error.
        val json = JSONObject(raw)
        val jsonStatus = json.optString("status")
        
        if (jsonStatus == "success") {
            val userJson = json.getJSONObject("user")
            val authUser = AuthUser(
                id = userJson.getLong("id"),
                name = userJson.getString("name"),
                email = userJson.getString("email"),
                role = userJson.optString("role", "COORDINATOR")
            )
            // getString throws when access_token is absent, so a "success" reply without a token
            // becomes a failure; a missing refresh token becomes an empty string.
            AuthResult(
                success = true,
                message = "Inicio de sesión exitoso",
                user = authUser,
                accessToken = json.getString("access_token"),
                refreshToken = json.optString("refresh_token", "")
            )
        } else {
            val errMsg = json.optString("message", "Error de autenticación")
            AuthResult(success = false, message = errMsg)
        }
    } catch (e: Exception) {
        AuthResult(success = false, message = "Error de conexión: ${e.localizedMessage ?: "No se pudo conectar al servidor"}")
    } finally {
        connection?.disconnect()
    }
}
