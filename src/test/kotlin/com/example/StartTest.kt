/*
 * Checks first-start seeding against the stub with withServer = false. A fresh launch must show
 * the seeded race "Mi Primer Circuito", and the view model must list its seven layers in the fixed
 * order below. The first scenario is then closed and the app launched again. The database must
 * still hold one race, and the current race must still have seven layers, so the second start
 * added neither.
 */
package com.example

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val stub = BackendStub()

    @After
    fun tearDown() = stub.close()

    @Test
    fun freshInstallShowsSeededRaceWithItsSevenLayers_andASecondStartSeedsNothing() {
        pointAppAt(stub, withServer = false)
        val (scenario, viewModel) = launchApp()
        compose.onNodeWithText("Mi Primer Circuito").assertExists()
        val seededOrder = listOf(
            "Vallas de Contención", "Conos de Señalización", "Personal & Seguridad", "Puestos de Hidratación",
            "Médicos & Ambulancias", "Puntos Cronometraje", "Cartelería & Señalética"
        )
        assertEquals(seededOrder, viewModel.layers.value.map { it.name })
        scenario.close()

        val (_, again) = launchApp()
        assertEquals(1, read { again.database.raceDao().getRaceCount() })
        assertEquals(7, read { again.repository.getLayersList(again.currentRace.value!!.id) }.size)
    }
}
