package com.example.ui.map

/**
 * What the map shows: its center and its (fractional) zoom level.
 */
data class MapViewportState(
    val centerLat: Double,
    val centerLon: Double,
    val zoom: Double
)
