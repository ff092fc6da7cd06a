package com.example

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.core.view.captureToBitmapAsync
import com.example.data.local.AppDatabase
import com.example.data.repository.RaceRepository
import com.example.ui.viewmodel.RaceViewModel
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub

/** Helpers that start the app as a launcher does, with its settings pointed at the stand-ins of stubs/. */

fun app(): Application = ApplicationProvider.getApplicationContext()

fun appPrefs(): SharedPreferences = app().getSharedPreferences(RaceViewModel.PREFS_NAME, Context.MODE_PRIVATE)

/** Settings written before the start: the stand-in's tiles, and its backend unless [withServer] is false. */
fun pointAppAt(stub: BackendStub, withServer: Boolean = true, autoSync: Boolean = false) {
    // FileProvider keeps its roots in a static cache, which would still hold an earlier test's data directory
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    appPrefs().edit().putString(RaceViewModel.KEY_TILE_SERVER, stub.tileServerUrl)
        .putString(RaceViewModel.KEY_SERVER_URL, if (withServer) stub.url else "")
        .putBoolean(RaceViewModel.KEY_AUTO_SYNC, autoSync).commit()
}

/** Launches MainActivity and waits until it has selected its start race. */
fun launchApp(): Pair<ActivityScenario<MainActivity>, RaceViewModel> {
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    lateinit var viewModel: RaceViewModel
    scenario.onActivity { viewModel = it.viewModel }
    waitFor("start race") { viewModel.currentRace.value != null && viewModel.layers.value.isNotEmpty() }
    return scenario to viewModel
}

/** Another install of the app on another device: its own database and preferences. */
fun otherDevice(name: String, serverUrl: String): RaceViewModel {
    val database = AppDatabase.build(app(), "$name.db")
    val prefs = app().getSharedPreferences(name, Context.MODE_PRIVATE)
    prefs.edit().putString(RaceViewModel.KEY_SERVER_URL, serverUrl).putBoolean(RaceViewModel.KEY_AUTO_SYNC, false).commit()
    return RaceViewModel(app(), database, RaceRepository(database), prefs)
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Lets the app's clock (and its delays) move on. */
fun advanceClock(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun waitFor(what: String, condition: () -> Boolean) {
    repeat(2000) {
        idleMain()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out waiting for $what")
}

/** Runs a job that reports through a callback and waits for its report. */
fun <T> awaitReport(start: ((T) -> Unit) -> Unit): T {
    val reports = mutableListOf<T>()
    start { reports += it }
    waitFor("report") { reports.isNotEmpty() }
    return reports.first()
}

fun awaitResult(start: ((Boolean, String) -> Unit) -> Unit): Pair<Boolean, String> =
    awaitReport { report -> start { ok, message -> report(ok to message) } }

fun <T> read(block: suspend () -> T): T = runBlocking { block() }

/** The activity's window as drawn (needs @GraphicsMode(NATIVE)). */
fun captureScreen(scenario: ActivityScenario<MainActivity>): android.graphics.Bitmap {
    lateinit var future: java.util.concurrent.Future<android.graphics.Bitmap>
    scenario.onActivity { future = it.window.decorView.captureToBitmapAsync() }
    idleMain()
    return future.get(10, java.util.concurrent.TimeUnit.SECONDS)
}

/** Tiles in the map's disk cache. */
fun cachedTiles(): Int = java.io.File(app().cacheDir, "tiles").walk().count { it.isFile }
