/*
 * Drives the race view model of a launched app through exports, imports and share links, using
 * BackendStub with withServer = false, and checks what ends up in the selected race and in the
 * database. planRace builds a fixed race that most tests then extend. sharedText takes the chooser
 * intent that a share call starts, so each share is read back by one sharedText call before the
 * next share. import wraps executeImportWithOptions and returns its (success, message) pair.
 * counts reads totals straight from the repository, so a failed import can be shown to leave no
 * new rows.
 */
package com.example

import android.content.Intent
import androidx.core.content.FileProvider
import com.example.data.model.ItemStatus
import com.example.data.model.LatLng
import com.example.ui.viewmodel.ImportTargetMode
import com.example.ui.viewmodel.RaceViewModel
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub

/** Import, export and share of races, through the view model of the started app. */
@RunWith(RobolectricTestRunner::class)
class ImportExportTest {
    private val stub = BackendStub()
    private lateinit var vm: RaceViewModel

    @Before
    fun start() {
        pointAppAt(stub, withServer = false)
        vm = launchApp().second
    }

    @After
    fun stop() = stub.close()

    /**
     * Each point is 0.01 degree from the previous one, first south and then east, so the route has
     * a right angle. Imported routes are later compared with this exact list.
     */
    private val points = listOf(LatLng(-34.60, -58.38), LatLng(-34.61, -58.38), LatLng(-34.61, -58.37))

    /** The selected race with a route and two items, one of them placed. */
    private fun planRace() {
        // Valla 1 goes in layer 0 with quantity 10 and Agua 1 in layer 3. The wait comes before
        // the toggle because toggleItemStatus needs the stored item taken from layerItems.
        points.forEach { vm.appendRoutePoint(it) }
        vm.createItem(vm.layers.value[0].id, "Valla 1", -34.605, -58.38, quantity = 10)
        vm.createItem(vm.layers.value[3].id, "Agua 1", -34.61, -58.375)
        waitFor("race planned") { vm.routePoints.value.size == 3 && vm.layerItems.value.size == 2 }
        // One toggle moves Valla 1 from PENDIENTE to COLOCADA, which is the status the exports and
        // the share link must carry.
        vm.toggleItemStatus(vm.layerItems.value.first { it.title == "Valla 1" })
        waitFor("placed") { vm.layerItems.value.any { it.status == ItemStatus.COLOCADA } }
    }

    /** The selected race's layers and items are those of the current race. */
    private fun shown(items: Int) = vm.currentRace.value!!.id.let { id ->
        vm.layers.value.isNotEmpty() && vm.layers.value.all { it.raceId == id } &&
            vm.layerItems.value.size == items && vm.layerItems.value.all { it.raceId == id }
    }

