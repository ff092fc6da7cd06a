/*
 * Fills an empty database with one blank race and seven layer categories that belong to it. It
 * first asks RaceDao for the race count and stops if any race exists. Otherwise it inserts the
 * race and uses the id returned by that insert as the raceId of every layer, which then go to
 * LayerDao in one batch. The race must be inserted before the layers, because the layers need its
 * generated id. Any exception along the way is printed and not rethrown, so the caller returns
 * normally either way.
 */
package com.example.data.local

import com.example.data.model.LayerEntity
import com.example.data.model.RaceEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object InitialDataSeeder {

    suspend fun seedInitialData(database: AppDatabase) {
        try {
            val raceDao = database.raceDao()
            val count = raceDao.getRaceCount()
            // Seeding happens only while the races table is empty; once a single race exists,
            // whether seeded or user-made, every later call inserts nothing.
            if (count > 0) return

            val layerDao = database.layerDao()

            // Create a blank race for the user to design
            val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

            // The date is stored as a yyyy-MM-dd string formatted with Locale.US so its digits are
            // ASCII. Strings in this format sort in calendar order, which the date DESC ordering
            // in RaceDao depends on.
            val newUserRace = RaceEntity(
                name = "Mi Primer Circuito",
                description = "Circuito en blanco listo para diseñar.",
                date = currentDate,
                totalDistanceKm = 0.0,
                isDefault = true
            )
            // Room returns the new row id from this insert, and each layer below uses it as
            // raceId.
            val newRaceId = raceDao.insertRace(newUserRace)

            // Define standard practical layer categories
            val defaultLayers = listOf(
                LayerEntity(raceId = newRaceId, name = "Vallas de Contención", iconKey = "barrier", colorHex = 0xFFE65100, isSystemDefault = true, orderIndex = 0),
                LayerEntity(raceId = newRaceId, name = "Conos de Señalización", iconKey = "cone", colorHex = 0xFFFF8F00, isSystemDefault = true, orderIndex = 1),
                LayerEntity(raceId = newRaceId, name = "Personal & Seguridad", iconKey = "staff", colorHex = 0xFF1976D2, isSystemDefault = true, orderIndex = 2),
                LayerEntity(raceId = newRaceId, name = "Puestos de Hidratación", iconKey = "water", colorHex = 0xFF0288D1, isSystemDefault = true, orderIndex = 3),
                LayerEntity(raceId = newRaceId, name = "Médicos & Ambulancias", iconKey = "medical", colorHex = 0xFFD32F2F, isSystemDefault = true, orderIndex = 4),
                LayerEntity(raceId = newRaceId, name = "Puntos Cronometraje", iconKey = "timing", colorHex = 0xFF7B1FA2, isSystemDefault = true, orderIndex = 5),
                LayerEntity(raceId = newRaceId, name = "Cartelería & Señalética", iconKey = "sign", colorHex = 0xFF388E3C, isSystemDefault = true, orderIndex = 6)
            )
            // orderIndex 0 to 6 fixes the order in which the layer queries list these categories.
            layerDao.insertLayers(defaultLayers)
        } catch (e: Exception) {
            // The error is only printed; nothing is rethrown and no value tells the caller whether
            // seeding succeeded.
            e.printStackTrace()
        }
    }
}
