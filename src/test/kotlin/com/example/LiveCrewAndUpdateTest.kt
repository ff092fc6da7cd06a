/*
 * Runs the launched app and a second device created by otherDevice against BackendStub, to check
 * shared live crew positions and the app update check and download. Before either device shares a
 * position, the live test registers a user, saves the race to the server, creates an EDIT share
 * link and opens that link on the crew device, so both devices are on the same race. Positions
 * come from simulated GPS fixes on the app's LocationManager. While waiting, the test advances the
 * clock by CREW_POLL_INTERVAL_MS so crew positions can be polled.
 */
package com.example

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.test.core.app.ActivityScenario
import com.example.data.model.AppUpdateInfo
import com.example.data.model.UserRole
import com.example.service.sync.ShareLinkResult
import com.example.ui.viewmodel.RaceViewModel
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub

/** Live crew positions and the app update, on the started app against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveCrewAndUpdateTest {
    private val stub = BackendStub()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: RaceViewModel

    @Before
    fun start() {
        pointAppAt(stub)
        launchApp().let { (s, v) -> scenario = s; vm = v }
    }

    @After
    fun stop() = stub.close()

    private fun moveTo(latitude: Double, longitude: Double) {
        // Both view models read from this same LocationManager, so each fix reaches every device
        // that is sharing at that moment. idleMain then runs the delivery.
        val locations = shadowOf(app().getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idleMain()
    }

    /** Names and positions a device sees, with (me) on its own entry. */
    private fun seenBy(device: RaceViewModel) = device.crewMembers.value
        .map { "${it.name}${if (it.isCurrentDevice) " (me)" else ""} ${it.latitude},${it.longitude}" }.toSet()

    @Test
    fun twoDevicesSeeEachOther_stoppingStopsThePosts_andTheChoiceSurvivesARestart() {
        assertTrue(awaitResult { vm.register("Ana", "ana@club.org", "secreto1", UserRole.COORDINATOR, it) }.first)
        assertTrue(awaitResult { vm.saveCurrentRaceToServer(false, it) }.first)
        val link = awaitReport<ShareLinkResult> { vm.createShareLink("EDIT", it) }
        val crew = otherDevice("crew", stub.url)
        assertTrue(awaitResult { crew.openSharedRace(link.shareToken, it) }.first)

        // Fine location permission is granted before sharing is switched on.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        vm.setLiveLocationSharing(true)
        crew.setLiveLocationSharing(true)
        waitFor("sharing") { vm._isLiveLocationSharingEnabled.value && crew._isLiveLocationSharingEnabled.value }
        // The choice to share is written to app preferences under KEY_LIVE_LOCATION, which the
        // restart later relies on.
        assertTrue(appPrefs().getBoolean(RaceViewModel.KEY_LIVE_LOCATION, false))
        // Both devices are sharing, so both can post this first position.
        moveTo(-34.60, -58.38)
        crew.setLiveLocationSharing(false)
        waitFor("crew stopped") { !crew._isLiveLocationSharingEnabled.value }
        advanceClock(6000) // past the location request's interval
        // Only the owner is still sharing, so the owner's entry moves to -34.61,-58.39. The crew
        // entry stays at its last posted -34.6,-58.38, printed as a Double without the trailing
        // zero.
        moveTo(-34.61, -58.39)

        // each look lets the clock reach the next poll of the crew positions
        waitFor("owner's view") {
            advanceClock(RaceViewModel.CREW_POLL_INTERVAL_MS)
            seenBy(vm) == setOf("Ana (me) -34.61,-58.39", "Cuadrilla -34.6,-58.38")
        }
        waitFor("crew's view") { seenBy(crew) == setOf("Ana -34.61,-58.39", "Cuadrilla (me) -34.6,-58.38") }

        scenario.close()
        // The new activity's view model switches sharing back on from the stored preference.
        val restarted = launchApp().second
        waitFor("restarted sharing") { restarted._isLiveLocationSharingEnabled.value }
        restarted.setLiveLocationSharing(false)
        // Switching sharing off writes false to the preference, so the default true in this read
        // is not what satisfies the wait.
        waitFor("stopped") { !appPrefs().getBoolean(RaceViewModel.KEY_LIVE_LOCATION, true) }
    }

    @Test
    fun anUpdateAboveVersionTwoIsFound_butOneAtTwoIsNot() {
        // With BackendStub's initial latest version, the check reports no update.
        assertNull(awaitReport<AppUpdateInfo?> { vm.checkForAppUpdate(it) })
        stub.latestVersionCode = 3
        val update = awaitReport<AppUpdateInfo?> { vm.checkForAppUpdate(it) }!!
        assertEquals(3 to stub.apkUrl, update.versionCode to update.apkUrl)
    }

    @Test
    fun downloadReportsProgressAndWritesTheExactBytes_installGetsTheFileProviderUri_andAMissingFileIsAnError() {
        // The fixed seed 7 gives the same 300,000 random bytes on every run, and the written file
        // must match them byte for byte.
        stub.apk = Random(7).nextBytes(300_000)
        stub.latestVersionCode = 3
        val update = awaitReport<AppUpdateInfo?> { vm.checkForAppUpdate(it) }!!
        val errors = mutableListOf<String>()
        vm.downloadAppUpdate(app(), update) { errors += it }
        waitFor("download") { !vm._isDownloadingAppUpdate.value }
        assertEquals(1f, vm._updateDownloadProgress.value)
        // The pair is bytes received and total, both 300,000 once the download is done. Progress
        // reaches exactly 1f.
        assertEquals(300_000L to 300_000L, vm._updateDownloadBytes.value)
        assertArrayEquals(stub.apk, File(app().cacheDir, "updates/update.apk").readBytes())
        // After the download, the install intent is started with a content URI served by the app's
        // FileProvider for cache/updates/update.apk.
        val install = shadowOf(app()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
        assertEquals("content://${BuildConfig.APPLICATION_ID}.fileprovider/updates/update.apk", install.data.toString())
        assertTrue(errors.isEmpty())

        // A URL that BackendStub answers with 404 reports the HTTP code through the callback and
        // clears the downloading flag.
        vm.downloadAppUpdate(app(), update.copy(apkUrl = "${stub.url}/files/missing.apk")) { errors += it }
        waitFor("error") { errors.isNotEmpty() }
        assertEquals(listOf("Error al descargar la actualización: HTTP 404"), errors)
        assertFalse(vm._isDownloadingAppUpdate.value)
    }
}