    /** The text the last share sheet was given. */
    private fun sharedText(): String {
        // The share starts the chooser asynchronously. peekNextStartedActivity leaves the intent
        // queued, so nextStartedActivity can take it off the queue on the next line.
        waitFor("share sheet") { shadowOf(app()).peekNextStartedActivity() != null }
        val chooser = shadowOf(app()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    /**
     * awaitResult passes in the callback and returns the (success, message) pair that the callback
     * receives. The fourth and fifth arguments are always false and an empty string here.
     */
    private fun import(uri: android.net.Uri?, raw: String?, mode: ImportTargetMode, layer: String = "", prefix: String = "",
                       quantity: Int = 1, append: Boolean = true) =
        awaitResult { vm.executeImportWithOptions(uri, raw, mode, false, "", layer, prefix, quantity, append, it) }

    /** Races, layers and items in the database. */
    private fun counts(): Triple<Int, Int, Int> {
        // Totals cover every race in the repository, not only the selected one, so rows written
        // into any new race would change the triple.
        val races = read { vm.repository.allRaces.first() }
        return Triple(
            races.size,
            races.sumOf { read { vm.repository.getLayersList(it.id) }.size },
            races.sumOf { read { vm.repository.getLayerItemsList(it.id) }.size }
        )
    }

    @Test
    fun gpxExportImportsBackWithItsTrackAndWaypoints_andKmlAndSqlGoToTheShareSheet() {
        planRace()
        // The title contains a quote, an ampersand and angle brackets, so the GPX export must
        // escape them for the title to come back unchanged on import.
        vm.createItem(vm.layers.value[4].id, "Puesto 'A' & <B>", -34.606, -58.381)
        waitFor("third item") { vm.layerItems.value.size == 3 }
        val raceName = vm.currentRace.value!!.name
        vm.shareGpx()
        val gpx = sharedText()
        vm.shareKml()
        // KML writes coordinates as longitude,latitude, so the first route point appears as
        // -58.38,-34.6. Layers appear as named elements such as the barrier layer.
        assertTrue(sharedText().let { "<kml" in it && "<name>Vallas de Contención</name>" in it && "-58.38,-34.6," in it })
        vm.shareMySqlScript()
        val sql = sharedText()
        assertTrue("('$raceName', 'Circuito en blanco listo para diseñar.'" in sql)
        // Layer and item rows name the id the races table gives the race row, not a fixed 1
        val rows = sql.lines().filter { it.startsWith("  (") }.drop(1)
        // The first row after the header is dropped. The remaining ten rows match the seven layers
        // and three items of this race, and each of them must refer to @race_id.
        assertTrue(sql, "SET @race_id = LAST_INSERT_ID();" in sql && rows.size == 10 && rows.all { "@race_id" in it })

        // Importing the GPX text creates a race with a fixed description. shown(items = 3) waits
        // until the layers and items flows all point at that race.
        vm.importGpxContent(gpx)
        waitFor("imported race") { vm.currentRace.value?.description == "Importado desde archivo GPX" && shown(items = 3) }
        assertEquals(raceName, vm.currentRace.value!!.name)
        assertEquals(points, vm.routePoints.value.map { LatLng(it.latitude, it.longitude) })
        val byTitle = vm.layerItems.value.associateBy { it.title }
        val layerNames = vm.layers.value.associate { it.id to it.name }
        // Layer membership and status survive the GPX round trip: Valla 1 stays placed and Agua 1
        // stays pending.
        assertEquals("Vallas de Contención" to ItemStatus.COLOCADA, layerNames[byTitle.getValue("Valla 1").layerId] to byTitle.getValue("Valla 1").status)
        assertEquals("Puestos de Hidratación" to ItemStatus.PENDIENTE, layerNames[byTitle.getValue("Agua 1").layerId] to byTitle.getValue("Agua 1").status)
        assertEquals("Médicos & Ambulancias", layerNames[byTitle.getValue("Puesto 'A' & <B>").layerId])
    }

    @Test
    fun kmlNestedFoldersAndTopLevelPlacemarksAllImport_withCdataDescriptionsAndEntities() {
        // The top-level placemark is expected in a layer named Médicos. The nested placemark takes
        // its innermost folder name, with &amp; decoded. The CDATA description has its <br> turned
        // into a space.
        val kml = """<kml><Document><name>Maratón</name>
            <Placemark><name>Puesto médico 1</name><Point><coordinates>-58.38,-34.60,0</coordinates></Point></Placemark>
            <Folder><name>Logística</name>
              <Folder><name>Agua &amp; Gel</name>
                <Placemark><name>Agua 1</name><description><![CDATA[Mesa doble<br>2 vasos]]></description>
                  <Point><coordinates>-58.385,-34.605,0</coordinates></Point></Placemark></Folder>
              <Placemark><name>Valla 1</name><Point><coordinates>-58.39,-34.61,0</coordinates></Point></Placemark></Folder>
            </Document></kml>"""
        assertTrue(import(null, kml, ImportTargetMode.AUTO_DETECT).first)
        waitFor("imported") { vm.layerItems.value.size == 3 }
        val layerOf = vm.layers.value.associate { it.id to it.name }
        assertEquals(
            mapOf("Puesto médico 1" to ("Médicos" to ""), "Agua 1" to ("Agua & Gel" to "Mesa doble 2 vasos"), "Valla 1" to ("Logística" to "")),
            vm.layerItems.value.associate { it.title to (layerOf[it.layerId] to it.description) }
        )
    }

    @Test
    fun kmzFromAContentUriInAutoDetectMakesFoldersIntoLayers_andTheLineIntoTheRoute() {
        val kml = """<kml><Document><name>Maratón KMZ</name>
            <Folder><name>Recorrido</name><Placemark><name>Traza</name><LineString><coordinates>
              -58.38,-34.60,0 -58.39,-34.61,0 -58.40,-34.62,0</coordinates></LineString></Placemark></Folder>
            <Folder><name>Hidratación</name>
              <Placemark><name>Agua 1</name><Point><coordinates>-58.385,-34.605,0</coordinates></Point></Placemark>
              <Placemark><name>Agua 2</name><Point><coordinates>-58.395,-34.615,0</coordinates></Point></Placemark></Folder>
            <Folder><name>Baños Químicos</name>
              <Placemark><name>Baño 1</name><Point><coordinates>-58.39,-34.60,0</coordinates></Point></Placemark></Folder>
            </Document></kml>"""
        // The file is put under filesDir/item_photos because that directory is served by the app's
        // FileProvider, as the camera URI test in LocalJobsTest also shows.
        val kmz = File(app().filesDir, "item_photos/ruta.kmz").apply { parentFile!!.mkdirs() }
        ZipOutputStream(kmz.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("doc.kml"))
            // The archive holds a single entry, doc.kml, containing the document above.
            zip.write(kml.toByteArray())
        }
        val uri = FileProvider.getUriForFile(app(), "${BuildConfig.APPLICATION_ID}.fileprovider", kmz)

        // In AUTO_DETECT, the LineString in the Recorrido folder becomes the route and the other
        // two folders become layers holding their placemarks.
        assertTrue(import(uri, null, ImportTargetMode.AUTO_DETECT).first)
        waitFor("imported") { vm.layerItems.value.size == 3 && vm.routePoints.value.size == 3 }
        val layerOf = vm.layers.value.associate { it.id to it.name }
        assertEquals(
            mapOf("Agua 1" to "Hidratación", "Agua 2" to "Hidratación", "Baño 1" to "Baños Químicos"),
            vm.layerItems.value.associate { it.title to layerOf[it.layerId] }
        )
        assertEquals(9, vm.layers.value.size)
        // The route keeps the line's order, so its last point is the third coordinate,
        // -58.40,-34.62.
        assertEquals(LatLng(-34.62, -58.40), vm.routePoints.value.last().let { LatLng(it.latitude, it.longitude) })
    }

    @Test
    fun layerItemsImportNumbersItemsWithThePrefix_andRouteOnlyReplacesRouteAndDistance() {
        planRace()
        val placemarks = """<kml><Document><name>Vallas</name>
            <Placemark><name>A</name><Point><coordinates>-58.380,-34.600,0</coordinates></Point></Placemark>
            <Placemark><Point><coordinates>-58.381,-34.601,0</coordinates></Point></Placemark>
            <Placemark><name>C</name><Point><coordinates>-58.382,-34.602,0</coordinates></Point></Placemark>
            </Document></kml>"""
        // The three placemarks go into the existing barrier layer with the prefix Valla and
        // quantity 3 each. append = false replaces that layer's items.
        val (ok, message) = import(null, placemarks, ImportTargetMode.LAYER_ITEMS, "Vallas de Contención", "Valla", quantity = 3, append = false)
        assertTrue(message, ok)
        // Three points at 3 units each make 9 units, and the message must report both numbers.
        assertTrue(message, "3 puntos (9 u.)" in message)
        val barriers = { vm.layerItems.value.filter { it.layerId == vm.layers.value[0].id } }
        waitFor("items replaced") { barriers().size == 3 }
        // Titles come from the prefix plus a running number, so the unnamed second placemark is
        // numbered too and the names A and C are not used.
        assertEquals(listOf("Valla #1", "Valla #2", "Valla #3"), barriers().map { it.title }.sorted())
        assertTrue(barriers().all { it.quantity == 3 })
        // The 3 new barriers plus Agua 1 give 4 items, so the earlier Valla 1 was removed by the
        // replace.
        assertEquals(4, vm.layerItems.value.size)

        val track = """<gpx><trk><trkseg><trkpt lat="-34.58" lon="-58.40"></trkpt><trkpt lat="-34.59" lon="-58.40"></trkpt></trkseg></trk></gpx>"""
        // ROUTE_ONLY replaces the route with the two track points and leaves the items alone.
        assertTrue(import(null, track, ImportTargetMode.ROUTE_ONLY).first)
        waitFor("route replaced") { vm.routePoints.value.size == 2 }
        // The track points are 0.01 degree of latitude apart, about 1.112 km, and the second
        // point's split holds that cumulative distance.
        assertEquals(1.112, vm.routePoints.value[1].splitKm, 0.001)
        waitFor("distance") { vm.currentRace.value!!.totalDistanceKm == vm.routePoints.value[1].splitKm }
    }

    @Test
    fun shareLinkRoundTripRebuildsRaceRouteLayersAndItems() {
        planRace()
        val barrier = vm.layerItems.value.first { it.title == "Valla 1" }
        // Valla 1 moves 0.001 degree north. Its original coordinates and a move reason are kept so
        // that the link must carry them.
        vm.updateItem(barrier.copy(latitude = -34.604, hasMoved = true, originalLatitude = barrier.latitude, originalLongitude = barrier.longitude, moveReason = "Obra"))
        waitFor("moved") { vm.layerItems.value.any { it.hasMoved } }
        val original = vm.currentRace.value!!
        vm.shareDirectLink()
        val link = sharedText()
        assertTrue(link, link.startsWith("https://recorrido.example/index.php?data="))

        // Importing the app's own link creates a new race rather than overwriting the original, so
        // the test waits for a different id.
        val (ok, _) = awaitResult { vm.importSharePayload(link, it) }
        assertTrue(ok)
        waitFor("imported race") { vm.currentRace.value!!.id != original.id && shown(items = 2) }
        assertEquals(original.name, vm.currentRace.value!!.name)
        assertEquals(points, vm.routePoints.value.map { LatLng(it.latitude, it.longitude) })
        assertEquals(7, vm.layers.value.size)
        val layerOf = vm.layers.value.associate { it.id to it.name }
        assertEquals(
            setOf(Triple("Valla 1", "Vallas de Contención", ItemStatus.COLOCADA), Triple("Agua 1", "Puestos de Hidratación", ItemStatus.PENDIENTE)),
            vm.layerItems.value.map { Triple(it.title, layerOf[it.layerId], it.status) }.toSet()
        )
        assertEquals(10, vm.layerItems.value.first { it.title == "Valla 1" }.quantity)
        // The original latitude -34.605 is where planRace created Valla 1, before the move to
        // -34.604.
        assertEquals(Triple(true, -34.605, "Obra"), vm.layerItems.value.first { it.title == "Valla 1" }.let { Triple(it.hasMoved, it.originalLatitude, it.moveReason) })
    }

    @Test
    fun failedImportsReportFailureWithoutWriting() {
        // Existing items and route points make the counts non-zero, so a failed import that
        // deleted rows would also show up.
        vm.createItem(vm.layers.value[0].id, "Valla existente", -34.60, -58.38)
        points.forEach { vm.appendRoutePoint(it) }
        waitFor("race planned") { vm.layerItems.value.size == 1 && vm.routePoints.value.size == 3 }
        val before = counts()

        // Blank text gives nothing to detect a format from.
        assertFalse(import(null, "  ", ImportTargetMode.AUTO_DETECT).first)
        // Both empty LAYER_ITEMS imports must fail, one into a new layer and one into an existing
        // layer with append = false. The existing case also must not clear Valla existente.
        assertFalse(import(null, "<kml><Document><name>Vacío</name></Document></kml>", ImportTargetMode.LAYER_ITEMS, "Capa Nueva", append = false).first)
        assertFalse(import(null, "<kml><Document><name>Vacío</name></Document></kml>", ImportTargetMode.LAYER_ITEMS, "Vallas de Contención", append = false).first)
        // The GPX holds only a waypoint, so ROUTE_ONLY has no track points to use.
        assertFalse(import(null, "<gpx><wpt lat=\"-34.6\" lon=\"-58.4\"><name>P</name></wpt></gpx>", ImportTargetMode.ROUTE_ONLY).first)
        assertFalse(awaitResult { vm.importSharePayload("https://recorrido.example/index.php?data=no-es-un-circuito", it) }.first)
        val raceId = vm.currentRace.value!!.id
        // With an id that matches no race selected, the route import fails with this exact
        // message.
        vm.selectRace(9999)
        assertEquals(false to "Circuito activo no encontrado", import(null, "<gpx><trk><trkpt lat=\"1\" lon=\"2\"></trkpt></trk></gpx>", ImportTargetMode.ROUTE_ONLY))

        assertEquals(before, counts())
        // The route of the race selected earlier is read from the repository and must still be the
        // three original points.
        assertEquals(points, read { vm.repository.getRoutePointsList(raceId) }.map { LatLng(it.latitude, it.longitude) })
    }
}
