package com.example.data.local

import com.example.data.model.LayerEntity
import com.example.data.model.RaceEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Creates first-run data once: a blank race with its standard set of layers.
 */
object InitialDataSeeder {

    suspend fun seedInitialData(database: AppDatabase) {
        try {
            val raceDao = database.raceDao()
            val count = raceDao.getRaceCount()
            // Any existing race, not only the seeded one, skips seeding, so repeated calls never
            // duplicate rows.
            if (count > 0) return

            val layerDao = database.layerDao()

            // Create a blank race for the user to design
            var currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

            val newUserRace = RaceEntity(
                title = "Mi Primer Circuito",
                description = "Circuito en blanco listo para diseñar.",
                date = currentDate,
                targetDistanceKm = 0.0,
                isDefault = true
            )
            // The returned row id links the layers to this race, so the race must be inserted
            // before them.
            val newRaceId = raceDao.insertRace(newUserRace)

            // Define standard practical layer categories
            val defaultLayers = listOf(
                LayerEntity(raceId = newRaceId, name = "Vallas de Contención", type = "barrier", colorCode = 0xFFE65100, isSystem = true, sortOrder = 0),
                LayerEntity(raceId = newRaceId, name = "Conos de Señalización", type = "cone", colorCode = 0xFFFF8F00, isSystem = true, sortOrder = 1),
                LayerEntity(raceId = newRaceId, name = "Personal & Seguridad", type = "staff", colorCode = 0xFF1976D2, isSystem = true, sortOrder = 2),
                LayerEntity(raceId = newRaceId, name = "Puestos de Hidratación", type = "water", colorCode = 0xFF0288D1, isSystem = true, sortOrder = 3),
                LayerEntity(raceId = newRaceId, name = "Médicos & Ambulancias", type = "medical", colorCode = 0xFFD32F2F, isSystem = true, sortOrder = 4),
                LayerEntity(raceId = newRaceId, name = "Puntos Cronometraje", type = "timing", colorCode = 0xFF7B1FA2, isSystem = true, sortOrder = 5),
                LayerEntity(raceId = newRaceId, name = "Cartelería & Señalética", type = "sign", colorCode = 0xFF388E3C, isSystem = true, sortOrder = 6)
            )
            // sortOrder 0 to 6 fixes the order in which the layer queries list these categories.
            layerDao.insertLayers(defaultLayers)
        } catch (e: Exception) {
            // Errors are printed and not rethrown, so callers cannot tell whether seeding
            // happened.
            e.printStackTrace()
        }
    }
}
