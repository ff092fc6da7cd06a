/*
 * Turns KML and KMZ content into a ParsedGpxResult holding a race name, route points and
 * waypoints, and writes race data back out as a KML string. parseUri chooses the path: a name
 * ending in .kmz goes through parseKmzStream, which unzips the first .kml entry, while KML text
 * goes straight to parseKmlString and anything else is given to GpxService.parseGpx.
 * parseKmlString works with regular expressions over the raw text, not with an XML parser, and
 * reads every coordinate list through parseCoordinatesText. Its item mode returns only waypoints;
 * otherwise it builds a route through a chain of fallbacks and then collects point placemarks.
 * exportToKml writes folders and placemarks that the folder scan in parseKmlString can read back.
 */
package com.example.service.gpx

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.example.data.model.ItemStatus
import com.example.data.model.LatLng
import com.example.data.model.LayerEntity
import com.example.data.model.LayerItemEntity
import com.example.data.model.RaceEntity
import com.example.data.model.RoutePointEntity
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * The object keeps no fields, so each call works only from its arguments and the calls need no
 * particular order.
 */
object KmlKmzService {

    /**
     * Reads the content behind a URI and returns the parsed list of points & waypoints.
     * Supports .kml (XML) and .kmz (Zipped KML); anything else is handed to the GPX parser.
     */
    fun parseUri(
        context: Context, 
        uri: Uri, 
        targetLayerName: String? = null, 
        forceAsItems: Boolean = false,
        itemPrefix: String? = null
    ): ParsedGpxResult {
        val resolver = context.contentResolver
        // The name is lowercased so extension checks ignore case; the fallback race name keeps the
        // display name's case. If the provider gives no display name, it is "recorrido".
        val displayName = getFileName(context, uri)
        val fileName = displayName.lowercase()
        
        // Only the display name selects the KMZ branch; any other name, including one with no
        // extension, is read as text below.
        return if (fileName.endsWith(".kmz")) {
            // A provider that gives no stream yields the fixed name "Recorrido KMZ" with no
            // points; use closes the stream once parsing returns.
            resolver.openInputStream(uri)?.use { inputStream ->
                parseKmzStream(inputStream, displayName, targetLayerName, forceAsItems, itemPrefix)
            } ?: ParsedGpxResult("Recorrido KMZ", emptyList(), emptyList())
        } else {
            // The whole file is read into memory as UTF-8 text. With no stream the content is
            // empty, so a .kml name gives a result with only the fallback name, and any other name
            // passes an empty string to the GPX parser.
            val content = resolver.openInputStream(uri)?.use { inputStream ->
                inputStream.reader().readText()
            } ?: ""

            // The content is checked as well as the name, so a file named "ruta.txt" whose text
            // contains "<kml" anywhere is parsed as KML.
            if (fileName.endsWith(".kml") || content.contains("<kml", ignoreCase = true)) {
                // The trailing .kml is removed in any case while the rest keeps its case, so
                // "Maraton.KML" gives "Maraton"; a display name of just ".kml" leaves a blank
                // string and becomes "Recorrido KML". This name is used only when the KML holds no
                // name tag.
                parseKmlString(content, displayName.replace(Regex("\\.kml$", RegexOption.IGNORE_CASE), "").ifBlank { "Recorrido KML" }, targetLayerName, forceAsItems, itemPrefix)
            } else {
                GpxService.parseGpx(content) // Failsafe to GPX parser
            }
        }
    }

