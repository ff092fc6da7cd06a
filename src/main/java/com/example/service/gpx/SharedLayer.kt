/*
 * Immutable value holding a layer's id, name, icon key and colour stored as a Long.
 */
package com.example.service.gpx

data class SharedLayer(
    val originalId: Long,
    val name: String,
    val iconKey: String,
    val colorHex: Long
)
