/*
 * Bundles a race's name, description, text date, distance, route points, layers and items into one
 * immutable value.
 */
package com.example.service.gpx

import com.example.data.model.LatLng

data class SharedRaceData(
    val name: String,
    val description: String,
    val date: String,
    val distanceKm: Double,
    val points: List<LatLng>,
    val layers: List<SharedLayer>,
    val items: List<SharedItem>
)
