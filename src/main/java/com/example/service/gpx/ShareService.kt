/*
 * Packs a race, its route points, layers and layer items into a short text token and unpacks it
 * again, builds a shareable link that carries the token, renders the same data as a MySQL import
 * script, and opens the Android share sheet. The token path runs createSharePayload (JSON, then
 * GZIP, then URL-safe Base64), then generateDirectLink, which appends the token as the data
 * parameter. parseSharePayload reverses the chain. The JSON key names written by
 * createSharePayload and read by parseSharePayload must stay in step, since a renamed key makes
 * the reader use its default or fail. The object holds no state, so no call order is needed.
 */
package com.example.service.gpx

import android.content.Context
import android.content.Intent
import android.util.Base64
import com.example.data.model.ItemStatus
import com.example.data.model.LatLng
import com.example.data.model.LayerEntity
import com.example.data.model.LayerItemEntity
import com.example.data.model.RaceEntity
import com.example.data.model.RoutePointEntity
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

object ShareService {

    /**
     * Compila la ruta, capas y elementos en una cadena comprimida para compartir instantáneamente.
     */
    fun createSharePayload(
        race: RaceEntity,
        routePoints: List<RoutePointEntity>,
        layers: List<LayerEntity>,
        items: List<LayerItemEntity>
    ): String {
        // The key names written below form the only contract with parseSharePayload; changing one
        // side alone makes that field fall back to its default on import or makes the whole parse
        // return null.
        val root = JSONObject()

        // Metadata de la carrera
        val raceObj = JSONObject()
        raceObj.put("name", race.name)
        raceObj.put("description", race.description)
        raceObj.put("date", race.date)
        raceObj.put("distance", race.totalDistanceKm)
        root.put("race", raceObj)

        // Puntos de la ruta
        val pointsArray = JSONArray()
        routePoints.forEach { pt ->
            val ptObj = JSONObject()
            ptObj.put("lat", pt.latitude)
            ptObj.put("lon", pt.longitude)
            ptObj.put("ele", pt.elevation)
            ptObj.put("lbl", pt.label)
            pointsArray.put(ptObj)
        }
        root.put("points", pointsArray)

        // Capas
        val layersArray = JSONArray()
        layers.forEach { ly ->
            val lyObj = JSONObject()
            lyObj.put("id", ly.id)
            lyObj.put("name", ly.name)
            lyObj.put("icon", ly.iconKey)
            lyObj.put("color", ly.colorHex)
            layersArray.put(lyObj)
        }
        root.put("layers", layersArray)

        // Elementos de las capas
        val itemsArray = JSONArray()
        items.forEach { item ->
            val itObj = JSONObject()
            itObj.put("layerId", item.layerId)
            itObj.put("title", item.title)
            itObj.put("desc", item.description)
            itObj.put("lat", item.latitude)
            itObj.put("lon", item.longitude)
            itObj.put("qty", item.quantity)
            itObj.put("unit", item.unit)
            // Status travels as the enum constant's name so the reader can rebuild it with
            // valueOf; a name the reader does not know becomes PENDIENTE on import.
            itObj.put("status", item.status.name)
            itObj.put("notes", item.notes)
            // Campos opcionales dinámicos
            if (item.hasMoved && item.originalLatitude != null && item.originalLongitude != null) {
                itObj.put("hasMoved", true)
                itObj.put("origLat", item.originalLatitude)
                itObj.put("origLon", item.originalLongitude)
                itObj.put("moveReason", item.moveReason)
            }
            // A blank crew name is left out to keep the token short; the reader restores it as an
            // empty string.
            if (item.updatedByCrew.isNotBlank()) {
                itObj.put("crew", item.updatedByCrew)
            }
            // Leaving modAt out when null lets the reader use has("modAt") to give back null
            // instead of 0.
            if (item.lastModifiedAt != null) {
                itObj.put("modAt", item.lastModifiedAt)
            }
            itemsArray.put(itObj)
        }
        root.put("items", itemsArray)

        // toString emits compact JSON with no indentation, which is then shrunk by GZIP before
        // encoding.
        val rawJson = root.toString()
        return compressStringToBase64(rawJson)
    }

