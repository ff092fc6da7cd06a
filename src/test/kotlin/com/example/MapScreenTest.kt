/*
 * Drives the launched app through its map screen and race selector under Robolectric with native
 * graphics, against an in-process BackendStub. Before each test, start() points the app at the
 * stub with withServer = false, launches MainActivity and keeps both the ActivityScenario and the
 * RaceViewModel that launchApp hands back. Tests then act through the UI and check the view
 * model's state flows. latLngAt turns screen offsets into coordinates from the current viewport,
 * so each expected position has to be computed while the viewport is the one the tap will hit.
 */
package com.example

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.click
import androidx.test.core.app.ActivityScenario
import com.example.data.model.LatLng
import com.example.ui.map.MapInteractionMode
import com.example.ui.map.MapMath
import com.example.ui.viewmodel.RaceViewModel
import kotlin.math.floor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.BackendStub

/** The map screen and the race selector of the started app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Each test instance gets its own stub, and stop() closes it after every test.
     */
    private val stub = BackendStub()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: RaceViewModel

    @Before
    fun start() {
        pointAppAt(stub, withServer = false)
        launchApp().let { (s, v) -> scenario = s; vm = v }
        compose.waitForIdle()
    }

    @After
    fun stop() = stub.close()

    private fun map() = compose.onNodeWithTag("race_map")

    /** The position under a point of the map, given as an offset from the map's center. */
    private fun latLngAt(offset: Offset): LatLng {
        // Takes the viewport center to a world point at the current zoom, adds the offset as if
        // one screen pixel were one world unit, and converts back; e.g. Offset(100f, -50f) gives
        // the position at world point (x + 100, y - 50).
        val vp = vm.viewport.value
        val (x, y) = MapMath.latLonToWorldPoint(LatLng(vp.centerLat, vp.centerLon), vp.zoom)
        return MapMath.worldPointToLatLon(x + offset.x, y + offset.y, vp.zoom)
    }

    private fun tap(offset: Offset) {
        map().performTouchInput { click(center + offset) }
        compose.waitForIdle()
    }

    private fun route() = vm.routePoints.value.map { LatLng(it.latitude, it.longitude) }

    private fun assertRoute(expected: List<LatLng>) {
        // Polls because taps reach routePoints asynchronously; each coordinate must match within
        // 1e-7, so small rounding differences between the view model's conversion and latLngAt's
        // still pass. If waitFor gives up with an AssertionError, assertEquals fails again with
        // both lists in the message.
        fun matches() = route().size == expected.size && route().zip(expected).all { (actual, wanted) ->
            Math.abs(actual.latitude - wanted.latitude) < 1e-7 && Math.abs(actual.longitude - wanted.longitude) < 1e-7
        }
        try {
            waitFor("route") { matches() }
        } catch (e: AssertionError) {
            assertEquals(expected, route())
        }
    }

    /**
     * Reads every pixel of a screenshot and looks for the fully opaque fill colour of the light
     * tiles BackendStub draws; a screen showing only dark tiles would not count.
     */
    private fun screenShowsTiles() = captureScreen(scenario).let { bitmap ->
        IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
            .any { it == 0xFFF2EFE9.toInt() }
    }

    @Test
    fun viewportTilesComeFromTheStandIn_andASecondStartDrawsThemFromTheCache() {
        // Waits until the stub has served at least one tile and cachedTiles() reports at least as
        // many. It then checks that every request uses the integer part of the zoom, and that one
        // request is for the tile under the center, found by dividing its world point by the
        // 256-px tile size; e.g. x = 33000.5 gives column 128.
        compose.waitUntil(20_000) { stub.tileRequests.isNotEmpty() && cachedTiles() >= stub.tileRequests.size }
        val vp = vm.viewport.value
        val (x, y) = MapMath.latLonToWorldPoint(LatLng(vp.centerLat, vp.centerLon), vp.zoom)
        val zoom = floor(vp.zoom).toInt()
        assertTrue(stub.tileRequests.all { it.startsWith("/tiles/$zoom/") })
        assertTrue("/tiles/$zoom/${(x / 256).toInt()}/${(y / 256).toInt()}.png" in stub.tileRequests)
        compose.waitUntil(10_000) { screenShowsTiles() }

        // A second launch must put tiles on screen without any new request to the stub, so they
        // have to come from the cache filled above.
        val asked = stub.tileRequests.size
        scenario.close()
        scenario = launchApp().first
        compose.waitUntil(10_000) { screenShowsTiles() }
        assertEquals(asked, stub.tileRequests.size)
    }

    @Test
    fun drawingTapsAddPoints_dragMovesAVertex_midpointTapInserts_andVertexTapRemoves() {
        // The draw-route button switches the view model into DRAW_ROUTE. Expected positions are
        // computed before tapping, which assumes taps do not move the viewport.
        compose.onNodeWithContentDescription("Trazar recorrido").performClick()
        assertEquals(MapInteractionMode.DRAW_ROUTE, vm._interactionMode.value)
        val corners = listOf(Offset(-100f, -50f), Offset(100f, -50f), Offset(0f, 80f))
        val expected = corners.map { latLngAt(it) }
        corners.forEach { tap(it) }
        assertRoute(expected)
        assertEquals(listOf(0, 1, 2), vm.routePoints.value.map { it.sequence })
        // The last point's split distance must equal the total distance of the whole route.
        assertEquals(MapMath.calculateTotalDistanceKm(expected), vm.routePoints.value[2].splitKm, 1e-9)

        // Dragging from the third vertex through (0,110) to (0,130) must move that vertex, not add
        // a point.
        map().performTouchInput {
            down(center + corners[2])
            moveTo(center + Offset(0f, 110f))
            moveTo(center + Offset(0f, 130f))
            up()
        }
        val moved = latLngAt(Offset(0f, 130f))
        assertRoute(listOf(expected[0], expected[1], moved))

        // The first segment runs from (-100,-50) to (100,-50), so the new point must land between
        // its two ends, at index 1.
        tap(Offset(0f, -50f)) // midpoint of the first segment
        assertRoute(listOf(expected[0], latLngAt(Offset(0f, -50f)), expected[1], moved))

        // Tapping an existing vertex while drawing deletes it, which leaves the inserted point
        // first.
        tap(corners[0])
        assertRoute(listOf(latLngAt(Offset(0f, -50f)), expected[1], moved))
    }

    @Test
    fun pinchZooms_tapOnAnItemSelectsIt_andATapElsewhereClearsTheSelection() {
        val zoom = vm.viewport.value.zoom
        // The fingers start 40 px apart and end 200 px apart, a fivefold spread; the zoom must
        // rise by more than one level.
        map().performTouchInput {
            pinch(center - Offset(20f, 0f), center - Offset(100f, 0f), center + Offset(20f, 0f), center + Offset(100f, 0f))
        }
        compose.waitForIdle()
        assertTrue(vm.viewport.value.zoom > zoom + 1)

        // The item's position is taken after the pinch, so the tap at (40,40) hits it at the new
        // zoom. The selection is cleared first, so the tap alone must select it.
        val at = latLngAt(Offset(40f, 40f))
        vm.createItem(vm.layers.value[0].id, "Valla 7", at.latitude, at.longitude)
        waitFor("item") { vm.visibleItems.value.isNotEmpty() }
        vm.selectItem(null)
        tap(Offset(40f, 40f))
        assertEquals("Valla 7", vm._selectedItem.value?.title)
        // A tap on empty map must clear the selection and must not add a route point.
        tap(Offset(-120f, -120f))
        assertEquals(null, vm._selectedItem.value)
        assertTrue(vm.routePoints.value.isEmpty())
    }

    @Test
    fun raceSelectorListsRaces_aRowClickSelects_editRenames_andDeleteRemoves() {
        // Creating a race makes it current, so picking the seeded race from the list below is a
        // real change of selection.
        vm.createNewRace("Maratón Rosario", "", "2026-05-01", 21.1)
        waitFor("second race") { vm.currentRace.value?.name == "Maratón Rosario" }
        // Matches text inside a dialog only, so race names shown elsewhere on screen are not
        // picked up.
        fun inDialog(text: String) = hasText(text, substring = true) and hasAnyAncestor(isDialog())

        compose.onNodeWithContentDescription("Circuitos").performClick()
        compose.onNode(inDialog("Maratón Rosario")).assertExists()
        compose.onNode(inDialog("Mi Primer Circuito")).performClick()
        waitFor("selected") { vm.currentRace.value?.name == "Mi Primer Circuito" }
        compose.onNode(isDialog()).assertDoesNotExist()

        compose.onNodeWithContentDescription("Circuitos").performClick()
        // hasParent ties the edit icon to the row that carries this race's name. The text field is
        // then found by its action and its current text.
        compose.onNode(hasContentDescription("Edit race") and hasParent(inDialog("Maratón Rosario"))).performClick()
        compose.onNode(hasSetTextAction() and hasText("Maratón Rosario")).performTextReplacement("Media Maratón Rosario")
        compose.onNodeWithText("Guardar").performClick()
        waitFor("renamed") { vm.races.value.any { it.name == "Media Maratón Rosario" } }

        // The selector must still be open after saving the rename. Deleting needs a confirmation
        // click before the list holds only the seeded race.
        compose.onNode(hasContentDescription("Delete race") and hasParent(inDialog("Media Maratón Rosario"))).performClick()
        compose.onNodeWithText("Eliminar").performClick()
        waitFor("deleted") { vm.races.value.map { it.name } == listOf("Mi Primer Circuito") }
    }
}
