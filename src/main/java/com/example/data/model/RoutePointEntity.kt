package com.example.data.model

/**
 * One vertex of a race route; splitKm is the distance from the start up to this point.
 */
data class RoutePointEntity(
    val id: Long = 0,
    val raceId: Long,
    val sequence: Int,
    val latitude: Double,
    val longitude: Double,
    val elevation: Double = 0.0,
    val splitKm: Double = 0.0,
    val label: String = ""
)
