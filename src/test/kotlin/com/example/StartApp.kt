package com.example

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.BackendStub

/**
 * The README's start command (not a test: no test name pattern matches it): starts the stand-ins of
 * stubs/, launches MainActivity under Robolectric with its settings pointed at them, prints what the
 * screen shows and writes target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        BackendStub().use { stub ->
            pointAppAt(stub)
            val (scenario, viewModel) = launchApp()
            compose.waitUntil(20_000) { stub.tileRequests.isNotEmpty() && cachedTiles() >= stub.tileRequests.size }
            compose.waitForIdle()
            println("Selected race: ${viewModel.currentRace.value?.name}; layers: ${viewModel.layers.value.joinToString { it.name }}")
            println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
            val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
            out.outputStream().use { captureScreen(scenario).compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${out.absolutePath}")
        }
    }
}