    /**
     * Construye el enlace directo inteligente para compartir.
     */
    fun generateDirectLink(payload: String, customBaseUrl: String = "https://recorrido.example"): String {
        // A blank base falls back to the built-in default; otherwise surrounding whitespace and
        // one trailing slash are dropped, so "x/app/" and "x/app" yield the same link.
        val base = if (customBaseUrl.isBlank()) {
            "https://recorrido.example"
        } else {
            customBaseUrl.trim().removeSuffix("/")
        }
        // Si el usuario escribió una ruta absoluta (.php), quitamos el endpoint de la API si lo había
        val cleanBase = if (base.endsWith("/api.php")) {
            base.removeSuffix("/api.php")
        } else {
            base
        }
        // Construimos la URL: si apunta a directorio, añadimos index.php, si no, devolvemos tal cual es
        val url = if (cleanBase.endsWith(".php") || cleanBase.contains("?")) {
            cleanBase
        } else {
            "$cleanBase/index.php"
        }
        // The token is added as a new parameter: "x/index.php" gives "x/index.php?data=TOKEN",
        // while "x/view?lang=es" gives "x/view?lang=es&data=TOKEN".
        val separator = if (url.contains("?")) "&" else "?"
        return "$url${separator}data=$payload"
    }

    /**
     * Genera el contenido SQL listo para importar en MySQL con las tablas de rutas, capas y elementos.
     */
    fun generateMySqlScript(
        race: RaceEntity,
        routePoints: List<RoutePointEntity>,
        layers: List<LayerEntity>,
        items: List<LayerItemEntity>
    ): String {
        val sb = StringBuilder()
        
        sb.appendLine("-- ========================================================")
        sb.appendLine("-- EXPORTACIÓN SQL MYSQL - RUTALOG LOGÍSTICA DE MARATÓN")
        sb.appendLine("-- Evento: ${race.name}")
        // The timestamp uses the device's default locale and time zone and only appears inside an
        // SQL comment.
        sb.appendLine("-- Fecha de Generación: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}")
        sb.appendLine("-- ========================================================")
        sb.appendLine()
        
        // 1. Esquema de tablas
        sb.appendLine("CREATE TABLE IF NOT EXISTS `races` (")
        sb.appendLine("  `id` BIGINT AUTO_INCREMENT PRIMARY KEY,")
        sb.appendLine("  `name` VARCHAR(255) NOT NULL,")
        sb.appendLine("  `description` TEXT,")
        sb.appendLine("  `event_date` VARCHAR(50),")
        sb.appendLine("  `distance_km` DOUBLE DEFAULT 0.0,")
        sb.appendLine("  `created_at` TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
        sb.appendLine(") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;")
        sb.appendLine()
        
        sb.appendLine("CREATE TABLE IF NOT EXISTS `layers` (")
        sb.appendLine("  `id` BIGINT AUTO_INCREMENT PRIMARY KEY,")
        sb.appendLine("  `race_id` BIGINT NOT NULL,")
        sb.appendLine("  `name` VARCHAR(150) NOT NULL,")
        sb.appendLine("  `icon_key` VARCHAR(50),")
        sb.appendLine("  `color_hex` VARCHAR(20),")
        sb.appendLine("  `is_visible` TINYINT(1) DEFAULT 1")
        sb.appendLine(") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;")
        sb.appendLine()
        
        sb.appendLine("CREATE TABLE IF NOT EXISTS `layer_items` (")
        sb.appendLine("  `id` BIGINT AUTO_INCREMENT PRIMARY KEY,")
        sb.appendLine("  `race_id` BIGINT NOT NULL,")
        sb.appendLine("  `layer_id` BIGINT NOT NULL,")
        sb.appendLine("  `title` VARCHAR(255) NOT NULL,")
        sb.appendLine("  `description` TEXT,")
        sb.appendLine("  `latitude` DOUBLE NOT NULL,")
        sb.appendLine("  `longitude` DOUBLE NOT NULL,")
        sb.appendLine("  `original_latitude` DOUBLE NULL,")
        sb.appendLine("  `original_longitude` DOUBLE NULL,")
        sb.appendLine("  `has_moved` TINYINT(1) DEFAULT 0,")
        sb.appendLine("  `move_reason` TEXT,")
        sb.appendLine("  `quantity` INT DEFAULT 1,")
        sb.appendLine("  `unit` VARCHAR(50) DEFAULT 'unidades',")
        sb.appendLine("  `status` ENUM('PENDIENTE', 'COLOCADA', 'RETIRADA') DEFAULT 'PENDIENTE',")
        sb.appendLine("  `notes` TEXT,")
        sb.appendLine("  `updated_by_crew` VARCHAR(100),")
        sb.appendLine("  `last_modified_at` BIGINT")
        sb.appendLine(") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;")
        sb.appendLine()
        
        // 2. Insertar información de la carrera
        sb.appendLine("INSERT INTO `races` (`name`, `description`, `event_date`, `distance_km`) VALUES")
        val cleanName = escapeSql(race.name)
        val cleanDesc = escapeSql(race.description)
        val cleanDate = escapeSql(race.date)
        // The distance is written unquoted, as Kotlin's Double text, so MySQL reads it as a
        // number.
        sb.appendLine("  ('$cleanName', '$cleanDesc', '$cleanDate', ${race.totalDistanceKm});")
        // Layers and items point at the id the races table gave this row, whatever rows it held.
        sb.appendLine("SET @race_id = LAST_INSERT_ID();")
        sb.appendLine()
        
        // 3. Insertar capas
        if (layers.isNotEmpty()) {
            // Layer ids are written explicitly instead of left to AUTO_INCREMENT because each item
            // row stores its layerId as is; both sides using the app's ids keeps items linked to
            // their layers.
            sb.appendLine("INSERT INTO `layers` (`id`, `race_id`, `name`, `icon_key`, `color_hex`) VALUES")
            val layerSqls = layers.map { ly ->
                val safeName = escapeSql(ly.name)
                val safeIcon = escapeSql(ly.iconKey)
                // The colour is written as uppercase hex text with a 0x prefix, e.g. a colorHex of
                // 255 is stored as the string '0xFF'.
                val safeColor = ly.colorHex.toString(16).uppercase()
                "  (${ly.id}, @race_id, '$safeName', '$safeIcon', '0x$safeColor')"
            }
            // All rows go into one multi-row INSERT joined by commas; the isNotEmpty guard skips
            // the statement entirely, since INSERT ... VALUES with no tuples is not valid SQL.
            sb.appendLine(layerSqls.joinToString(",\n") + ";")
            sb.appendLine()
        }
        
        // 4. Insertar elementos
        if (items.isNotEmpty()) {
            // The status column receives each item's enum name, which MySQL matches against the
            // ENUM values declared for layer_items.
            sb.appendLine("INSERT INTO `layer_items` (`race_id`, `layer_id`, `title`, `description`, `latitude`, `longitude`, `original_latitude`, `original_longitude`, `has_moved`, `move_reason`, `quantity`, `unit`, `status`, `notes`, `updated_by_crew`) VALUES")
            val itemSqls = items.map { it ->
                val safeTitle = escapeSql(it.title)
                val safeDesc = escapeSql(it.description)
                val safeNotes = escapeSql(it.notes)
                val safeMoveReason = escapeSql(it.moveReason)
                val safeUpdatedBy = escapeSql(it.updatedByCrew)
                val safeUnit = escapeSql(it.unit)
                // Missing original coordinates become the bare keyword NULL, not a quoted string,
                // so the nullable DOUBLE columns receive a real SQL NULL.
                val origLat = it.originalLatitude?.toString() ?: "NULL"
                val origLon = it.originalLongitude?.toString() ?: "NULL"
                // has_moved is a TINYINT(1), so the boolean is written as 1 or 0.
                val hasMovedInt = if (it.hasMoved) 1 else 0
                
                "  (@race_id, ${it.layerId}, '$safeTitle', '$safeDesc', ${it.latitude}, ${it.longitude}, $origLat, $origLon, $hasMovedInt, '$safeMoveReason', ${it.quantity}, '$safeUnit', '${it.status.name}', '$safeNotes', '$safeUpdatedBy')"
            }
            sb.appendLine(itemSqls.joinToString(",\n") + ";")
            sb.appendLine()
        }
        
        return sb.toString()
    }

    // Escapa barras invertidas y comillas simples para literales de cadena MySQL
    private fun escapeSql(value: String): String =
        value.replace("\\", "\\\\").replace("'", "\\'")

    /**
     * Extrae y descomprime los datos de la ruta desde el token o parámetro data.
     */
    fun parseSharePayload(tokenOrUrl: String): SharedRaceData? {
        return try {
            // Accepts either a bare token or a full link: for "x/index.php?data=ABC&lang=es" only
            // "ABC" is kept, the text between data= and the next &.
            val token = if (tokenOrUrl.contains("data=")) {
                tokenOrUrl.substringAfter("data=").substringBefore("&")
            } else {
                tokenOrUrl.trim()
            }

            // A token that is not valid Base64, not GZIP data or not JSON throws here and ends in
            // the catch below, giving null.
            val jsonString = decompressBase64ToString(token)
            val root = JSONObject(jsonString)

            // Carrera
            val raceObj = root.getJSONObject("race")
            val raceName = raceObj.optString("name", "Recorrido Compartido")
            val raceDesc = raceObj.optString("description", "")
            val raceDate = raceObj.optString("date", "")
            val distance = raceObj.optDouble("distance", 0.0)

            // Puntos
            val pointsList = mutableListOf<LatLng>()
            val pointsArray = root.optJSONArray("points")
            if (pointsArray != null) {
                for (i in 0 until pointsArray.length()) {
                    val pt = pointsArray.getJSONObject(i)
                    // Latitude and longitude are read with getDouble, so one point missing either
                    // fails the whole parse.
                    pointsList.add(LatLng(pt.getDouble("lat"), pt.getDouble("lon")))
                }
            }

            // Capas
            val layersList = mutableListOf<SharedLayer>()
            val layersArray = root.optJSONArray("layers")
            if (layersArray != null) {
                for (i in 0 until layersArray.length()) {
                    val ly = layersArray.getJSONObject(i)
                    layersList.add(
                        SharedLayer(
                            originalId = ly.optLong("id", i.toLong()),
                            name = ly.optString("name", "Capa"),
                            iconKey = ly.optString("icon", "cone"),
                            colorHex = ly.optLong("color", 0xFFE65100)
                        )
                    )
                }
            }

            // Elementos
            val itemsList = mutableListOf<SharedItem>()
            val itemsArray = root.optJSONArray("items")
            if (itemsArray != null) {
                for (i in 0 until itemsArray.length()) {
                    // Items are read in array order; each one needs lat and lon, while every other
                    // field has a default.
                    val it = itemsArray.getJSONObject(i)
                    itemsList.add(
                        SharedItem(
                            layerOriginalId = it.optLong("layerId", 0),
                            title = it.optString("title", "Elemento"),
                            description = it.optString("desc", ""),
                            latitude = it.getDouble("lat"),
                            longitude = it.getDouble("lon"),
                            quantity = it.optInt("qty", 1),
                            unit = it.optString("unit", "unidades"),
                            status = try {
                                // valueOf throws for a name not in ItemStatus, so unknown or
                                // altered status text is mapped to PENDIENTE.
                                ItemStatus.valueOf(it.optString("status", "PENDIENTE"))
                            } catch (e: Exception) {
                                ItemStatus.PENDIENTE
                            },
                            notes = it.optString("notes", ""),
                            originalLatitude = if (it.has("origLat")) it.optDouble("origLat") else null,
                            originalLongitude = if (it.has("origLon")) it.optDouble("origLon") else null,
                            hasMoved = it.optBoolean("hasMoved", false),
                            moveReason = it.optString("moveReason", ""),
                            updatedByCrew = it.optString("crew", ""),
                            lastModifiedAt = if (it.has("modAt")) it.optLong("modAt") else null
                        )
                    )
                }
            }

            // Layers keep the sender's ids and items keep layerOriginalId, so the two lists stay
            // linked through those values rather than through any local id.
            SharedRaceData(
                name = raceName,
                description = raceDesc,
                date = raceDate,
                distanceKm = distance,
                points = pointsList,
                layers = layersList,
                items = itemsList
            )
        } catch (e: Exception) {
            // Every failure, whether bad input, a decode error or a missing required key, ends as
            // null after printing the stack trace, so callers cannot tell which step failed.
            e.printStackTrace()
            null
        }
    }

    /**
     * Lanza la hoja de compartir de Android directamente (WhatsApp, Telegram, etc.)
     */
    fun shareText(context: Context, title: String, text: String) {
        // EXTRA_TITLE carries the title to receiving apps in addition to using it as the chooser
        // heading.
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, text)
            putExtra(Intent.EXTRA_TITLE, title)
            type = "text/plain"
        }
        // FLAG_ACTIVITY_NEW_TASK on the chooser allows launching it from a context that is not an
        // Activity.
        val shareIntent = Intent.createChooser(sendIntent, title).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // No catch here: if no activity can be started, the exception reaches the caller, unlike
        // shareTextDirect.
        context.startActivity(shareIntent)
    }

    // ==========================================
    // UTILIDADES DE COMPRESIÓN GZIP + BASE64
    // ==========================================

    private fun compressStringToBase64(input: String): String {
        // The JSON is encoded as UTF-8 so accented text survives, and the decoder reads it back
        // with the same charset.
        val bytes = input.toByteArray(StandardCharsets.UTF_8)
        val byteStream = ByteArrayOutputStream()
        // use closes the GZIP stream before the bytes are read, which writes the GZIP trailer;
        // reading byteStream earlier would give truncated data that the decoder rejects.
        GZIPOutputStream(byteStream).use { gzipStream ->
            gzipStream.write(bytes)
        }
        // URL_SAFE swaps + and / for - and _, and NO_WRAP removes line breaks, so the token can
        // sit in a query parameter; decoding must use the same flags.
        return Base64.encodeToString(byteStream.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
    }

    private fun decompressBase64ToString(base64: String): String {
        // Uses the same flags as compressStringToBase64; a token encoded with standard Base64
        // characters would not decode here.
        val bytes = Base64.decode(base64, Base64.URL_SAFE or Base64.NO_WRAP)
        val byteStream = ByteArrayInputStream(bytes)
        // readText pulls the whole decompressed payload into memory as one string, which
        // JSONObject then parses.
        return GZIPInputStream(byteStream).use { gzipStream ->
            gzipStream.bufferedReader(StandardCharsets.UTF_8).readText()
        }
    }
    /**
     * Differs from shareText in sending no EXTRA_TITLE, using the title only as the chooser
     * heading, and in swallowing any launch failure after printing it.
     */
    fun shareTextDirect(context: Context, text: String, title: String = "Compartir") {
        try {
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
                // The flag is set on both the send intent and the chooser so that a non-Activity
                // context can start them.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val shareIntent = Intent.createChooser(sendIntent, title).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(shareIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
