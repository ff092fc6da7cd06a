package com.example.service.gpx

import com.example.data.model.LatLng

/**
 * Parsed representation of a GPX file.
 */
data class ParsedGpxResult(
    val name: String,
    val routePoints: List<LatLng>,
    val waypoints: List<ParsedGpxWaypoint>
)
