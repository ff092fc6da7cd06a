package com.example.data.model

/**
 * A race (circuit) with its route distance; columns follow the `races` table.
 */
data class RaceEntity(
    val id: Long = 0,
    val name: String,
    val description: String,
    val date: String,
    val totalDistanceKm: Double,
    val isDefault: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
