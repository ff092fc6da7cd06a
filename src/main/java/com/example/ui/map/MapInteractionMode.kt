package com.example.ui.map

/**
 * VIEW pans, zooms and selects; DRAW_ROUTE also adds, moves and removes route vertices.
 */
enum class MapInteractionMode {
    VIEW,
    DRAW_ROUTE
}
