/*
 * Serves map tiles from three tiers: an in-memory LRU of decoded bitmaps, PNG files under cacheDir
 * at style/zoom/x/y.png, and an HTTP download from the configured server. Bytes are written to
 * disk only after they decode as a bitmap, and the bitmap then goes into memory. Later calls for
 * the same key therefore skip both disk and network.
 */
package com.example.ui.map

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import com.example.BuildConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches 256-px map tiles from the tile server at [baseUrl] (a setting), keeping them in memory
 * and on disk under [cacheDir].
 */
class MapTileProvider(private val cacheDir: File, private val baseUrl: String) {
    /**
     * sizeOf is not overridden, so the limit counts entries, not bytes: at most 96 tiles.
     */
    private val memoryCache = LruCache<String, Bitmap>(96)

    /** The tile, or null when it can't be had. */
    suspend fun getTile(zoom: Int, x: Int, y: Int, style: MapTileStyle): Bitmap? = withContext(Dispatchers.IO) {
        val key = "${style.name}/$zoom/$x/$y"
        memoryCache.get(key)?.let { return@withContext it }
        val file = File(cacheDir, "$key.png")
        // Disk is tried before the network. A failed download returns null and caches nothing.
        val bytes = if (file.exists()) file.readBytes() else download(style, zoom, x, y) ?: return@withContext null
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@withContext null
        // Only freshly downloaded bytes are written. A file that already exists is never
        // rewritten.
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
        }
        memoryCache.put(key, bitmap)
        bitmap
    }

    private fun download(style: MapTileStyle, zoom: Int, x: Int, y: Int): ByteArray? = try {
        val url = style.urlTemplate.replace("{base}", baseUrl.trim().removeSuffix("/"))
            .replace("{z}", zoom.toString()).replace("{x}", x.toString()).replace("{y}", y.toString())
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            // The request names the app by its id and version.
            connection.setRequestProperty("User-Agent", "${BuildConfig.APPLICATION_ID}/${BuildConfig.VERSION_NAME}")
            // Only status 200 yields bytes. Any other status or any exception yields null.
            if (connection.responseCode == 200) connection.inputStream.use { it.readBytes() } else null
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        null
    }

    companion object {
        const val DEFAULT_TILE_SERVER = "https://tile.openstreetmap.org"
    }
}
