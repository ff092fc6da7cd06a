/*
 * Drives the launched app against a BackendStub server, set up fresh for each test by pointing the
 * preferences at it and then launching MainActivity. Each test calls RaceViewModel methods that
 * report through callbacks, waits for those reports with awaitResult or awaitReport, and polls
 * state with waitFor, because the work finishes on the main looper rather than inside the call.
 * Extra devices come from otherDevice, each with its own database and preferences but the same
 * server url, so data moves between them only through the server. The private helpers register,
 * sharedRace and item hold the set-up steps that several tests repeat.
 */
package com.example

import android.content.Context
import android.net.ConnectivityManager
import androidx.test.core.app.ActivityScenario
import com.example.data.model.LatLng
import com.example.data.model.UserRole
import com.example.service.sync.ShareLinkResult
import com.example.ui.viewmodel.RaceViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import stubs.BackendStub

/** Accounts, save, sync and server shares of the started app against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackendSyncTest {
    /**
     * JUnit creates a new test instance per test method, so each test gets its own stub and no
     * server state carries over.
     */
    private val stub = BackendStub()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: RaceViewModel

    @Before
    fun start() {
        // This must run before launchApp so the activity reads the stub's urls when it starts, and
        // auto-sync stays off unless a test turns it on.
        pointAppAt(stub)
        launchApp().let { (s, v) -> scenario = s; vm = v }
    }

    /**
     * Runs after every test, including failed ones, so the stub is always closed.
     */
    @After
    fun stop() = stub.close()

    /**
     * Every account uses the same password, which the later logins rely on, and a failed
     * registration fails the test at once.
     */
    private fun register(device: RaceViewModel, name: String, email: String) =
        assertTrue(awaitResult { device.register(name, email, "secreto1", UserRole.COORDINATOR, it) }.first)

    /** The owner's race saved on the server with two items, synced once, and a share link of it. */
    private fun sharedRace(permission: String): ShareLinkResult {
        // The two items go to the layers at index 0 and 3 of the start race.
        register(vm, "Ana", "ana@club.org")
        vm.createItem(vm.layers.value[0].id, "Valla 1", -34.60, -58.38)
        vm.createItem(vm.layers.value[3].id, "Agua 1", -34.61, -58.38)
        vm.appendRoutePoint(LatLng(-34.60, -58.38))
        // Waiting until both items and the route point show up makes sure they are stored locally
        // before the save uploads the race.
        waitFor("items") { vm.layerItems.value.size == 2 && vm.routePoints.value.size == 1 }
        assertTrue(awaitResult { vm.saveCurrentRaceToServer(false, it) }.first)
        assertTrue(awaitResult { vm.syncCurrentRace(false, it) }.first)
        // The link's own message is used as the failure text if creating it does not succeed.
        return awaitReport<ShareLinkResult> { vm.createShareLink(permission, it) }.also { assertTrue(it.message, it.success) }
    }

    /**
     * Matching by prefix keeps finding an item after its title is extended, so "Valla 1" still
     * finds "Valla 1 movida" or "Valla 1 bis", and null means no match.
     */
    private fun item(device: RaceViewModel, title: String) = device.layerItems.value.firstOrNull { it.title.startsWith(title) }

    @Test
    fun registerAndLogin_aWrongPasswordGetsTheServersMessage_andTheSessionSurvivesARestart() {
        // The email is registered with a leading space and capitals, and the later logins use
        // other spellings of it, so the test expects emails to match ignoring case and surrounding
        // spaces.
        register(vm, "Ana", " ANA@club.org")
        assertEquals(false to "Correo o contraseña incorrectos", awaitResult { vm.login("ana@club.org", "otra", it) })
        assertEquals(true to "Inicio de sesión exitoso", awaitResult { vm.login("Ana@Club.org", "secreto1", it) })
        val session = vm._userSession.value
        assertEquals(Triple(true, stub.url, "Ana"), Triple(session.isLoggedIn, session.serverUrl, session.user?.name))

        // Closing and relaunching the activity checks that the session is restored from stored
        // preferences.
        scenario.close()
        val restarted = launchApp().second
        assertEquals(session, restarted._userSession.value)
        restarted.logout()
        assertFalse(restarted._userSession.value.isLoggedIn)
        // Logging out must also remove the stored session, not only the in-memory one.
        assertNull(appPrefs().getString(RaceViewModel.KEY_SESSION, null))
    }

    @Test
    fun savedRacesAppearInMyRaces_openOnAnotherDeviceOfTheUser_andEditsAreSavedAutomatically() {
        register(vm, "Ana", "ana@club.org")
        vm.createNewRace("Maratón de Córdoba", "", "2026-09-01", 42.0)
        // Creating a race while logged in uploads it without an explicit save.
        waitFor("uploaded") { vm._remoteRaces.value.map { it.name } == listOf("Maratón de Córdoba") }
        assertEquals("🟢 Nuevo circuito creado y guardado en MySQL", vm._syncStatusMessage.value)
        vm.createItem(vm.layers.value[0].id, "Valla 1", -34.60, -58.38)
        waitFor("item") { vm.layerItems.value.size == 1 }
        assertTrue(awaitResult { vm.saveCurrentRaceToServer(false, it) }.first)
        assertFalse(vm._hasUnsavedLocalChanges.value)

        val tablet = otherDevice("tablet", stub.url)
        assertTrue(awaitResult { tablet.login("ana@club.org", "secreto1", it) }.first)
        waitFor("my races") { tablet._remoteRaces.value.isNotEmpty() }
        assertTrue(awaitResult { tablet.openRemoteRace(tablet._remoteRaces.value.single(), it) }.first)
        waitFor("pulled") { tablet.layerItems.value.map { it.title } == listOf("Valla 1") && tablet.layers.value.size == 5 }
        assertEquals(vm.currentRace.value!!.id to "Maratón de Córdoba", tablet.currentRace.value!!.let { it.id to it.name })

        // With auto-sync on, an edit marks the race unsaved until the debounced save runs, and
        // advancing the clock by AUTO_SYNC_DELAY_MS lets that save fire.
        vm.setAutoSyncEnabled(true)
        vm.updateItem(item(vm, "Valla 1")!!.copy(title = "Valla 1 bis"))
        waitFor("unsaved") { vm._hasUnsavedLocalChanges.value }
        advanceClock(RaceViewModel.AUTO_SYNC_DELAY_MS)
        waitFor("saved silently") { !vm._hasUnsavedLocalChanges.value }
        assertTrue(awaitResult { tablet.syncCurrentRace(true, it) }.first)
        waitFor("on the tablet") { tablet.layerItems.value.map { it.title } == listOf("Valla 1 bis") }

        // The shadow ConnectivityManager gives access to the app's registered network callbacks,
        // so losing and regaining the network can be reported to them directly.
        val connectivity = shadowOf(app().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // Auto-sync is off during this edit, so the change stays unsaved while the network is
        // reported lost.
        vm.setAutoSyncEnabled(false)
        vm.updateItem(item(vm, "Valla 1")!!.copy(title = "Valla 1 ter"))
        waitFor("unsaved again") { vm._hasUnsavedLocalChanges.value }
        connectivity.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        waitFor("offline") { vm._syncStatusMessage.value == "Sin señal de red (Modo Offline activo)" }
        vm.setAutoSyncEnabled(true)
        connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        // Advancing the clock after the network returns lets any delayed save run.
        advanceClock(1200)
        waitFor("saved on reconnect") { !vm._hasUnsavedLocalChanges.value }
    }

    @Test
    fun twoDevicesSharingARace_itemEditsReachTheOtherBySync_andTheNewerEditWins() {
        val link = sharedRace("EDIT")
        val crew = otherDevice("crew", stub.url)
        assertTrue(awaitResult { crew.openSharedRace(link.shareUrl, it) }.first)
        waitFor("pulled") { crew.layerItems.value.size == 2 && crew.routePoints.value.size == 1 }
        assertEquals(vm.currentRace.value!!.name, crew.currentRace.value!!.name)

        // Moving the clock between edits gives each edit a later time than the one before, so
        // which edit is newer is clear.
        advanceClock(1000)
        crew.updateItem(item(crew, "Valla 1")!!.copy(title = "Valla 1 movida", moveReason = "obra"))
        waitFor("crew edit") { item(crew, "Valla 1")?.lastModifiedAt != null && item(crew, "Valla 1")?.title == "Valla 1 movida" }
        assertTrue(awaitResult { crew.syncCurrentRace(false, it) }.first)
        assertTrue(awaitResult { vm.syncCurrentRace(false, it) }.first)
        waitFor("reached the owner") { item(vm, "Valla 1")?.title == "Valla 1 movida" }
        assertEquals("obra", item(vm, "Valla 1")?.moveReason)

        advanceClock(1000)
        vm.updateItem(item(vm, "Agua 1")!!.copy(notes = "del coordinador"))
        waitFor("owner edit") { item(vm, "Agua 1")?.notes == "del coordinador" }
        advanceClock(1000)
        crew.updateItem(item(crew, "Agua 1")!!.copy(notes = "de la cuadrilla"))
        waitFor("newer crew edit") { item(crew, "Agua 1")?.notes == "de la cuadrilla" }
        // The crew's edit is the later one, and it wins on the owner even though the owner syncs
        // last.
        assertTrue(awaitResult { crew.syncCurrentRace(false, it) }.first)
        assertTrue(awaitResult { vm.syncCurrentRace(false, it) }.first)
        waitFor("newer wins") { item(vm, "Agua 1")?.notes == "de la cuadrilla" }
    }

    @Test
    fun viewLinkOpensTheRaceReadOnly_andAnEditLinkEditable() {
        val view = sharedRace("VIEW")
        val edit = awaitReport<ShareLinkResult> { vm.createShareLink("EDIT", it) }
        val crew = otherDevice("crew", stub.url)
        // The view link is opened by its bare token and the edit link by its full url, so both
        // forms are accepted.
        assertTrue(awaitResult { crew.openSharedRace(view.shareToken, it) }.first)
        waitFor("read-only race") { crew.layerItems.value.size == 2 }
        val readOnlyId = crew.currentRace.value!!.id
        assertEquals(view.shareToken to false, crew._activeShareToken.value to crew._userCanEdit.value)

        assertTrue(awaitResult { crew.openSharedRace(edit.shareUrl, it) }.first)
        // The edit link opens as a separate local race, so its id differs from the read-only one.
        waitFor("editable race") { crew.currentRace.value!!.id != readOnlyId }
        assertEquals(edit.shareToken to true, crew._activeShareToken.value to crew._userCanEdit.value)
        // Selecting the read-only race again turns editing off, so the permission follows the
        // selected race.
        crew.selectRace(readOnlyId)
        assertFalse(crew._userCanEdit.value)
    }

    @Test
    fun aRaceDeletedOnTheServerIsReportedAsDeletedToTheOtherSide() {
        val link = sharedRace("EDIT")
        val crew = otherDevice("crew", stub.url)
        assertTrue(awaitResult { crew.openSharedRace(link.shareToken, it) }.first)
        waitFor("pulled") { crew.layerItems.value.size == 2 }

        vm.fetchRemoteRaces()
        waitFor("listed") { vm._remoteRaces.value.size == 1 }
        // Passing true deletes the race on the server too, after which the owner's current race
        // becomes one named "Nuevo Circuito".
        assertTrue(awaitResult { vm.deleteRace(vm.currentRace.value!!, true, it) }.first)
        waitFor("gone from my races") { vm._remoteRaces.value.isEmpty() && vm.currentRace.value?.name == "Nuevo Circuito" }

        // The crew is told the race was deleted, and its two local items stay in place.
        assertEquals(false to "Este evento ha sido eliminado del servidor", awaitResult { crew.syncCurrentRace(false, it) })
        assertEquals(2, crew.layerItems.value.size)
    }

    @Test
    fun anUnreachableServerGivesTheOfflineMessageAndKeepsLocalData() {
        vm.createItem(vm.layers.value[0].id, "Valla 1", -34.60, -58.38)
        waitFor("item") { vm.layerItems.value.size == 1 }
        // Pointing at an unreachable url makes every server call fail.
        vm.setServerUrl("http://localhost:1")
        val (ok, message) = awaitResult { vm.syncCurrentRace(false, it) }
        assertFalse(ok)
        assertTrue(message, message.startsWith("Sin conexión al servidor"))
        assertEquals("❌ $message", vm._syncStatusMessage.value)
        // A failed save leaves the changes marked as pending locally instead of discarding them.
        assertFalse(awaitResult { vm.saveCurrentRaceToServer(true, it) }.first)
        assertEquals("🟠 Cambios guardados localmente (Pendiente de sincronizar)", vm._syncStatusMessage.value)
        // The items are read straight from the repository to show they are still stored.
        assertEquals(listOf("Valla 1"), read { vm.repository.getLayerItemsList(vm.currentRace.value!!.id) }.map { it.title })
    }
}
