package com.example.data.model

/**
 * A geographic position in degrees.
 */
data class LatLng(
    val latitude: Double,
    val longitude: Double
)