    /**
     * Walks the archive entries in order and parses only the first one whose name ends in .kml in
     * any case, wherever it sits in the archive; later entries are ignored. Closing the
     * ZipInputStream also closes inputStream.
     */
    fun parseKmzStream(
        inputStream: InputStream, 
        defaultName: String,
        targetLayerName: String? = null,
        forceAsItems: Boolean = false,
        itemPrefix: String? = null
    ): ParsedGpxResult {
        try {
            ZipInputStream(inputStream).use { zipIn ->
                var entry = zipIn.nextEntry
                while (entry != null) {
                    val entryName = entry.name.lowercase()
                    if (entryName.endsWith(".kml")) {
                        // The reader stops at the end of the current entry, so only this KML
                        // file's text is read, not the rest of the archive.
                        val kmlContent = zipIn.reader().readText()
                        // The return leaves the whole function from inside the inline use block,
                        // and use still closes the archive. ".kmz" is removed from the name the
                        // same way ".kml" is in parseUri.
                        return parseKmlString(kmlContent, defaultName.replace(Regex("\\.kmz$", RegexOption.IGNORE_CASE), "").ifBlank { "Recorrido KMZ" }, targetLayerName, forceAsItems, itemPrefix)
                    }
                    entry = zipIn.nextEntry
                }
            }
        } catch (e: Exception) {
            // A damaged archive ends here and then gets the same result as an archive with no .kml
            // entry.
            e.printStackTrace()
        }
        // Here defaultName is returned unchanged, extension included, with empty point and
        // waypoint lists.
        return ParsedGpxResult(defaultName, emptyList(), emptyList())
    }

