/*
 * Holds one item on a race layer as an immutable record: position, quantity, status and
 * timestamps, plus prior coordinates, a move flag and crew notes for tracing relocations, and
 * optional photo references.
 */
package com.example.data.model

/**
 * createdAt defaults to the clock when the object is built, so copy() keeps the earlier value
 * while a new instance takes the current time.
 */
data class LayerItemEntity(
    val id: Long = 0,
    val raceId: Long,
    val layerId: Long,
    val title: String,
    val description: String = "",
    val latitude: Double,
    val longitude: Double,
    val quantity: Int = 1,
    val unit: String = "unidades",
    val status: ItemStatus = ItemStatus.PENDIENTE,
    val placedAt: Long? = null,
    val removedAt: Long? = null,
    val notes: String = "",
    val routeKmReference: Double? = null,
    val createdAt: Long = System.currentTimeMillis(),
    
    // Trazabilidad y modificación de posición
    val originalLatitude: Double? = null,
    val originalLongitude: Double? = null,
    val hasMoved: Boolean = false,
    val moveReason: String = "",
    val updatedByCrew: String = "",
    val lastModifiedAt: Long? = null,
    
    // Evidencias en imagen
    val photoUri: String? = null,
    val photoData: String? = null
)
