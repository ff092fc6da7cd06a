package com.example.service.gpx

import com.example.data.model.ItemStatus

/**
 * Parsed item representation from GPX.
 */
data class ParsedGpxWaypoint(
    val title: String,
    val description: String,
    val layerName: String,
    val latitude: Double,
    val longitude: Double,
    val status: ItemStatus
)