    /**
     * The lists and the name live outside the try block, so if any step throws, whatever was
     * gathered before the failure is still returned. forceAsItems or a non-blank targetLayerName
     * selects item mode; otherwise the numbered steps run in order.
     */
    fun parseKmlString(
        kmlContent: String, 
        fallbackName: String,
        targetLayerName: String? = null,
        forceAsItems: Boolean = false,
        itemPrefix: String? = null
    ): ParsedGpxResult {
        val routePoints = mutableListOf<LatLng>()
        val waypoints = mutableListOf<ParsedGpxWaypoint>()
        var raceName = fallbackName

        try {
            // 1. Extract the Document Name
            val docNameRegex = Regex("""<Document[^>]*>[\s\S]*?<name>([^<]+)</name>""", RegexOption.IGNORE_CASE)
            // The lazy match takes the first name tag after the Document opening tag, which is a
            // child's name when the Document has none of its own; for example,
            // <Document><Folder><name>Capa</name> gives "Capa".
            val docNameMatch = docNameRegex.find(kmlContent)
            if (docNameMatch != null) {
                raceName = GpxService.unescapeXml(docNameMatch.groupValues[1].trim())
            } else {
                // With no Document element, the first name tag anywhere is used. A name holding
                // CDATA or a nested tag never matches [^<]+, so the fallback name stays.
                val nameRegex = Regex("""<name>([^<]+)</name>""", RegexOption.IGNORE_CASE)
                val anyNameMatch = nameRegex.find(kmlContent)
                if (anyNameMatch != null) {
                    raceName = GpxService.unescapeXml(anyNameMatch.groupValues[1].trim())
                }
            }

            // If we are forcing this to be a general list of items (Asset Import Mode)
            if (forceAsItems || !targetLayerName.isNullOrBlank()) {
                // The elvis operator only replaces null. A blank but non-null targetLayerName
                // combined with forceAsItems keeps the blank string as the layer tag; only null
                // gives "Vallas".
                val layerTag = targetLayerName ?: "Vallas"
                // A prefix made only of spaces counts as no prefix.
                val prefix = itemPrefix?.trim()?.takeIf { it.isNotBlank() }

                val placemarkRegex = Regex("""<Placemark[^>]*>([\s\S]*?)</Placemark>""", RegexOption.IGNORE_CASE)
                // Each placemark is matched lazily up to the first closing tag, and folders play
                // no part in this mode; placemarks yield items in document order.
                val placemarkMatches = placemarkRegex.findAll(kmlContent).toList()

                if (placemarkMatches.isNotEmpty()) {
                    for (pMatch in placemarkMatches) {
                        val pBlock = pMatch.groupValues[1]
                        // A missing name becomes an empty string so the title rules below fall
                        // through to the layer tag; the description is kept raw here and cleaned
                        // for each item.
                        val pName = """<name>([^<]+)</name>""".toRegex(RegexOption.IGNORE_CASE).find(pBlock)?.groupValues?.get(1)?.trim()?.let(GpxService::unescapeXml) ?: ""
                        val pDesc = """<description>([\s\S]*?)</description>""".toRegex(RegexOption.IGNORE_CASE).find(pBlock)?.groupValues?.get(1)?.trim() ?: ""
                        
                        val coordsRegex = """<coordinates>([\s\S]*?)</coordinates>""".toRegex(RegexOption.IGNORE_CASE)
                        val coordsMatch = coordsRegex.find(pBlock)
                        // Only the first coordinates block of a placemark is read, and a placemark
                        // without one adds nothing.
                        if (coordsMatch != null) {
                            val points = parseCoordinatesText(coordsMatch.groupValues[1])
                            // Every vertex becomes a separate item, so a placemark holding a line
                            // of 3 points adds 3 items to the same layer.
                            points.forEachIndexed { ptIdx, pt ->
                                val itemTitle = when {
                                    prefix != null -> "$prefix #${waypoints.size + 1}"
                                    pName.isNotBlank() -> {
                                        if (points.size > 1) "$pName #${ptIdx + 1}" else pName
                                    }
                                    else -> "$layerTag #${waypoints.size + 1}"
                                }
                                waypoints.add(
                                    ParsedGpxWaypoint(
                                        layerName = layerTag,
                                        title = itemTitle,
                                        description = cleanHtmlDescription(pDesc),
                                        latitude = pt.latitude,
                                        longitude = pt.longitude,
                                        status = ItemStatus.PENDIENTE
                                    )
                                )
                            }
                        }
                    }
                } else {
                    // Fallback to scanning global coordinates if individual placemarks are not found
                    val allCoordsRegex = """<coordinates>([\s\S]*?)</coordinates>""".toRegex(RegexOption.IGNORE_CASE)
                    val allCoordsMatches = allCoordsRegex.findAll(kmlContent)
                    // With no Placemark element at all, every point of every coordinates block in
                    // the file becomes an item with an empty description, numbered in one
                    // sequence.
                    for (m in allCoordsMatches) {
                        val points = parseCoordinatesText(m.groupValues[1])
                        points.forEach { pt ->
                            val itemTitle = if (prefix != null) {
                                "$prefix #${waypoints.size + 1}"
                            } else {
                                "$layerTag #${waypoints.size + 1}"
                            }
                            waypoints.add(
                                ParsedGpxWaypoint(
                                    layerName = layerTag,
                                    title = itemTitle,
                                    description = "",
                                    latitude = pt.latitude,
                                    longitude = pt.longitude,
                                    status = ItemStatus.PENDIENTE
                                )
                            )
                        }
                    }
                }
                // Item mode ends here with no route points, so none of the numbered steps below
                // run.
                return ParsedGpxResult(raceName, emptyList(), waypoints)
            }

            // 2. Try scanning through folders for LineStrings and Placemarks. The innermost folder
            // is taken out first, so a nested folder keeps its own name and placemarks, and what
            // stands outside every folder is left in outsideFolders.
            val folderRegex = Regex("""<Folder[^>]*>([\s\S]*?)</Folder>""", RegexOption.IGNORE_CASE)
            val folderMatches = mutableListOf<MatchResult>()
            var outsideFolders = kmlContent
            while (true) {
                // Each pass finds the first "</Folder>" and the last "<Folder" before it, which is
                // the innermost folder that closes first. With no closing tag, indexOf gives -1
                // and lastIndexOf from -1 also gives -1, which ends the loop.
                val open = outsideFolders.lastIndexOf("<Folder", outsideFolders.indexOf("</Folder>", ignoreCase = true), ignoreCase = true)
                // Starting from that opening tag, the lazy regex stops at that same first closing
                // tag, so the match is exactly the innermost folder.
                val fMatch = (if (open < 0) null else folderRegex.find(outsideFolders, open)) ?: break
                folderMatches.add(fMatch)
                // Removing the match means the enclosing folder no longer contains it. For
                // example, <Folder>A<Folder>B</Folder>C</Folder> first yields the B folder, leaves
                // <Folder>AC</Folder>, then yields that. folderMatches therefore lists inner
                // folders before outer ones, and outsideFolders ends up with no folder text at
                // all.
                outsideFolders = outsideFolders.removeRange(fMatch.range)
            }

            if (folderMatches.isNotEmpty()) {
                for (fMatch in folderMatches) {
                    val fBlock = fMatch.groupValues[1]
                    // The first name tag in the folder's own text is used; if the folder has none
                    // but a placemark inside it does, that placemark's name becomes the layer
                    // name. With no name tag at all, the layer is "Capa KML".
                    val fName = Regex("""<name>([^<]+)</name>""", RegexOption.IGNORE_CASE).find(fBlock)?.groupValues?.get(1)?.trim()?.let(GpxService::unescapeXml) ?: "Capa KML"
                    
                    // Look for LineString inside this folder
                    val lineStringRegex = Regex("""<LineString[^>]*>[\s\S]*?<coordinates>([\s\S]*?)</coordinates>[\s\S]*?</LineString>""", RegexOption.IGNORE_CASE)
                    // Lines from every folder are joined into one route list in folder order,
                    // inner folders first, rather than kept as separate routes.
                    lineStringRegex.findAll(fBlock).forEach { lsMatch ->
                        val coordsText = lsMatch.groupValues[1]
                        val linePoints = parseCoordinatesText(coordsText)
                        routePoints.addAll(linePoints)
                    }
                    
                    // Look for Placemarks (Points / Waypoints) inside this folder
                    val pRegex = Regex("""<Placemark[^>]*>([\s\S]*?)</Placemark>""", RegexOption.IGNORE_CASE)
                    pRegex.findAll(fBlock).forEach { pMatch ->
                        val pBlock = pMatch.groupValues[1]
                        // A placemark that holds a LineString is route data and is not turned into
                        // a waypoint.
                        if (!pBlock.contains("<LineString", ignoreCase = true)) {
                            // An unnamed placemark takes its folder's name as its title.
                            val pName = Regex("""<name>([^<]+)</name>""", RegexOption.IGNORE_CASE).find(pBlock)?.groupValues?.get(1)?.trim()?.let(GpxService::unescapeXml) ?: fName
                            val pDesc = Regex("""<description>([\s\S]*?)</description>""", RegexOption.IGNORE_CASE).find(pBlock)?.groupValues?.get(1)?.trim() ?: ""
                            
                            // Extract coords
                            var coordsMatch = Regex("""<Point[^>]*>[\s\S]*?<coordinates>([\s\S]*?)</coordinates>[\s\S]*?</Point>""", RegexOption.IGNORE_CASE).find(pBlock)
                            // When the placemark has no Point, any coordinates block is used
                            // instead. In either case only its first valid point becomes the
                            // waypoint, filed under the folder's name.
                            if (coordsMatch == null) {
                                coordsMatch = Regex("""<coordinates>([\s\S]*?)</coordinates>""", RegexOption.IGNORE_CASE).find(pBlock)
                            }
                            if (coordsMatch != null) {
                                val points = parseCoordinatesText(coordsMatch.groupValues[1])
                                if (points.isNotEmpty()) {
                                    val pt = points.first()
                                    waypoints.add(
                                        ParsedGpxWaypoint(
                                            title = pName,
                                            description = cleanHtmlDescription(pDesc),
                                            layerName = fName,
                                            latitude = pt.latitude,
                                            longitude = pt.longitude,
                                            status = ItemStatus.PENDIENTE
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // 3. Fallback: If no route line was found inside folders, scan globally
            if (routePoints.isEmpty()) {
                // This runs only when the folders gave no line, so scanning the whole original
                // text cannot add a folder's line twice. It finds lines outside folders and in
                // files without folders.
                val lineStringRegex = Regex("""<LineString[^>]*>[\s\S]*?<coordinates>([\s\S]*?)</coordinates>[\s\S]*?</LineString>""", RegexOption.IGNORE_CASE)
                lineStringRegex.findAll(kmlContent).forEach { match ->
                    val coordsText = match.groupValues[1]
                    val linePoints = parseCoordinatesText(coordsText)
                    routePoints.addAll(linePoints)
                }
            }

            // 4. Fallback: Global Coordinates if even LineString is absent
            if (routePoints.isEmpty()) {
                val allCoordsRegex = Regex("""<coordinates>([\s\S]*?)</coordinates>""", RegexOption.IGNORE_CASE)
                allCoordsRegex.findAll(kmlContent).forEach { match ->
                    val parsed = parseCoordinatesText(match.groupValues[1])
                    // A list with a single point is skipped so that a lone Point's coordinates do
                    // not count as a route: "1,2,0" is skipped, while "1,2 3,4" adds 2 points.
                    if (parsed.size > 1) {
                        routePoints.addAll(parsed)
                    }
                }
            }

            // 5. Fallback: gx:coord tags
            if (routePoints.isEmpty()) {
                // gx:coord holds longitude, latitude and altitude separated by spaces, not commas.
                // It is therefore parsed here rather than by parseCoordinatesText, and without
                // that function's range checks.
                val gxCoordRegex = Regex("""<gx:coord>([^<]+)</gx:coord>""", RegexOption.IGNORE_CASE)
                gxCoordRegex.findAll(kmlContent).forEach { match ->
                    val line = match.groupValues[1].trim()
                    val parts = line.split("\\s+".toRegex())
                    if (parts.size >= 2) {
                        val lon = parts[0].toDoubleOrNull()
                        val lat = parts[1].toDoubleOrNull()
                        if (lat != null && lon != null) {
                            routePoints.add(LatLng(lat, lon))
                        }
                    }
                }
            }

            // 6. Placemark sweep over what stands outside every folder
            if (outsideFolders.contains("<Placemark", ignoreCase = true)) {
                val placemarkRegex = Regex("""<Placemark[^>]*>([\s\S]*?)</Placemark>""", RegexOption.IGNORE_CASE)
                placemarkRegex.findAll(outsideFolders).forEach { match ->
                    val pBlock = match.groupValues[1]
                    if (!pBlock.contains("<LineString", ignoreCase = true)) {
                        // Unnamed placemarks here become "Punto KML", and their layer comes from
                        // categorizeByTitle applied to that title.
                        val pName = Regex("""<name>([^<]+)</name>""", RegexOption.IGNORE_CASE).find(pBlock)?.groupValues?.get(1)?.trim()?.let(GpxService::unescapeXml) ?: "Punto KML"
                        val pDesc = Regex("""<description>([\s\S]*?)</description>""", RegexOption.IGNORE_CASE).find(pBlock)?.groupValues?.get(1)?.trim() ?: ""
                        
                        var coordsMatch = Regex("""<Point[^>]*>[\s\S]*?<coordinates>([\s\S]*?)</coordinates>[\s\S]*?</Point>""", RegexOption.IGNORE_CASE).find(pBlock)
                        if (coordsMatch == null) {
                            coordsMatch = Regex("""<coordinates>([\s\S]*?)</coordinates>""", RegexOption.IGNORE_CASE).find(pBlock)
                        }
                        if (coordsMatch != null) {
                            val points = parseCoordinatesText(coordsMatch.groupValues[1])
                            if (points.isNotEmpty()) {
                                val pt = points.first()
                                waypoints.add(
                                    ParsedGpxWaypoint(
                                        title = pName,
                                        description = cleanHtmlDescription(pDesc),
                                        layerName = categorizeByTitle(pName),
                                        latitude = pt.latitude,
                                        longitude = pt.longitude,
                                        status = ItemStatus.PENDIENTE
                                    )
                                )
                            }
                        }
                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ParsedGpxResult(raceName, routePoints, waypoints)
    }

    /**
     * Each whitespace-separated token is read as "longitude,latitude", and any third value is
     * ignored. Tokens with fewer than two parts, non-numeric parts, or values outside ±90 latitude
     * or ±180 longitude are dropped without error. For example, "-58.38,-34.60,0 200,10" gives one
     * LatLng(-34.60, -58.38) because the second token fails the longitude range. An empty string
     * splits into one blank token and gives an empty list.
     */
    private fun parseCoordinatesText(coordsText: String): List<LatLng> {
        val points = mutableListOf<LatLng>()
        val tokens = coordsText.trim().split("[\\s\\n\\r\t]+".toRegex())
        for (token in tokens) {
            if (token.isBlank()) continue
            val parts = token.split(",")
            if (parts.size >= 2) {
                val lon = parts[0].trim().toDoubleOrNull()
                val lat = parts[1].trim().toDoubleOrNull()
                if (lat != null && lon != null && lat in -90.0..90.0 && lon in -180.0..180.0) {
                    points.add(LatLng(lat, lon))
                }
            }
        }
        return points
    }

    /**
     * Builds a KML 2.2 document with an optional route placemark, then one folder per layer that
     * has items, in the order of layers, then one folder for items whose layerId matches no layer.
     * When parseKmlString reads this back, the route line sits outside every folder and is found
     * by its global LineString step, and each folder's points return as waypoints under the
     * folder's name.
     */
    fun exportToKml(
        race: RaceEntity, 
        routePoints: List<RoutePointEntity>, 
        layers: List<LayerEntity>, 
        items: List<LayerItemEntity>
    ): String {
        val kmlBuilder = StringBuilder()
        // Used only to find items whose layerId belongs to no layer.
        val layersMap = layers.associateBy { it.id }

        kmlBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        kmlBuilder.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n")
        kmlBuilder.append("  <Document>\n")
        kmlBuilder.append("    <name>${escapeXml(race.name)}</name>\n")
        kmlBuilder.append("    <description>${escapeXml(race.description ?: "Operativo Logístico")}</description>\n\n")

        // Style route line
        kmlBuilder.append("    <Style id=\"routeLine\">\n")
        kmlBuilder.append("      <LineStyle>\n")
        kmlBuilder.append("        <color>ffba520f</color>\n") // AABBGGRR order for KML
        kmlBuilder.append("        <width>6</width>\n")
        kmlBuilder.append("      </LineStyle>\n")
        kmlBuilder.append("    </Style>\n\n")

        // Export main route
        if (routePoints.isNotEmpty()) {
            kmlBuilder.append("    <Placemark>\n")
            kmlBuilder.append("      <name>${escapeXml(race.name)} - Recorrido Oficial</name>\n")
            // "%.2f" follows the device's default locale, so the decimal separator may be a comma;
            // 10.5 gives "10.50" in a locale that uses a dot.
            kmlBuilder.append("      <description>Distancia: ${"%.2f".format(race.totalDistanceKm)} km</description>\n")
            kmlBuilder.append("      <styleUrl>#routeLine</styleUrl>\n")
            kmlBuilder.append("      <LineString>\n")
            kmlBuilder.append("        <tessellate>1</tessellate>\n")
            kmlBuilder.append("        <coordinates>\n")
            // Coordinates are written longitude first, then latitude and elevation, which is the
            // order parseCoordinatesText reads back.
            routePoints.forEach { pt ->
                kmlBuilder.append("          ${pt.longitude},${pt.latitude},${pt.elevation}\n")
            }
            kmlBuilder.append("        </coordinates>\n")
            kmlBuilder.append("      </LineString>\n")
            kmlBuilder.append("    </Placemark>\n\n")
        }

        // Export items separated into one Folder per layer
        val groupedItems = items.groupBy { it.layerId }
        for (layer in layers) {
            // A layer without items gets no folder at all.
            val subItems = groupedItems[layer.id] ?: emptyList()
            if (subItems.isNotEmpty()) {
                kmlBuilder.append("    <Folder>\n")
                kmlBuilder.append("      <name>${escapeXml(layer.name)}</name>\n")
                for (item in subItems) {
                    // The description is written as plain text lines. The joined text is escaped
                    // once as a whole, and on import cleanHtmlDescription turns the entities back
                    // into characters.
                    val descLines = mutableListOf<String>()
                    descLines.add("Cantidad: ${item.quantity} ${item.unit}")
                    descLines.add("Estado: ${item.status.label}")
                    if (item.description.isNotBlank()) {
                        descLines.add("Descripción: ${item.description}")
                    }
                    if (item.notes.isNotBlank()) {
                        descLines.add("Notas: ${item.notes}")
                    }
                    // A blank move reason is written as "Ajuste operativo".
                    if (item.hasMoved) {
                        val motivo = item.moveReason.ifBlank { "Ajuste operativo" }
                        descLines.add("⚠️ Reubicado en terreno: $motivo")
                    }

                    kmlBuilder.append("      <Placemark>\n")
                    // An item with a blank title is named after its layer.
                    kmlBuilder.append("        <name>${escapeXml(item.title.ifBlank { layer.name })}</name>\n")
                    kmlBuilder.append("        <description>${escapeXml(descLines.joinToString("\n"))}</description>\n")
                    kmlBuilder.append("        <Point>\n")
                    // Altitude is always written as 0 for items.
                    kmlBuilder.append("          <coordinates>${item.longitude},${item.latitude},0</coordinates>\n")
                    kmlBuilder.append("        </Point>\n")
                    kmlBuilder.append("      </Placemark>\n")
                }
                kmlBuilder.append("    </Folder>\n\n")
            }
        }

        // Add items that do not have a specific layer folder
        val unassignedItems = items.filter { !layersMap.containsKey(it.layerId) }
        if (unassignedItems.isNotEmpty()) {
            kmlBuilder.append("    <Folder>\n")
            kmlBuilder.append("      <name>Otros Elementos Logísticos</name>\n")
            for (item in unassignedItems) {
                // These items get the same lines as layer items except the relocation note, and a
                // blank title becomes "Elemento".
                val descLines = mutableListOf<String>()
                descLines.add("Cantidad: ${item.quantity} ${item.unit}")
                descLines.add("Estado: ${item.status.label}")
                if (item.description.isNotBlank()) {
                    descLines.add("Descripción: ${item.description}")
                }
                if (item.notes.isNotBlank()) {
                    descLines.add("Notas: ${item.notes}")
                }

                kmlBuilder.append("      <Placemark>\n")
                kmlBuilder.append("        <name>${escapeXml(item.title.ifBlank { "Elemento" })}</name>\n")
                kmlBuilder.append("        <description>${escapeXml(descLines.joinToString("\n"))}</description>\n")
                kmlBuilder.append("        <Point>\n")
                kmlBuilder.append("          <coordinates>${item.longitude},${item.latitude},0</coordinates>\n")
                kmlBuilder.append("        </Point>\n")
                kmlBuilder.append("      </Placemark>\n")
            }
            kmlBuilder.append("    </Folder>\n\n")
        }

        kmlBuilder.append("  </Document>\n")
        kmlBuilder.append("</kml>\n")
        return kmlBuilder.toString()
    }

    /**
     * The lowercased title is checked by substring anywhere, top to bottom, and the first matching
     * branch wins, so "cono junto a la valla" gives "Vallas", not "Conos". Accented and unaccented
     * spellings are both listed, and a title matching none of them goes to "Puntos KML".
     */
    private fun categorizeByTitle(title: String): String {
        val t = title.lowercase()
        return when {
            t.contains("valla") || t.contains("contenci") -> "Vallas"
            t.contains("cono") -> "Conos"
            t.contains("agua") || t.contains("hidrat") || t.contains("gatorade") -> "Hidratación"
            t.contains("medic") || t.contains("médic") || t.contains("ambul") || t.contains("dea") || t.contains("cruz") -> "Médicos"
            t.contains("cort") || t.contains("transit") || t.contains("tránsit") || t.contains("trafic") || t.contains("tráfic") -> "Cortes de Tránsito"
            t.contains("bano") || t.contains("baño") || t.contains("quimic") || t.contains("químic") -> "Baños Químicos"
            else -> "Puntos KML"
        }
    }

    /**
     * A CDATA section is unwrapped to its text. Tags become spaces so text on either side does not
     * run together, e.g. `a<br>b` gives `a b`, and entities are then decoded.
     */
    private fun cleanHtmlDescription(desc: String): String {
        return GpxService.unescapeXml(desc.replace(Regex("""<!\[CDATA\[([\s\S]*?)]]>"""), "$1").replace(Regex("<[^>]*>"), " ").trim())
    }

    private fun getFileName(context: Context, uri: Uri): String {
        var result = "recorrido"
        // Only the first row is read, and only when the provider returns the display name column;
        // otherwise the default stays.
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0) {
                    result = cursor.getString(index)
                }
            }
        }
        return result
    }

    /**
     * `&` must be replaced first. Otherwise the `&` in entities added by the later replacements
     * would be escaped again, so `<` would become `&amp;lt;` instead of `&lt;`.
     */
    private fun escapeXml(text: String): String {
        return text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
    }
}
