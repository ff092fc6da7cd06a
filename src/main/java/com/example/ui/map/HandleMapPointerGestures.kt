/*
 * Interprets one pointer gesture on the map, from the first touch until every pointer is lifted,
 * and reports its outcome through the callback states rather than by returning a value. On
 * touch-down in route-drawing mode it hit-tests route vertices first, then segment midpoints
 * ("ghost" points), and publishes the chosen index in draggingVertexIndex or draggingGhostIndex.
 * The event loop then either tracks that drag into activeDragLatLng, or turns two-finger input
 * into pinch-zoom and one-finger input past touch slop into panning. After release it decides on a
 * vertex move, insert or click, or a tap on an item, a route segment or the bare map.
 */
package com.example.ui.map

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import com.example.data.model.LatLng
import com.example.data.model.LayerItemEntity
import com.example.data.model.RoutePointEntity
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Handles a single map gesture: dragging or inserting route vertices, pinch-zoom, panning,
 * and taps on layer items, route segments or the map itself.
 */
suspend fun AwaitPointerEventScope.handleMapPointerGestures(
    density: Float,
    currentViewport: State<MapViewportState>,
    currentInteractionMode: State<MapInteractionMode>,
    currentRoutePoints: State<List<RoutePointEntity>>,
    draggingGhostIndex: MutableState<Int?>,
    draggingVertexIndex: MutableState<Int?>,
    activeDragLatLng: MutableState<LatLng?>,
    currentOnViewportChange: State<(MapViewportState) -> Unit>,
    currentOnRoutePointInserted: State<((Int, LatLng) -> Unit)?>,
    currentOnRoutePointMoved: State<((Int, LatLng) -> Unit)?>,
    currentOnRouteVertexClick: State<((Int, RoutePointEntity) -> Unit)?>,
    currentVisibleItems: State<List<LayerItemEntity>>,
    currentOnItemClick: State<(LayerItemEntity) -> Unit>,
    currentOnMapTap: State<(LatLng) -> Unit>
) {
    // requireUnconsumed = false lets the gesture start even if another handler already consumed
    // the down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    var isTransforming = false
    var totalPan = Offset.Zero
    var totalZoom = 1.0
    // touchSlop is in pixels, like the pointer positions, so it can be compared directly with the
    // accumulated pan distance.
    val touchSlop = viewConfiguration.touchSlop
    val downTime = System.currentTimeMillis()

    // The viewport is captured once at touch-down, and all vertex hit tests and drag conversions
    // use it; later viewport changes don't shift those conversions.
    val vpAtDown = currentViewport.value
    val viewW = size.width.toDouble()
    val viewH = size.height.toDouble()
    val centerWorldAtDown = MapMath.latLonToWorldPoint(
        LatLng(vpAtDown.centerLat, vpAtDown.centerLon),
        vpAtDown.zoom
    )

    var activeDragVertexIdx: Int? = null
    var isGhostInsertion = false

    if (currentInteractionMode.value == MapInteractionMode.DRAW_ROUTE && currentRoutePoints.value.isNotEmpty()) {
        val pts = currentRoutePoints.value
        val vertexScreenCoords = pts.map { entity ->
            val pair = MapMath.latLonToWorldPoint(
                LatLng(entity.latitude, entity.longitude),
                vpAtDown.zoom
            )
            // Screen position is world position minus the centre's world position plus half the
            // view size; the map centre therefore falls in the middle of the view.
            val sx = (pair.first - centerWorldAtDown.first + viewW / 2.0).toFloat()
            val sy = (pair.second - centerWorldAtDown.second + viewH / 2.0).toFloat()
            Offset(sx, sy)
        }

        // Radii scale with density so they stay constant in dp; at density 2.0 a vertex hit needs
        // 52 px and a midpoint hit 44 px.
        val vertexHitRadius = density * 26f
        for (i in pts.indices) {
            val sx = vertexScreenCoords[i].x
            val sy = vertexScreenCoords[i].y
            val dist = sqrt((down.position.x - sx) * (down.position.x - sx) + (down.position.y - sy) * (down.position.y - sy))
            if (dist <= vertexHitRadius) {
                activeDragVertexIdx = i
                isGhostInsertion = false
                break
            }
        }

        // Midpoints are tested only when no vertex matched, so a vertex wins where the two areas
        // overlap.
        if (activeDragVertexIdx == null && pts.size >= 2) {
            val ghostHitRadius = density * 22f
            for (i in 0 until pts.size - 1) {
                val pStart = vertexScreenCoords[i]
                val pEnd = vertexScreenCoords[i + 1]
                val midX = (pStart.x + pEnd.x) / 2f
                val midY = (pStart.y + pEnd.y) / 2f
                val dist = sqrt((down.position.x - midX) * (down.position.x - midX) + (down.position.y - midY) * (down.position.y - midY))
                if (dist <= ghostHitRadius) {
                    // The ghost of segment i sits between vertices i and i+1, so the new point is
                    // inserted at index i + 1; with three points, a touch near the midpoint of
                    // vertices 1 and 2 gives index 2.
                    activeDragVertexIdx = i + 1
                    isGhostInsertion = true
                    break
                }
            }
        }
    }

    // At most one of the two index states becomes non-null; both stay untouched when nothing was
    // hit.
    if (activeDragVertexIdx != null) {
        if (isGhostInsertion) {
            draggingGhostIndex.value = activeDragVertexIdx
            draggingVertexIndex.value = null
        } else {
            draggingVertexIndex.value = activeDragVertexIdx
            draggingGhostIndex.value = null
        }
    }

    // The loop ends when an event arrives in which no pointer is still pressed.
    var event = awaitPointerEvent()
    while (event.changes.isNotEmpty()) {
        val pointerCount = event.changes.size
        // While a vertex or ghost is held, only the first pointer is followed, and zoom and pan
        // are suppressed.
        if (activeDragVertexIdx != null) {
            val change = event.changes.first()
            if (change.pressed) {
                val currPos = change.position
                // This inverts the screen mapping used for the hit test, with the touch-down
                // viewport, so the dragged point follows the finger exactly.
                val dragWorldX = centerWorldAtDown.first + (currPos.x - viewW / 2.0)
                val dragWorldY = centerWorldAtDown.second + (currPos.y - viewH / 2.0)
                val newLatLng = MapMath.worldPointToLatLon(dragWorldX, dragWorldY, vpAtDown.zoom)
                activeDragLatLng.value = newLatLng
                // totalPan sums the drag movement; after release it separates a real move from a
                // click on the vertex.
                totalPan += change.positionChange()
                change.consume()
            }
        } else {
            if (pointerCount >= 2) {
                isTransforming = true
                val zoomFactor = event.calculateZoom().toDouble()
                val panOffset = event.calculatePan()

                totalZoom *= zoomFactor
                totalPan += panOffset

                val vp = currentViewport.value
                val centerWorld = MapMath.latLonToWorldPoint(
                    LatLng(vp.centerLat, vp.centerLon),
                    vp.zoom
                )
                // ln(f)/ln(2) turns the pinch factor into zoom levels: a factor of 2 from zoom 12
                // gives 13, and scale = 2^1 = 2.
                val zoomDelta = ln(zoomFactor) / ln(2.0)
                // At the bounds the clamp keeps the zoom unchanged: at zoom 19 a factor of 2 still
                // yields 19 and scale 1, so only the pan applies.
                val newZoom = (vp.zoom + zoomDelta).coerceIn(3.0, 19.0)
                val scale = 2.0.pow(newZoom - vp.zoom)
                // World coordinates grow by 2^Δzoom, so the old centre is rescaled to the new zoom
                // before subtracting the pan, which moves the map with the fingers.
                val newCenterX = (centerWorld.first * scale) - panOffset.x
                val newCenterY = (centerWorld.second * scale) - panOffset.y
                val newLatLng = MapMath.worldPointToLatLon(newCenterX, newCenterY, newZoom)

                currentOnViewportChange.value(vp.copy(
                    centerLat = newLatLng.latitude,
                    centerLon = newLatLng.longitude,
                    zoom = newZoom
                ))
                // Consuming every change makes handlers that check for consumption ignore this
                // pinch.
                event.changes.forEach { it.consume() }
            } else if (pointerCount == 1) {
                val change = event.changes.first()
                if (change.pressed) {
                    val pan = change.positionChange()
                    totalPan += pan
                    // The slop test uses the total since touch-down, but each event then moves the
                    // map by that event's delta only.
                    if (totalPan.getDistance() > touchSlop) {
                        isTransforming = true
                        val vp = currentViewport.value
                        val centerWorld = MapMath.latLonToWorldPoint(
                            LatLng(vp.centerLat, vp.centerLon),
                            vp.zoom
                        )
                        val newCenterX = centerWorld.first - pan.x
                        val newCenterY = centerWorld.second - pan.y
                        val newLatLng = MapMath.worldPointToLatLon(newCenterX, newCenterY, vp.zoom)
                        currentOnViewportChange.value(vp.copy(
                            centerLat = newLatLng.latitude,
                            centerLon = newLatLng.longitude
                        ))
                        change.consume()
                    }
                }
            }
        }
        // Lifting one of two fingers keeps the loop running, so the gesture continues as a
        // one-finger pan.
        if (event.changes.any { it.pressed }) {
            event = awaitPointerEvent()
        } else {
            break
        }
    }

    // Stays null if no pressed move event arrived during a vertex or ghost drag, because the state
    // is cleared at the end of every such gesture.
    val finalDragPos = activeDragLatLng.value

    if (activeDragVertexIdx != null) {
        val movedDistance = totalPan.getDistance()
        if (isGhostInsertion) {
            // A ghost touch always inserts a point; without any movement the point lands where the
            // finger went down.
            val targetLatLng = finalDragPos ?: run {
                val dragWorldX = centerWorldAtDown.first + (down.position.x - viewW / 2.0)
                val dragWorldY = centerWorldAtDown.second + (down.position.y - viewH / 2.0)
                MapMath.worldPointToLatLon(dragWorldX, dragWorldY, vpAtDown.zoom)
            }
            currentOnRoutePointInserted.value?.invoke(activeDragVertexIdx, targetLatLng)
        } else {
            // Both conditions must hold for a move; otherwise the touch counts as a click,
            // provided the index still exists in the current route list.
            if (movedDistance > touchSlop && finalDragPos != null) {
                currentOnRoutePointMoved.value?.invoke(activeDragVertexIdx, finalDragPos)
            } else {
                if (currentRoutePoints.value.indices.contains(activeDragVertexIdx)) {
                    currentOnRouteVertexClick.value?.invoke(activeDragVertexIdx, currentRoutePoints.value[activeDragVertexIdx])
                }
            }
        }
        // Clearing all three states ends the drag, so the next gesture starts with no vertex or
        // ghost marked.
        draggingVertexIndex.value = null
        draggingGhostIndex.value = null
        activeDragLatLng.value = null
    } else {
        val elapsed = System.currentTimeMillis() - downTime
        // A tap must be short (under 450 ms), stay within touch slop and never have turned into a
        // pan or pinch.
        if (!isTransforming && totalPan.getDistance() <= touchSlop && elapsed < 450) {
            val tapOffset = down.position
            val vp = currentViewport.value
            val viewWidth = size.width.toDouble()
            val viewHeight = size.height.toDouble()
            val centerWorld = MapMath.latLonToWorldPoint(
                LatLng(vp.centerLat, vp.centerLon),
                vp.zoom
            )

            var clickedItem: LayerItemEntity? = null
            // Items are checked in list order and the first hit wins; at density 3 the radius is
            // 72 px below zoom 13.5 and 96 px above it.
            val hitRadius = density * if (vp.zoom < 13.5) 24f else 32f
            for (item in currentVisibleItems.value) {
                val itemWorld = MapMath.latLonToWorldPoint(
                    LatLng(item.latitude, item.longitude),
                    vp.zoom
                )
                val sx = (itemWorld.first - centerWorld.first + viewWidth / 2.0).toFloat()
                val sy = (itemWorld.second - centerWorld.second + viewHeight / 2.0).toFloat()
                // From zoom 13.5 up the hit circle centre moves 14 dp above the item's coordinate,
                // 42 px at density 3.
                val checkCenterY = if (vp.zoom < 13.5) sy else sy - density * 14f
                if (sqrt((tapOffset.x - sx) * (tapOffset.x - sx) + (tapOffset.y - checkCenterY) * (tapOffset.y - checkCenterY)) <= hitRadius) {
                    clickedItem = item
                    break
                }
            }
            if (clickedItem != null) {
                currentOnItemClick.value(clickedItem)
            } else {
                // The tap is converted with the current viewport, not the touch-down one, so the
                // result matches what is on screen now.
                val tapWorldX = centerWorld.first + (tapOffset.x - viewWidth / 2.0)
                val tapWorldY = centerWorld.second + (tapOffset.y - viewHeight / 2.0)
                val tappedLatLng = MapMath.worldPointToLatLon(tapWorldX, tapWorldY, vp.zoom)

                var insertedOnSegment = false
                if (currentInteractionMode.value == MapInteractionMode.DRAW_ROUTE && currentRoutePoints.value.size >= 2) {
                    val screenCoordsPairs = currentRoutePoints.value.map { entity ->
                        val pair = MapMath.latLonToWorldPoint(
                            LatLng(entity.latitude, entity.longitude),
                            vp.zoom
                        )
                        val sx = (pair.first - centerWorld.first + viewWidth / 2.0).toFloat()
                        val sy = (pair.second - centerWorld.second + viewHeight / 2.0).toFloat()
                        sx to sy
                    }
                    // findClosestSegment gets the tap and the route in screen pixels with a 22 dp
                    // threshold; a non-null index i means the new point goes between vertices i
                    // and i + 1.
                    val closestSegIdx = MapMath.findClosestSegment(
                        tapOffset.x, tapOffset.y, screenCoordsPairs, density * 22f
                    )
                    if (closestSegIdx != null) {
                        currentOnRoutePointInserted.value?.invoke(closestSegIdx + 1, tappedLatLng)
                        insertedOnSegment = true
                    }
                }
                // A tap that inserted a route point is not also reported as a plain map tap.
                if (!insertedOnSegment) {
                    currentOnMapTap.value(tappedLatLng)
                }
            }
        }
    }
}
