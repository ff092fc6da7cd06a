/*
 * Draws the race on a Canvas from the view model's flows. It works out which tiles cover the
 * viewport, loads the missing ones into a state map, then paints background, tiles, route, item
 * markers and crew in that order, so each layer sits above the previous one. Gestures run in a
 * pointerInput block installed once. That block reads the latest viewport, mode, route, items and
 * edit callbacks through rememberUpdatedState holders. While a vertex or a midpoint is being
 * dragged, its position lives in local state and is drawn in place of that vertex or inserted at
 * the ghost index.
 */
package com.example.ui.map

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.example.data.model.LatLng
import com.example.data.model.LayerItemEntity
import com.example.data.model.RoutePointEntity
import com.example.ui.viewmodel.RaceViewModel
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.pow
import kotlinx.coroutines.launch

private val RouteColor = Color(0xFF0F52BA)
private val MapBackground = Color(0xFFE8E4D8)
private val OwnDeviceColor = Color(0xFF10B981)
private val CrewColor = Color(0xFF6366F1)

/**
 * The selected race on a tile map: tiles for the viewport, the route (with its vertices and
 * segment midpoints while drawing), the items of visible layers and the live crew. Every gesture
 * goes to [handleMapPointerGestures], joined to the view model.
 */
@Composable
fun RaceMap(viewModel: RaceViewModel, tileProvider: MapTileProvider, modifier: Modifier = Modifier) {
    val viewport by viewModel.viewport.collectAsState()
    val mode by viewModel._interactionMode.collectAsState()
    val routePoints by viewModel.routePoints.collectAsState()
    val layers by viewModel.layers.collectAsState()
    val visibleItems by viewModel.visibleItems.collectAsState()
    val crew by viewModel.crewMembers.collectAsState()
    val canEdit by viewModel._userCanEdit.collectAsState()
    // Uses the same key format as the provider's cache. It is a state map, so each newly loaded
    // tile triggers a redraw.
    val loadedTiles = remember { mutableStateMapOf<String, Bitmap>() }
    var size by remember { mutableStateOf(IntSize.Zero) }
    val draggingGhostIndex = remember { mutableStateOf<Int?>(null) }
    val draggingVertexIndex = remember { mutableStateOf<Int?>(null) }
    val activeDragLatLng = remember { mutableStateOf<LatLng?>(null) }

    val style = MapTileStyle.STANDARD
    // Tiles come from the integer zoom and are scaled up. At zoom 3.5, level-3 tiles are drawn
    // 256·2^0.5 ≈ 362 px wide.
    val zoomInt = floor(viewport.zoom).toInt()
    val tileSize = 256.0 * 2.0.pow(viewport.zoom - zoomInt)
    val center = MapMath.latLonToWorldPoint(LatLng(viewport.centerLat, viewport.centerLon), viewport.zoom)
    // left and top are the world-pixel position of the screen's top-left corner.
    val left = center.first - size.width / 2.0
    val top = center.second - size.height / 2.0
    // The number of tiles per row and per column at zoomInt.
    val tileCount = 1 shl zoomInt
    // (column, row, key) of every tile that touches the view; columns wrap around the world.
    val tiles = if (size == IntSize.Zero) emptyList() else
        (floor(top / tileSize).toInt()..floor((top + size.height) / tileSize).toInt()).filter { it in 0 until tileCount }
            .flatMap { ty ->
                (floor(left / tileSize).toInt()..floor((left + size.width) / tileSize).toInt()).map { tx ->
                    Triple(tx, ty, "${style.name}/$zoomInt/${Math.floorMod(tx, tileCount)}/$ty")
                }
            }
    // Restarts whenever the visible tile list changes, which cancels loads still running for the
    // old list. Keys already loaded are skipped, and each missing tile loads in its own coroutine.
    LaunchedEffect(tiles) {
        for ((tx, ty, key) in tiles) {
            // Columns wrap but rows do not. At zoom 2 (4 columns), column -1 fetches tile 3 and is
            // drawn left of column 0, while rows outside 0..3 were filtered out above.
            if (key !in loadedTiles) launch { loadTileIntoCache(tileProvider, zoomInt, Math.floorMod(tx, tileCount), ty, style, loadedTiles, key) }
        }
    }

    // The gesture block is created once by pointerInput(Unit), so it reads these holders instead
    // of captured values that would go stale.
    val currentViewport = rememberUpdatedState(viewport)
    val currentMode = rememberUpdatedState(mode)
    val currentRoutePoints = rememberUpdatedState(routePoints)
    val currentVisibleItems = rememberUpdatedState(visibleItems)
    val onViewportChange = rememberUpdatedState<(MapViewportState) -> Unit> { viewModel.setViewport(it) }
    // Without edit rights the three route-editing callbacks are null.
    val onRoutePointInserted = rememberUpdatedState<((Int, LatLng) -> Unit)?>(
        if (canEdit) { index, latLng -> viewModel.insertRoutePoint(index, latLng) } else null
    )
    val onRoutePointMoved = rememberUpdatedState<((Int, LatLng) -> Unit)?>(
        if (canEdit) { index, latLng -> viewModel.moveRoutePoint(index, latLng) } else null
    )
    // Clicking a vertex removes that route point.
    val onRouteVertexClick = rememberUpdatedState<((Int, RoutePointEntity) -> Unit)?>(
        if (canEdit) { index, _ -> viewModel.removeRoutePoint(index) } else null
    )
    val onItemClick = rememberUpdatedState<(LayerItemEntity) -> Unit> { viewModel.selectItem(it) }
    // In DRAW_ROUTE with edit rights, a tap appends a point to the route. Otherwise it clears the
    // selected item.
    val onMapTap = rememberUpdatedState<(LatLng) -> Unit> { latLng ->
        if (currentMode.value == MapInteractionMode.DRAW_ROUTE && canEdit) viewModel.appendRoutePoint(latLng) else viewModel.selectItem(null)
    }

    Canvas(
        modifier
            .fillMaxSize()
            .clipToBounds()
            .testTag("race_map")
            .onSizeChanged { size = it }
            .pointerInput(Unit) {
                awaitEachGesture {
                    handleMapPointerGestures(
                        density, currentViewport, currentMode, currentRoutePoints, draggingGhostIndex, draggingVertexIndex,
                        activeDragLatLng, onViewportChange, onRoutePointInserted, onRoutePointMoved, onRouteVertexClick,
                        currentVisibleItems, onItemClick, onMapTap
                    )
                }
            }
    ) {
        // Projects with the same zoom and the same left/top as the tiles, so markers line up with
        // the map.
        fun screen(latitude: Double, longitude: Double): Offset {
            val world = MapMath.latLonToWorldPoint(LatLng(latitude, longitude), viewport.zoom)
            return Offset((world.first - left).toFloat(), (world.second - top).toFloat())
        }
        drawRect(MapBackground)
        for ((tx, ty, key) in tiles) {
            val bitmap = loadedTiles[key] ?: continue
            // Rounded up, while offsets are floored, so neighbouring tiles overlap by under a
            // pixel instead of leaving gaps. For example, 362.04 becomes 363.
            val side = ceil(tileSize).toInt()
            drawImage(
                bitmap.asImageBitmap(),
                dstOffset = IntOffset(floor(tx * tileSize - left).toInt(), floor(ty * tileSize - top).toInt()),
                dstSize = IntSize(side, side)
            )
        }

        val dragPosition = activeDragLatLng.value
        // The dragged vertex is drawn at the drag position instead of its stored point.
        val route = routePoints.mapIndexed { i, p ->
            if (i == draggingVertexIndex.value && dragPosition != null) screen(dragPosition.latitude, dragPosition.longitude)
            else screen(p.latitude, p.longitude)
        }.toMutableList()
        val ghostIndex = draggingGhostIndex.value
        // A dragged ghost becomes an extra vertex at its index, clamped to the list end, so the
        // line bends through the drag position.
        if (ghostIndex != null && dragPosition != null) route.add(ghostIndex.coerceAtMost(route.size), screen(dragPosition.latitude, dragPosition.longitude))
        route.zipWithNext { a, b -> drawLine(RouteColor, a, b, strokeWidth = 5.dp.toPx()) }
        if (mode == MapInteractionMode.DRAW_ROUTE) {
            // Only in DRAW_ROUTE: translucent dots mark each segment's midpoint, and ringed white
            // circles mark the vertices.
            route.zipWithNext { a, b -> drawCircle(RouteColor.copy(alpha = 0.5f), 5.dp.toPx(), (a + b) / 2f) }
            route.forEach {
                drawCircle(Color.White, 7.dp.toPx(), it)
                drawCircle(RouteColor, 7.dp.toPx(), it, style = Stroke(3.dp.toPx()))
            }
        }

        val layerColors = layers.associate { it.id to Color(it.colorHex) }
        visibleItems.forEach { item ->
            val at = screen(item.latitude, item.longitude)
            // An item whose layer is missing from layers falls back to RouteColor.
            drawCircle(layerColors[item.layerId] ?: RouteColor, 8.dp.toPx(), at)
            drawCircle(Color.White, 8.dp.toPx(), at, style = Stroke(2.dp.toPx()))
        }
        crew.forEach { member ->
            val at = screen(member.latitude, member.longitude)
            // This device's marker gets a colour of its own. Crew are drawn last, so they sit
            // above items.
            drawCircle(if (member.isCurrentDevice) OwnDeviceColor else CrewColor, 9.dp.toPx(), at)
            drawCircle(Color.White, 9.dp.toPx(), at, style = Stroke(3.dp.toPx()))
        }
    }
}
