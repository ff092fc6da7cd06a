/*
 * Exercises local editing in the view model of a launched app with no server: race lifecycle,
 * route points and distances, layers, the item status cycle and bulk edits, the dashboard summary
 * and filters, and photo storage. Each test calls view model methods and then waits on its
 * StateFlows until the written state shows up. Some tests then read the repository directly to
 * confirm that rows are gone. items() is the current race's item list from layerItems.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.example.data.model.ItemStatus
import com.example.data.model.LatLng
import com.example.service.image.ImageStorageHelper
import com.example.ui.map.MapMath
import com.example.ui.viewmodel.DashboardStatusFilter
import com.example.ui.viewmodel.LogisticsSummary
import com.example.ui.viewmodel.RaceViewModel
import java.io.File
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.BackendStub

/** Races, route, layers, items, dashboard and photos, through the view model of the started app. */
@RunWith(RobolectricTestRunner::class)
class LocalJobsTest {
    private val stub = BackendStub()
    private lateinit var vm: RaceViewModel

    @Before
    fun start() {
        pointAppAt(stub, withServer = false)
        vm = launchApp().second
    }

    @After
    fun stop() = stub.close()

    private fun items() = vm.layerItems.value

    @Test
    fun racesAreCreatedEditedAndDeleted_andDeletionReselects() {
        val seeded = vm.currentRace.value!!
        assertTrue(awaitResult { vm.createNewRace("Maratón BA", "42K", "2026-10-18", 42.195, it) }.first)
        // A race made with createNewRace starts with five layers, with Seguridad & Personal at
        // index 3.
        waitFor("new race") { vm.currentRace.value?.name == "Maratón BA" && vm.layers.value.size == 5 }
        val created = vm.currentRace.value!!
        assertEquals(42.195, created.totalDistanceKm, 0.0)
        assertEquals("Seguridad & Personal", vm.layers.value[3].name)

        // Moving the clock forward one second makes the edit's updatedAt strictly later than the
        // creation stamp.
        advanceClock(1000)
        vm.updateRace(created.id, "Maratón CABA", "42K", "2026-10-19", 42.2)
        waitFor("edit") { vm.currentRace.value?.name == "Maratón CABA" }
        assertTrue(vm.currentRace.value!!.updatedAt > created.updatedAt)
        assertEquals("2026-10-19", vm.currentRace.value!!.date)

        // Deleting the selected race makes the seeded race current again and removes the deleted
        // race's layers from the repository.
        vm.deleteRace(vm.currentRace.value!!, deleteFromServer = false)
        waitFor("reselect") { vm.currentRace.value?.id == seeded.id }
        assertNull(read { vm.repository.getRaceDirect(created.id) })
        assertTrue(read { vm.repository.getLayersList(created.id) }.isEmpty())

        // Deleting the last race leaves one replacement race named Nuevo Circuito, as the
        // repository read below confirms.
        vm.deleteRace(seeded, deleteFromServer = false)
        waitFor("replacement race") { vm.currentRace.value?.name == "Nuevo Circuito" }
        assertEquals(listOf("Nuevo Circuito"), read { vm.repository.allRaces.first() }.map { it.name })
    }

    @Test
    fun routeEditsStoreSequencesCumulativeSplitsAndTheRaceDistance() {
        val a = LatLng(-34.60, -58.38)
        val b = LatLng(-34.61, -58.38)
        val c = LatLng(-34.61, -58.37)
        listOf(a, b, c).forEach { vm.appendRoutePoint(it) }
        waitFor("three points") { vm.routePoints.value.size == 3 }
        val ab = MapMath.calculateTotalDistanceKm(listOf(a, b))
        val abc = MapMath.calculateTotalDistanceKm(listOf(a, b, c))
        assertEquals(1.112, ab, 0.001) // 0.01 degree of latitude
        assertEquals(listOf(0, 1, 2), vm.routePoints.value.map { it.sequence })
        // Splits are cumulative: 0 at a, ab at b, and abc, which is ab plus the b to c leg, at c.
        assertEquals(listOf(0.0, ab, abc), vm.routePoints.value.map { it.splitKm })
        waitFor("race distance") { vm.currentRace.value!!.totalDistanceKm == abc }
        assertTrue(vm._hasUnsavedLocalChanges.value)

        val m = LatLng(-34.605, -58.38)
        // Inserting at index 1 puts m between a and b and shifts b and c up one place.
        vm.insertRoutePoint(1, m)
        waitFor("inserted") { vm.routePoints.value.size == 4 }
        assertEquals(listOf(a, m, b, c), vm.routePoints.value.map { LatLng(it.latitude, it.longitude) })
        // After the insert, index 3 is c, so the move applies to c. Removing index 1 then drops m,
        // leaving a, b and the moved c.
        vm.moveRoutePoint(3, LatLng(-34.62, -58.37))
        vm.removeRoutePoint(1)
        waitFor("moved and removed") { vm.routePoints.value.size == 3 && vm.routePoints.value[2].latitude == -34.62 }
        val moved = listOf(a, b, LatLng(-34.62, -58.37))
        assertEquals(moved, vm.routePoints.value.map { LatLng(it.latitude, it.longitude) })
        waitFor("new distance") { vm.currentRace.value!!.totalDistanceKm == MapMath.calculateTotalDistanceKm(moved) }

        vm.clearRoute()
        // Clearing the route also sets the race distance back to 0.0.
        waitFor("cleared") { vm.routePoints.value.isEmpty() && vm.currentRace.value!!.totalDistanceKm == 0.0 }
    }

