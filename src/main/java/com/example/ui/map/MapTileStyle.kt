package com.example.ui.map

/**
 * A tile layer: its URL under the tile server's base URL ({base}, {z}, {x}, {y}).
 */
enum class MapTileStyle(val urlTemplate: String) {
    STANDARD("{base}/{z}/{x}/{y}.png")
}
