package com.example.ui.map

import android.graphics.Bitmap
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads a single map tile via the [MapTileProvider] and stores the resulting
 * [Bitmap] in [loadedTiles] under [tileKey] on [Dispatchers.Main].
 */
suspend fun loadTileIntoCache(
    tileProvider: MapTileProvider,
    zoomInt: Int,
    tx: Int,
    ty: Int,
    mapTileStyle: MapTileStyle,
    loadedTiles: SnapshotStateMap<String, Bitmap>,
    tileKey: String
) {
    // The store runs on Dispatchers.Main. A null tile writes nothing, so any existing entry under
    // tileKey stays as it was.
    val bmp = tileProvider.getTile(zoomInt, tx, ty, mapTileStyle)
    if (bmp != null) {
        withContext(Dispatchers.Main) { loadedTiles[tileKey] = bmp }
    }
}
