/*
 * Turns a race with its route points, layers and layer items into GPX 1.1 text, and reads GPX text
 * back into a name, a list of route coordinates and a list of waypoints. Export builds the
 * document by appending to one StringBuilder: metadata first, then one wpt per item, then a single
 * track holding every route point. Import works on the raw text with regular expressions instead
 * of an XML parser, so it only sees tags laid out the way the exporter writes them. escapeXml and
 * unescapeXml are inverses, so names and descriptions containing markup characters survive a round
 * trip.
 */
package com.example.service.gpx

import com.example.data.model.ItemStatus
import com.example.data.model.LatLng
import com.example.data.model.LayerEntity
import com.example.data.model.LayerItemEntity
import com.example.data.model.RaceEntity
import com.example.data.model.RoutePointEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Exports races to GPX and parses GPX formatted text into LatLng routes and waypoints.
 */
object GpxService {

    /**
     * The pattern writes a literal 'Z', so the zone is fixed to UTC; otherwise the time would be
     * local while claiming to be UTC.
     */
    private val isoDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Builds standard XML formatted GPX string.
     */
    fun exportToGpx(
        race: RaceEntity,
        routePoints: List<RoutePointEntity>,
        layers: List<LayerEntity>,
        items: List<LayerItemEntity>
    ): String {
        val sb = StringBuilder()
        // The metadata time is the moment of export, not any date stored on the race.
        val dateStr = isoDateFormat.format(Date())

        // Create quick lookup mapping for layers
        val layerMap = layers.associateBy { it.id }

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        sb.append("<gpx version=\"1.1\" creator=\"RutaLog Maraton Android\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n")
        
        // Metadata
        sb.append("  <metadata>\n")
        sb.append("    <name>${escapeXml(race.name)}</name>\n")
        sb.append("    <desc>${escapeXml(race.description)}</desc>\n")
        sb.append("    <time>$dateStr</time>\n")
        sb.append("  </metadata>\n\n")

        // Waypoints (Logistic Layer Markers)
        for (item in items) {
            val layer = layerMap[item.layerId]
            // Items whose layerId matches no given layer are still exported, under the fallback
            // type name and the default icon and colour below.
            val layerName = layer?.name ?: "Logística"
            
            sb.append("  <wpt lat=\"${item.latitude}\" lon=\"${item.longitude}\">\n")
            sb.append("    <name>${escapeXml(item.title)}</name>\n")
            // The description packs several fields into one line, e.g. quantity 20 and unit "L"
            // give "20 L | Estado: " followed by the status label, a period, the description and
            // the notes.
            sb.append("    <desc>${escapeXml(item.quantity.toString() + " " + item.unit + " | Estado: " + item.status.label + ". " + item.description + " " + item.notes)}</desc>\n")
            sb.append("    <type>${escapeXml(layerName)}</type>\n")
            
            // Extensions for custom attributes
            sb.append("    <extensions>\n")
            // The enum constant name is written here, not the label, so that parseGpx can read it
            // back with ItemStatus.valueOf.
            sb.append("      <status>${item.status.name}</status>\n")
            sb.append("      <quantity>${item.quantity}</quantity>\n")
            sb.append("      <unit>${escapeXml(item.unit)}</unit>\n")
            sb.append("      <layerIcon>${layer?.iconKey ?: "pin"}</layerIcon>\n")
            sb.append("      <layerColor>${layer?.colorHex ?: 0L}</layerColor>\n")
            // The kmRef element is written only when the item has a route reference.
            item.routeKmReference?.let { kmRef ->
                sb.append("      <kmRef>$kmRef</kmRef>\n")
            }
            sb.append("    </extensions>\n")
            sb.append("  </wpt>\n")
        }

        // Route points
        if (routePoints.isNotEmpty()) {
            sb.append("  <trk>\n")
            sb.append("    <name>${escapeXml(race.name)} - Recorrido Oficial</name>\n")
            // The distance is given two decimals with a dot separator whatever the device locale,
            // e.g. 21.1 becomes "21.10".
            sb.append("    <desc>Distancia calculada: ${String.format(Locale.US, "%.2f", race.totalDistanceKm)} km</desc>\n")
            sb.append("    <trkseg>\n")
            for (pt in routePoints) {
                sb.append("      <trkpt lat=\"${pt.latitude}\" lon=\"${pt.longitude}\">\n")
                // The elevation is given one decimal, e.g. 12.34 becomes "12.3".
                sb.append("        <ele>${String.format(Locale.US, "%.1f", pt.elevation)}</ele>\n")
                if (pt.label.isNotEmpty()) {
                    sb.append("        <name>${escapeXml(pt.label)}</name>\n")
                }
                sb.append("      </trkpt>\n")
            }
            sb.append("    </trkseg>\n")
            sb.append("  </trk>\n")
        }

        sb.append("</gpx>\n")
        return sb.toString()
    }

