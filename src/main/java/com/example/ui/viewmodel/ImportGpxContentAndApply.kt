/*
 * Parses GPX text and applies the resulting geometry with a fixed description.
 */
package com.example.ui.viewmodel

import com.example.service.gpx.GpxService

suspend fun RaceViewModel.importGpxContentAndApply(gpxContent: String) {
    try {
        val geoResult = GpxService.parseGpx(gpxContent)
        applyParsedGeoResult(geoResult, "Importado desde archivo GPX")
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
