/*
 * Registers a new account by POSTing name, email, password and role as JSON to the normHTTP API
 * URL with action=register, on the IO dispatcher. The response is handled the same way as login:
 * the body is read from whichever stream is available and parsed as JSON. A "success" status
 * yields the created user with its tokens. Otherwise the server's message, or a default, is
 * returned. Exceptions turn into a network-error result, and the connection is always
 * disconnected.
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

internal suspend fun registerRequest(baseUrl: String, name: String, email: String, pass: String, role: String): AuthResult = withContext(
    Dispatchers.IO) {
    var connection: HttpURLConnection? = null
    try {
        val endpointUrl = "${RemoteSyncEngine.normalizeApiUrl(baseUrl)}?action=register"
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
            // Name and email are trimmed, and the email is also lowercased; the role is passed
            // exactly as given, with no check against known values.
            put("name", name.trim())
            put("email", email.trim().lowercase())
            put("password", pass)
            put("role", role)
        }
        OutputStreamWriter(connection.outputStream, "UTF-8").use { writer ->
            writer.write(payload.toString())
            writer.flush()
        }
        
        val status = connection.responseCode
        val inputStream = if (status in 200..299) {
            connection.inputStream
        } else {
            // If there is no error stream, reading inputStream on an error status throws, which
            // produces the "Error de red" result.
            connection.errorStream ?: connection.inputStream
        }
        
        val raw = BufferedReader(InputStreamReader(inputStream, "UTF-8")).use { it.readText() }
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
            AuthResult(
                success = true,
                message = "Cuenta creada exitosamente",
                user = authUser,
                accessToken = json.getString("access_token"),
                refreshToken = json.optString("refresh_token", "")
            )
        } else {
            val errMsg = json.optString("message", "Error al registrarse")
            AuthResult(success = false, message = errMsg)
        }
    } catch (e: Exception) {
        AuthResult(success = false, message = "Error de red: ${e.localizedMessage ?: "Fallo de conexión"}")
    } finally {
        connection?.disconnect()
    }
}