    /**
     * Parses standard GPX text.
     */
    fun parseGpx(gpxContent: String): ParsedGpxResult {
        val pathPoints = mutableListOf<LatLng>()
        val waypoints = mutableListOf<ParsedGpxWaypoint>()
        var raceName = "Recorrido Importado GPX"

        // Any exception ends parsing early, but points and waypoints found before it are still
        // returned, and the name falls back to the default.
        try {
            // Find route tracks (trkpt)
            val trkptRegex = Regex("<trkpt\\s+lat=\"([^\"]+)\"\\s+lon=\"([^\"]+)\"", RegexOption.IGNORE_CASE)
            // The pattern matches only trkpt tags that have lat before lon, which is the order
            // exportToGpx writes.
            trkptRegex.findAll(gpxContent).forEach { matchResult ->
                val lat = matchResult.groupValues[1].toDoubleOrNull()
                val lon = matchResult.groupValues[2].toDoubleOrNull()
                // A point whose coordinates do not parse as numbers is dropped, and the remaining
                // points keep their order.
                if (lat != null && lon != null) {
                    pathPoints.add(LatLng(lat, lon))
                }
            }

            // Race name from the first <name> tag in the document
            val nameRegex = Regex("<name>([^<]+)</name>", RegexOption.IGNORE_CASE)
            // For files written by exportToGpx, the first name tag is the one in the metadata, so
            // the race name is read back.
            val nameMatch = nameRegex.find(gpxContent)
            if (nameMatch != null) {
                raceName = unescapeXml(nameMatch.groupValues[1].trim())
            }

            // Find wpt blocks
            val wptBlockRegex = Regex("<wpt\\s+lat=\"([^\"]+)\"\\s+lon=\"([^\"]+)\">(.*?)</wpt>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            wptBlockRegex.findAll(gpxContent).forEach { matchResult ->
                val lat = matchResult.groupValues[1].toDoubleOrNull() ?: return@forEach
                val lon = matchResult.groupValues[2].toDoubleOrNull() ?: return@forEach
                val wptInner = matchResult.groupValues[3]

                // These inner patterns are case sensitive and need at least one character, so an
                // empty or upper-case tag falls back to the default value.
                val title = Regex("<name>([^<]+)</name>").find(wptInner)?.groupValues?.get(1)?.trim()?.let(::unescapeXml) ?: "Punto GPX"
                val desc = Regex("<desc>([^<]+)</desc>").find(wptInner)?.groupValues?.get(1)?.trim()?.let(::unescapeXml) ?: ""
                val layer = Regex("<type>([^<]+)</type>").find(wptInner)?.groupValues?.get(1)?.trim()?.let(::unescapeXml) ?: "General"
                val statusStr = Regex("<status>([^<]+)</status>").find(wptInner)?.groupValues?.get(1)?.trim() ?: "PENDIENTE"
                
                // An unknown or missing status constant becomes PENDIENTE instead of failing the
                // whole import.
                val status = try {
                    ItemStatus.valueOf(statusStr)
                } catch (e: Exception) {
                    ItemStatus.PENDIENTE
                }

                waypoints.add(
                    ParsedGpxWaypoint(
                        title = title,
                        description = desc,
                        layerName = layer,
                        latitude = lat,
                        longitude = lon,
                        status = status
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ParsedGpxResult(
            name = raceName,
            routePoints = pathPoints,
            waypoints = waypoints
        )
    }

    private fun escapeXml(text: String): String {
        // Ampersand goes first so the entities added below are not escaped again
        return text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
    }

    /** Reverses escapeXml; ampersand goes last so a decoded "&amp;lt;" stays "&lt;". */
    internal fun unescapeXml(text: String): String {
        return text.replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            .replace("&amp;", "&")
    }
}
