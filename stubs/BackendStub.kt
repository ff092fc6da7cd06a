/*
 * STAND-IN, not the real thing: a small working replacement for the app's PHP backend (api.php),
 * for its map tile server and for the place its update APK is downloaded from, so that the tests
 * and the README's start command run without them. It runs in-process on a loopback port of this
 * machine (com.sun.net.httpserver); the app reaches it through its server and tile server settings.
 * Everything is kept in memory: users and their tokens, races (fields, route, layers, items),
 * share tokens, live crew positions.
 */

package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class BackendStub : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Base URL of the backend: the app's server setting, and (with /tiles) its tile server setting. */
    val url: String get() = "http://localhost:${server.address.port}"
    val tileServerUrl: String get() = "$url/tiles"

    /** Paths of the tiles asked for, in order. */
    val tileRequests = CopyOnWriteArrayList<String>()

    /** The version offered by action=app_version, and the APK served at [apkUrl]. */
    var latestVersionCode = 2
    var apk: ByteArray = ByteArray(0)
    val apkUrl: String get() = "$url/files/app.apk"

    private class User(val id: Long, val name: String, val email: String, val password: String, val role: String)

    private class Race(val id: Long, val ownerId: Long, val clientId: Long) {
        var fields = JSONObject()
        var points = JSONArray()
        var layers = JSONArray()
        val items = linkedMapOf<Long, JSONObject>()
        val crew = linkedMapOf<String, JSONObject>()
        var deleted = false
    }

    private class Share(val race: Race, val permission: String)

    private class ApiError(val code: Int, val body: JSONObject) : Exception()

    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, User>()
    private val races = mutableListOf<Race>()
    private val shares = mutableMapOf<String, Share>()
    private val tiles = mutableMapOf<Boolean, ByteArray>()

    init {
        server.createContext("/api.php") { exchange -> api(exchange) }
        server.createContext("/tiles/") { exchange ->
            tileRequests += exchange.requestURI.path
            // Unlike a slippy-map tile server, where each z/x/y path has its own image, this stub
            // throws away the zoom part. Every tile is one of two cached plain images, chosen by
            // whether x + y is even, and the path is recorded in tileRequests before anything is
            // sent.
            val (_, x, y) = exchange.requestURI.path.removePrefix("/tiles/").removeSuffix(".png").split("/").map { it.toInt() }
            send(exchange, 200, tile((x + y) % 2 == 0), "image/png")
        }
        server.createContext("/files/") { exchange ->
            if (exchange.requestURI.path == "/files/app.apk") send(exchange, 200, apk, "application/vnd.android.package-archive")
            else send(exchange, 404, ByteArray(0), "text/plain")
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun api(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val user = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        val shareToken = exchange.requestHeaders.getFirst("X-Share-Token")
            ?: body.optString("share_token").ifBlank { query["share_token"] ?: "" }
        val (code, answer) = try {
            synchronized(this) {
                200 to when (query["action"]) {
                    "register" -> register(body)
                    "login" -> login(body)
                    "save_route" -> saveRoute(user, shareToken, body)
                    "my_races" -> myRaces(user)
                    "sync" -> sync(user, shareToken, body)
                    "delete_race" -> deleteRace(user, body)
                    "create_share" -> createShare(user, body)
                    "share_info" -> shareInfo(shareToken)
                    "update_location" -> updateLocation(user, shareToken, body)
                    "get_crew_locations" -> crewLocations(user, shareToken, query["race_id"]?.toLong() ?: 0L)
                    "app_version" -> success().put("version_code", latestVersionCode).put("version_name", "1.$latestVersionCode")
                        .put("apk_url", apkUrl).put("apk_size_bytes", apk.size)
                    else -> throw ApiError(404, failure("Acción desconocida"))
                }
            }
        } catch (e: ApiError) {
            e.code to e.body
        }
        send(exchange, code, answer.toString().toByteArray(), "application/json; charset=UTF-8")
    }

    private fun register(body: JSONObject): JSONObject {
        val email = body.getString("email")
        if (users.any { it.email == email }) throw ApiError(409, failure("El correo ya está registrado"))
        val user = User(users.size + 1L, body.getString("name"), email, body.getString("password"), body.optString("role", "COORDINATOR"))
        users += user
        return authSuccess(user)
    }

    private fun login(body: JSONObject): JSONObject {
        val user = users.find { it.email == body.getString("email") && it.password == body.getString("password") }
            ?: throw ApiError(401, failure("Correo o contraseña incorrectos"))
        return authSuccess(user)
    }

    private fun authSuccess(user: User): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        return success().put("access_token", token).put("refresh_token", UUID.randomUUID().toString())
            .put("user", JSONObject().put("id", user.id).put("name", user.name).put("email", user.email).put("role", user.role))
    }

    private fun saveRoute(user: User?, shareToken: String, body: JSONObject): JSONObject {
        val race = if (shareToken.isNotBlank()) access(user, shareToken, 0L, edit = true) else {
            val owner = user ?: throw ApiError(401, failure("No autorizado"))
            val clientId = body.getLong("race_id")
            races.lastOrNull { it.ownerId == owner.id && it.clientId == clientId && !it.deleted }
                ?: Race(races.size + 1L, owner.id, clientId).also { races += it }
        }
        race.fields = body.getJSONObject("race")
        race.points = body.getJSONArray("points")
        race.layers = body.getJSONArray("layers")
        val uploaded = objects(body.getJSONArray("items")).associateBy { it.getLong("id") }
        race.items.keys.retainAll(uploaded.keys)
        uploaded.values.forEach { merge(race, it) }
        return success().put("message", "Circuito guardado en el servidor").put("race_id", race.id)
            .put("server_time", System.currentTimeMillis())
    }

    private fun myRaces(user: User?): JSONObject {
        val owner = user ?: throw ApiError(401, failure("No autorizado"))
        val list = races.filter { it.ownerId == owner.id && !it.deleted }.map { race ->
            JSONObject().put("id", race.clientId).put("name", race.fields.optString("name"))
                .put("description", race.fields.optString("description")).put("date", race.fields.optString("date"))
                .put("distance_km", race.fields.optDouble("distance_km", 0.0))
        }
        return success().put("races", JSONArray(list))
    }

    /** Merges the pushed items (newer last_modified_at wins; not for VIEW links) and answers with the race as stored. */
    private fun sync(user: User?, shareToken: String, body: JSONObject): JSONObject {
        val race = access(user, shareToken, body.optLong("race_id"), edit = false)
        val canPush = shareToken.isBlank() || shares.getValue(shareToken).permission == "EDIT"
        var updated = 0
        if (canPush && !body.optBoolean("force_pull")) {
            objects(body.optJSONArray("client_items") ?: JSONArray()).forEach { if (merge(race, it)) updated++ }
        }
        return success().put("message", "Sincronización exitosa").put("server_time", System.currentTimeMillis())
            .put("race_id", body.optLong("race_id")).put("updated_count", updated)
            .put("server_items", JSONArray(race.items.values)).put("server_points", race.points)
            .put("server_layers", race.layers).put("server_race", race.fields)
    }

    private fun deleteRace(user: User?, body: JSONObject): JSONObject {
        val owner = user ?: throw ApiError(401, failure("No autorizado"))
        val race = races.lastOrNull { it.ownerId == owner.id && it.clientId == body.getLong("race_id") && !it.deleted }
            ?: throw ApiError(404, failure("Evento no encontrado en el servidor"))
        race.deleted = true
        return success().put("message", "Evento eliminado del servidor")
    }

    private fun createShare(user: User?, body: JSONObject): JSONObject {
        if (user == null) throw ApiError(401, failure("No autorizado"))
        val race = access(user, "", body.getLong("race_id"), edit = true)
        val permission = if (body.optString("permission").equals("EDIT", ignoreCase = true)) "EDIT" else "VIEW"
        val token = UUID.randomUUID().toString().replace("-", "")
        shares[token] = Share(race, permission)
        return success().put("share_token", token).put("share_url", "$url/index.php?share_token=$token")
            .put("permission", permission).put("race_id", race.id)
    }

    private fun shareInfo(shareToken: String): JSONObject {
        val race = access(null, shareToken, 0L, edit = false)
        return success().put("message", race.fields.optString("name")).put("permission", shares.getValue(shareToken).permission)
            .put("race_id", race.id).put("share_token", shareToken)
    }

    private fun updateLocation(user: User?, shareToken: String, body: JSONObject): JSONObject {
        val race = access(user, shareToken, body.optLong("race_id"), edit = false)
        race.crew[body.getString("device_id")] = JSONObject().put("device_id", body.getString("device_id"))
            .put("crew_name", body.optString("crew_name")).put("role", body.optString("role")).put("lat", body.getDouble("lat"))
            .put("lon", body.getDouble("lon")).put("accuracy", body.optDouble("accuracy", 0.0))
            .put("timestamp", body.optLong("timestamp", System.currentTimeMillis()))
        return success()
    }

    private fun crewLocations(user: User?, shareToken: String, raceId: Long): JSONObject =
        success().put("crew_members", JSONArray(access(user, shareToken, raceId, edit = false).crew.values))

    /** The race a share token opens, or the user's own race of that client id. */
    private fun access(user: User?, shareToken: String, clientRaceId: Long, edit: Boolean): Race {
        val race = if (shareToken.isNotBlank()) {
            val share = shares[shareToken] ?: throw ApiError(403, failure("Enlace compartido no válido"))
            if (edit && share.permission != "EDIT") throw ApiError(403, failure("El enlace solo permite ver el circuito"))
            share.race
        } else {
            val owner = user ?: throw ApiError(401, failure("No autorizado"))
            races.lastOrNull { it.ownerId == owner.id && it.clientId == clientRaceId }
                ?: throw ApiError(404, failure("Evento no encontrado en el servidor"))
        }
        if (race.deleted) {
            throw ApiError(410, JSONObject().put("status", "race_deleted").put("is_deleted", true)
                .put("message", "Este evento ha sido eliminado del servidor"))
        }
        return race
    }

    /** Keeps the item unless the stored copy is at least as new; true when it was taken. */
    private fun merge(race: Race, item: JSONObject): Boolean {
        val stored = race.items[item.getLong("id")]
        if (stored != null && stored.optLong("last_modified_at") >= item.optLong("last_modified_at")) return false
        race.items[item.getLong("id")] = item
        return true
    }

    private fun objects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }

    private fun success() = JSONObject().put("status", "success")

    private fun failure(message: String) = JSONObject().put("status", "error").put("message", message)

    /** A plain 256-px tile (two shades, so tile edges show); no map is rendered. */
    private fun tile(light: Boolean): ByteArray = tiles.getOrPut(light) {
        val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = if (light) Color(0xF2, 0xEF, 0xE9) else Color(0xE4, 0xE0, 0xD6)
        graphics.fillRect(0, 0, 256, 256)
        graphics.color = Color(0xC8, 0xC2, 0xB4)
        graphics.drawRect(0, 0, 255, 255)
        graphics.dispose()
        ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun send(exchange: HttpExchange, code: Int, bytes: ByteArray, contentType: String) {
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