    @Test
    fun customLayersAreAppended_hiddenLayersLeaveTheMap_andDeletingALayerTakesItsItems() {
        // The seeded race has seven layers, so the custom layer is appended at orderIndex 7 and
        // the count becomes 8.
        vm.createCustomLayer("Baños Químicos", "toilet", 0xFF795548)
        waitFor("custom layer") { vm.layers.value.size == 8 }
        // A blank name is stored as Nueva Capa.
        vm.createCustomLayer(" ", "pin", 0xFF000000)
        waitFor("unnamed layer") { vm.layers.value.size == 9 }
        val custom = vm.layers.value[7]
        assertEquals("Baños Químicos" to 7, custom.name to custom.orderIndex)
        assertFalse(custom.isSystemDefault)
        assertEquals("Nueva Capa", vm.layers.value[8].name)

        vm.createItem(custom.id, "Baño 1", -34.60, -58.38)
        vm.createItem(vm.layers.value[0].id, "Valla 1", -34.61, -58.38)
        waitFor("items on the map") { vm.visibleItems.value.size == 2 }
        // Hiding the layer drops its item from visibleItems only. layerItems still holds both
        // items.
        vm.toggleLayerVisibility(custom)
        waitFor("hidden layer") { vm.visibleItems.value.map { it.title } == listOf("Valla 1") }
        assertEquals(2, items().size)

        // Deleting the custom layer also deletes Baño 1, leaving only Valla 1.
        vm.deleteLayer(vm.layers.value[7])
        waitFor("layer deleted") { vm.layers.value.size == 8 && items().map { it.title } == listOf("Valla 1") }
    }

    @Test
    fun itemsAreCreatedWithDefaults_updatedStampedCycledMovedAndBulkEdited() {
        val layer = vm.layers.value[0]
        // A blank title, quantity 0 and a blank unit are stored as Punto Logístico, 1 and
        // unidades. The new item becomes the selected item.
        vm.createItem(layer.id, "", -34.60, -58.38, quantity = 0, unit = "")
        waitFor("item") { items().size == 1 }
        val item = items().single()
        assertEquals(Triple("Punto Logístico", 1, "unidades"), Triple(item.title, item.quantity, item.unit))
        assertEquals(item.id, vm._selectedItem.value?.id)

        vm.updateItem(item.copy(title = "Valla Norte"))
        waitFor("update") { items().single().title == "Valla Norte" }
        assertNotNull(items().single().lastModifiedAt)

        val stamps = mutableListOf<Triple<ItemStatus, Boolean, Boolean>>()
        // Three toggles run the cycle PENDIENTE to COLOCADA to RETIRADA and back to PENDIENTE.
        // Placing sets placedAt, removing adds removedAt, and going back to pending clears both.
        repeat(3) {
            val before = items().single()
            vm.toggleItemStatus(before)
            waitFor("status") { items().single().status == before.status.nextStatus() }
            items().single().let { stamps += Triple(it.status, it.placedAt != null, it.removedAt != null) }
        }
        assertEquals(
            listOf(
                Triple(ItemStatus.COLOCADA, true, false),
                Triple(ItemStatus.RETIRADA, true, true),
                Triple(ItemStatus.PENDIENTE, false, false)
            ),
            stamps
        )
        // The selected item follows the toggles, so it ends at PENDIENTE too.
        assertEquals(ItemStatus.PENDIENTE, vm._selectedItem.value?.status)

        vm.moveItem(item, LatLng(-34.70, -58.40))
        waitFor("moved") { items().single().latitude == -34.70 && items().single().longitude == -58.40 }

        vm.createItem(layer.id, "Valla Sur", -34.61, -58.38)
        waitFor("second item") { items().size == 2 }
        val ids = items().map { it.id }
        // Both bulk edits apply to both ids, so every item ends up placed and in layer 1.
        vm.bulkUpdateItemsStatus(ids, ItemStatus.COLOCADA)
        vm.bulkMoveItemsToLayer(ids, vm.layers.value[1].id)
        waitFor("bulk edit") { items().all { it.status == ItemStatus.COLOCADA && it.layerId == vm.layers.value[1].id } }
        vm.bulkDeleteItems(listOf(ids[0]))
        waitFor("bulk delete") { items().size == 1 }
        vm.selectItem(items().single())
        vm.deleteItem(items().single())
        waitFor("delete") { items().isEmpty() && vm._selectedItem.value == null }
    }

