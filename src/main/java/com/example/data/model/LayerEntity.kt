package com.example.data.model

/**
 * Represents a custom Layer belonging to a race.
 */
data class LayerEntity(
    val id: Long = 0,
    val raceId: Long,
    val name: String,
    val iconKey: String,
    val colorHex: Long,
    val isVisible: Boolean = true,
    val isSystemDefault: Boolean = false,
    val orderIndex: Int = 0
)
