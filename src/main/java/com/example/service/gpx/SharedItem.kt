/*
 * Holds one item's position, quantity, unit, status and notes as an immutable value, with optional
 * original coordinates and move details.
 */
package com.example.service.gpx

import com.example.data.model.ItemStatus

/**
 * Being a data class, it compares by value, and its last six properties have defaults, so callers
 * may leave them out.
 */
data class SharedItem(
    val layerOriginalId: Long,
    val title: String,
    val description: String,
    val latitude: Double,
    val longitude: Double,
    val quantity: Int,
    val unit: String,
    val status: ItemStatus,
    val notes: String,
    val originalLatitude: Double? = null,
    val originalLongitude: Double? = null,
    val hasMoved: Boolean = false,
    val moveReason: String = "",
    val updatedByCrew: String = "",
    val lastModifiedAt: Long? = null
)