    @Test
    fun dashboardSummarisesQuantitiesByStatus_andFiltersItems() {
        // Before any items exist, the summary equals a default LogisticsSummary.
        assertEquals(LogisticsSummary(), vm.logisticsSummary.value)
        val layer = vm.layers.value[0].id
        vm.createItem(layer, "Colocados", -34.60, -58.38, quantity = 3)
        vm.createItem(layer, "Retirado", -34.61, -58.38, quantity = 1)
        vm.createItem(layer, "Pendientes", -34.62, -58.38, quantity = 4)
        waitFor("items") { items().size == 3 }
        // One item becomes placed, one removed and one stays pending. The quantities add up to 3 +
        // 1 + 4 = 8 units over three items.
        vm.bulkUpdateItemsStatus(items().filter { it.title == "Colocados" }.map { it.id }, ItemStatus.COLOCADA)
        vm.bulkUpdateItemsStatus(items().filter { it.title == "Retirado" }.map { it.id }, ItemStatus.RETIRADA)
        waitFor("summary") { vm.logisticsSummary.value.totalRemoved == 1 }
        assertEquals(
            LogisticsSummary(8, 3, 3, 1, 4, 1, 1, 1, 3, 1, 0.5f, 0.125f),
            vm.logisticsSummary.value
        )

        val expected = mapOf(
            DashboardStatusFilter.TODOS to setOf("Colocados", "Retirado", "Pendientes"),
            DashboardStatusFilter.PENDIENTES to setOf("Pendientes"),
            DashboardStatusFilter.COLOCADAS to setOf("Colocados"),
            DashboardStatusFilter.FALTANTES_RETIRO to setOf("Colocados"),
            DashboardStatusFilter.RETIRADAS to setOf("Retirado")
        )
        for ((filter, titles) in expected) {
            vm.setDashboardFilter(filter)
            waitFor("filter $filter") { vm.dashboardItems.value.map { it.title }.toSet() == titles }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun photosAreStoredUnderItemPhotos_turnedByExif_shrunk_andCarriedAsBase64() {
        // Camera capture URIs are served by the app's FileProvider under item_photos.
        val cameraUri = ImageStorageHelper.createTempCameraUri(app())
        assertEquals("content://${BuildConfig.APPLICATION_ID}.fileprovider/item_photos/", cameraUri.toString().substringBeforeLast('/') + "/")

        val picked = File(app().cacheDir, "picked.jpg")
        // The 4000 x 3200 image is tagged with an EXIF orientation of rotate 90.
        picked.outputStream().use { Bitmap.createBitmap(4000, 3200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        ExifInterface(picked).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        vm.createItem(vm.layers.value[0].id, "Puesto 1", -34.60, -58.38)
        waitFor("item") { items().size == 1 }
        vm.attachItemPhoto(items().single(), Uri.fromFile(picked))
        waitFor("photo") { items().single().photoUri != null }

        val stored = items().single()
        val file = File(Uri.parse(stored.photoUri).path!!)
        assertEquals(File(app().filesDir, "item_photos"), file.parentFile)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        // 4000 x 3200 halved gives 2000 x 1600, and the 90 degree turn swaps that to 1600 x 2000.
        assertEquals(1600 to 2000, bounds.outWidth to bounds.outHeight) // halved past 1600 px, then turned
        // The photo is also stored inline as a base64 JPEG data URL.
        assertTrue(stored.photoData!!.startsWith("data:image/jpeg;base64,"))
        // resolveImageModel, given the stored URI, data and id, resolves to the same file under
        // item_photos.
        assertEquals(file, ImageStorageHelper.resolveImageModel(app(), stored.photoUri, stored.photoData, stored.id))
    }
}
