/*
 * Imports a track and map points from a file Uri or pasted text into the race database. invoke
 * first parses the input into a ParsedGpxResult, choosing the parser by source, text content and
 * mode, and only then writes through the view model's DAOs and repository. For an existing race,
 * the mode decides whether the track, the layer items or both are written. A new race gets six
 * preset layers, an optional track and its points spread over layers. Successful writes to an
 * existing race end with scheduleDebounceAutoSync, while a new race ends with selectRace.
 */
package com.example.ui.viewmodel

import android.content.Context
import android.net.Uri
import com.example.data.model.LayerEntity
import com.example.data.model.LayerItemEntity
import com.example.data.model.RaceEntity
import com.example.service.gpx.GpxService
import com.example.service.gpx.KmlKmzService
import com.example.service.gpx.ParsedGpxResult
import com.example.ui.map.MapMath

/**
 * Runs one import from either a file Uri or raw text, and the Uri takes precedence. It then fills
 * an existing race (branch A) or creates a new one (branch B). Every exit path reports through
 * onResult, and exceptions other than cancellation are caught and reported as failure.
 */
class RaceViewModelExecuteImportWithOptions(
    private val uri: Uri?,
    private val mode: ImportTargetMode,
    private val context: Context,
    private val targetLayerName: String,
    private val itemPrefix: String,
    private val rawContent: String?,
    private val newRaceName: String,
    private val onResult: (Boolean, String) -> Unit,
    private val isNewRace: Boolean,
    private val targetRaceId: Long?,
    private val viewModel: RaceViewModel,
    private val appendItems: Boolean,
    private val quantity: Int,
) {
    /**
     * Parsing finishes before any database write, so missing input or a parser exception leaves
     * all stored data untouched.
     */
    suspend fun invoke() {
            try {
                val parsedRoute: ParsedGpxResult
                if (uri != null) {
                    // Only LAYER_ITEMS passes forceAsItems, targetLayerName and itemPrefix; every
                    // other mode parses the file with the parser's defaults.
                    parsedRoute = if (mode == ImportTargetMode.LAYER_ITEMS) {
                        KmlKmzService.parseUri(
                            context = context,
                            uri = uri,
                            targetLayerName = targetLayerName,
                            forceAsItems = true,
                            itemPrefix = itemPrefix
                        )
                    } else {
                        KmlKmzService.parseUri(context, uri)
                    }
                } else if (!rawContent.isNullOrBlank()) {
                    // Trimming happens before the "<gpx" test, so leading whitespace or blank
                    // lines do not change which parser is chosen.
                    val cleanContent = rawContent.trim()
                    // nameToUse reaches only the KML parser; the GPX parser receives the text
                    // alone.
                    val nameToUse = newRaceName.ifBlank { "Circuito KML" }
                    // The GPX test ignores mode, so pasted GPX text in LAYER_ITEMS mode is parsed
                    // without forceAsItems or itemPrefix.
                    parsedRoute = if (cleanContent.contains("<gpx", ignoreCase = true)) {
                        GpxService.parseGpx(cleanContent)
                    } else if (mode == ImportTargetMode.LAYER_ITEMS) {
                        KmlKmzService.parseKmlString(
                            kmlContent = cleanContent,
                            fallbackName = nameToUse,
                            targetLayerName = targetLayerName,
                            forceAsItems = true,
                            itemPrefix = itemPrefix
                        )
                    } else {
                        KmlKmzService.parseKmlString(cleanContent, nameToUse)
                    }
                } else {
                    // Reached when uri is null and rawContent is null, empty or only whitespace.
                    onResult(false, "No se seleccionó ningún archivo o contenido para importar")
                    return
                }

                // Branch A: Import directly into an existing active circuit
                if (!isNewRace && targetRaceId != null) {
                    // The race is looked up only after parsing succeeds, and its name is used in
                    // every success message of this branch.
                    val activeRace = viewModel.database.raceDao().getRaceById(targetRaceId)
                    if (activeRace == null) {
                        onResult(false, "Circuito activo no encontrado")
                        return
                    }

                    when (mode) {
                        ImportTargetMode.LAYER_ITEMS -> {
                            // A file with no points is reported before any layer is created or
                            // any item deleted, so a failed import changes nothing.
                            if (parsedRoute.waypoints.isEmpty()) {
                                onResult(false, "No se encontraron puntos en el archivo para la capa '$targetLayerName'")
                                return
                            }
                            val existingLayers = viewModel.database.layerDao().getLayersForRaceList(targetRaceId)
                            // The match is the whole name, ignoring case, so "vallas" reuses an
                            // existing "Vallas" layer instead of creating a second one.
                            var targetLayer = existingLayers.find { it.name.equals(targetLayerName, ignoreCase = true) }
                            
                            if (targetLayer == null) {
                                // Substring tests run in order and the first hit wins: "Conos de
                                // agua" gets "cone" because the cone test comes before the water
                                // test, and a name matching nothing gets "pin".
                                val inferredIcon = when {
                                    targetLayerName.contains("valla", ignoreCase = true) -> "barrier"
                                    targetLayerName.contains("cono", ignoreCase = true) -> "cone"
                                    targetLayerName.contains("hidrata", ignoreCase = true) || targetLayerName.contains("agua", ignoreCase = true) -> "water"
                                    targetLayerName.contains("medic", ignoreCase = true) || targetLayerName.contains("ambulan", ignoreCase = true) -> "medical"
                                    targetLayerName.contains("corte", ignoreCase = true) || targetLayerName.contains("transit", ignoreCase = true) -> "traffic"
                                    else -> "pin"
                                }
                                // The color is keyed on the inferred icon, not on the name, so two
                                // new layers with the same icon get the same color.
                                val inferredColor = when(inferredIcon) {
                                    "barrier" -> 0xFFE65100L // Orange
                                    "cone" -> 0xFFFF8F00L // Orange
                                    "water" -> 0xFF0288D1L // Blue
                                    "medical" -> 0xFFD32F2FL // Red
                                    "traffic" -> 0xFFF57C00L
                                    else -> 0xFF10B981L
                                }
                                // orderIndex is the count of existing layers, so with four layers
                                // present the new one gets 4.
                                val newLayer = LayerEntity(
                                    raceId = targetRaceId,
                                    name = targetLayerName,
                                    iconKey = inferredIcon,
                                    colorHex = inferredColor,
                                    orderIndex = existingLayers.size
                                )
                                val layerId = viewModel.database.layerDao().insertLayer(newLayer)
                                // The copy carries the id returned by insertLayer, and the items
                                // below reference that id.
                                targetLayer = newLayer.copy(id = layerId)
                            }
                            
                            // Replace the layer's existing items unless appending
                            if (!appendItems) {
                                // Deletion runs only after the empty check and after the layer
                                // exists, and only on this layer; with appendItems true the old
                                // items stay and the new ones are added.
                                viewModel.database.layerItemDao().deleteItemsByLayer(targetRaceId, targetLayer.id)
                            }

                            // Every item gets the same quantity, whatever the waypoint holds.
                            val insertedItems = parsedRoute.waypoints.map { wp ->
                                LayerItemEntity(
                                    raceId = targetRaceId,
                                    layerId = targetLayer.id,
                                    title = wp.title,
                                    description = wp.description,
                                    latitude = wp.latitude,
                                    longitude = wp.longitude,
                                    status = wp.status,
                                    quantity = quantity
                                )
                            }
                            viewModel.database.layerItemDao().insertItems(insertedItems)
                            
                            viewModel.scheduleDebounceAutoSync()
                            // The unit total is points times quantity, e.g. 12 points with
                            // quantity 3 report "36 u.".
                            onResult(true, "✅ Se cargaron ${insertedItems.size} puntos (${insertedItems.size * quantity} u.) en la capa '${targetLayer.name}' de '${activeRace.name}'")
                        }

                        ImportTargetMode.ROUTE_ONLY -> {
                            // Checked before any write, so an empty track leaves the stored route
                            // points and distance as they were.
                            if (parsedRoute.routePoints.isEmpty()) {
                                onResult(false, "No se encontraron coordenadas de traza en el archivo")
                                return
                            }
                            // The stored distance is the one returned by recalculateRouteSplits
                            // for these points, not one computed by the parser.
                            val (splitPoints, realDist) = viewModel.recalculateRouteSplits(targetRaceId, parsedRoute.routePoints)
                            viewModel.repository.saveRoutePoints(targetRaceId, splitPoints)
                            // The update copies the race row read at the start, so its other
                            // fields are written back with the values read then.
                            viewModel.repository.updateRace(activeRace.copy(totalDistanceKm = realDist))
                            
                            viewModel.scheduleDebounceAutoSync()
                            onResult(true, "✅ Traza de '${activeRace.name}' actualizada: ${splitPoints.size} puntos (${String.format("%.2f", realDist)} km)")
                        }

                        // Both parts are optional. With no track and no waypoints nothing is
                        // written, yet the result is still success, reporting 0 items and 0 route
                        // points.
                        ImportTargetMode.AUTO_DETECT -> {
                            // 1. Update Route
                            if (parsedRoute.routePoints.isNotEmpty()) {
                                val (splitPoints, realDist) = viewModel.recalculateRouteSplits(targetRaceId, parsedRoute.routePoints)
                                viewModel.repository.saveRoutePoints(targetRaceId, splitPoints)
                                viewModel.repository.updateRace(activeRace.copy(totalDistanceKm = realDist))
                            }

                            // 2. Insert Waypoints in matching layers (create missing ones)
                            if (parsedRoute.waypoints.isNotEmpty()) {
                                // The list and map are mutable so a layer created for one waypoint
                                // is reused by later waypoints with the same name, ignoring case.
                                // The list size also feeds the next orderIndex.
                                val layers = viewModel.database.layerDao().getLayersForRaceList(targetRaceId).toMutableList()
                                // Keys are lowercased names, so lookups below ignore case but
                                // still need the whole name to match.
                                val layerMap = layers.associateBy { it.name.lowercase() }.toMutableMap()
                                
                                val insertedItems = parsedRoute.waypoints.map { wp ->
                                    val rawCatName = wp.layerName.ifBlank { "Puntos KML" }
                                    val lowerName = rawCatName.lowercase()
                                    // The run block executes only for a missing name and inserts
                                    // the layer during the map. Later waypoints find it in
                                    // layerMap, so each new name creates one layer.
                                    val layer = layerMap[lowerName] ?: run {
                                        // This inference knows fewer keywords than the LAYER_ITEMS
                                        // one: "Agua" gets "pin" here, and every new layer gets
                                        // the same fixed color.
                                        val inferredIcon = when {
                                            rawCatName.contains("valla", ignoreCase = true) -> "barrier"
                                            rawCatName.contains("cono", ignoreCase = true) -> "cone"
                                            else -> "pin"
                                        }
                                        val newLayer = LayerEntity(
                                            raceId = activeRace.id,
                                            name = rawCatName,
                                            iconKey = inferredIcon,
                                            colorHex = 0xFF10B981L,
                                            orderIndex = layers.size
                                        )
                                        val layerId = viewModel.database.layerDao().insertLayer(newLayer)
                                        val freshLayer = newLayer.copy(id = layerId)
                                        layers.add(freshLayer)
                                        layerMap[lowerName] = freshLayer
                                        freshLayer
                                    }
                                    
                                    LayerItemEntity(
                                        raceId = targetRaceId,
                                        layerId = layer.id,
                                        title = wp.title,
                                        description = wp.description,
                                        latitude = wp.latitude,
                                        longitude = wp.longitude,
                                        status = wp.status,
                                        quantity = quantity
                                    )
                                }
                                // All items of this import are inserted in one call after every
                                // needed layer exists.
                                viewModel.database.layerItemDao().insertItems(insertedItems)
                            }
                            
                            viewModel.scheduleDebounceAutoSync()
                            onResult(true, "✅ Se importaron ${parsedRoute.waypoints.size} elementos y ${parsedRoute.routePoints.size} puntos de ruta al circuito '${activeRace.name}'")
                        }
                    }
                    return
                }

                // Branch B: Auto-create a new race from the imported file
                val finalRaceName = newRaceName.ifBlank { 
                    // The name comes from newRaceName if it is not blank, then from the parsed
                    // name, then from the fixed default.
                    if (parsedRoute.name.isNotBlank()) parsedRoute.name else "Circuito Importado"
                }
                // This distance is stored even in LAYER_ITEMS mode, where the track itself is not
                // saved. The track save below replaces it with the recalculated distance when the
                // track is saved.
                val realDist = if (parsedRoute.routePoints.isNotEmpty()) {
                    MapMath.calculateTotalDistanceKm(parsedRoute.routePoints)
                } else 0.0

                // The race row is inserted first because the layers, route points and items below
                // all need its id.
                val newRace = RaceEntity(
                    0L,
                    finalRaceName,
                    "Importado con capas personalizadas",
                    viewModel.today(),
                    realDist,
                    false
                )
                val newRaceId = viewModel.repository.insertRace(newRace)

                // Pre-populate 6 standard layers
                val initLayers = listOf(
                    LayerEntity(raceId = newRaceId, name = "Vallas", iconKey = "barrier", colorHex = 0xFFE65100L, orderIndex = 0),
                    LayerEntity(raceId = newRaceId, name = "Conos", iconKey = "cone", colorHex = 0xFFFF8F00L, orderIndex = 1),
                    LayerEntity(raceId = newRaceId, name = "Hidratación", iconKey = "water", colorHex = 0xFF0288D1L, orderIndex = 2),
                    LayerEntity(raceId = newRaceId, name = "Médicos / Ambulancias", iconKey = "medical", colorHex = 0xFFD32F2FL, orderIndex = 3),
                    LayerEntity(raceId = newRaceId, name = "Cortes de Tránsito", iconKey = "traffic", colorHex = 0xFFF57C00L, orderIndex = 4),
                    LayerEntity(raceId = newRaceId, name = "Puntos KML / GPX", iconKey = "pin", colorHex = 0xFF10B981L, orderIndex = 5)
                )
                // These names are the ones targetLayerName and waypoint layer names must equal,
                // ignoring case, to land in a preset layer below.
                viewModel.database.layerDao().insertLayers(initLayers)

                // Save track points
                if (parsedRoute.routePoints.isNotEmpty() && mode != ImportTargetMode.LAYER_ITEMS) {
                    // In every mode but LAYER_ITEMS, the recalculated distance overwrites realDist
                    // stored at insert. In LAYER_ITEMS the track is skipped and the race keeps
                    // realDist.
                    val (splitPoints, calcDist) = viewModel.recalculateRouteSplits(newRaceId, parsedRoute.routePoints)
                    viewModel.repository.saveRoutePoints(newRaceId, splitPoints)
                    viewModel.repository.updateRace(newRace.copy(id = newRaceId, totalDistanceKm = calcDist))
                }

                // Distribute points (waypoints) among the new layers
                val freshLayers = viewModel.database.layerDao().getLayersForRaceList(newRaceId)
                // freshLayers is read back from the database so the items use the ids assigned by
                // insertLayers, which initLayers does not hold.
                if (mode == ImportTargetMode.LAYER_ITEMS) {
                    val targetLayer = freshLayers.find { it.name.equals(targetLayerName, ignoreCase = true) } ?: run {
                        // orderIndex is the current layer count, e.g. 6 after the presets, so the
                        // new layer sorts after them.
                        val layerId = viewModel.database.layerDao().insertLayer(LayerEntity(raceId = newRaceId, name = targetLayerName, iconKey = "pin", colorHex = 0xFF10B981L, orderIndex = freshLayers.size))
                        // The layer list is re-read to get the stored row for layerId. If first
                        // finds no match it throws NoSuchElementException, which the catch below
                        // reports as a failure.
                        viewModel.database.layerDao().getLayersForRaceList(newRaceId).first { it.id == layerId }
                    }
                    // Unlike the existing-race path, no empty check runs here: with no waypoints
                    // the race is still created and success is reported.
                    val insertedItems = parsedRoute.waypoints.map { wp ->
                        LayerItemEntity(
                            raceId = newRaceId,
                            layerId = targetLayer.id,
                            title = wp.title,
                            description = wp.description,
                            latitude = wp.latitude,
                            longitude = wp.longitude,
                            status = wp.status,
                            quantity = quantity
                        )
                    }
                    viewModel.database.layerItemDao().insertItems(insertedItems)
                } else if (parsedRoute.waypoints.isNotEmpty()) {
                    val layerMap = freshLayers.associateBy { it.name.lowercase() }
                    // Which layer is last depends on the order getLayersForRaceList returns, and
                    // every waypoint without an exact name match goes there.
                    val fallback = freshLayers.last()

                    val insertedItems = parsedRoute.waypoints.map { wp ->
                        val target = layerMap[wp.layerName.lowercase()] ?: fallback
                        LayerItemEntity(
                            raceId = newRaceId,
                            layerId = target.id,
                            title = wp.title,
                            description = wp.description,
                            latitude = wp.latitude,
                            longitude = wp.longitude,
                            status = wp.status,
                            quantity = quantity
                        )
                    }
                    viewModel.database.layerItemDao().insertItems(insertedItems)
                }

                // Only this branch changes the selection; the existing-race branch returns earlier
                // and keeps the current one.
                viewModel.selectRace(newRaceId)
                onResult(true, "✅ Nuevo circuito '$finalRaceName' creado con éxito")
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown so the coroutine stops as cancelled; onResult is not
                // called in that case.
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
                // localizedMessage is tried first, then message; if both are null, the template
                // prints "null".
                onResult(false, "Error al importar: ${e.localizedMessage ?: e.message}")
            }
    }
}
