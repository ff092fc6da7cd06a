/*
 * Converts between latitude/longitude and Web Mercator world pixels at a fractional zoom. The
 * world is 256·2^zoom pixels square, with (0,0) at the north-west corner. It also finds the route
 * segment nearest a screen point and sums route lengths on a sphere. latLonToWorldPoint and
 * worldPointToLatLon invert each other within the clamped latitude range, so a position can be
 * projected, shifted in pixels and projected back.
 */
package com.example.ui.map

import com.example.data.model.LatLng
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt

/**
 * Web Mercator projection on 256-px tiles: world pixels at a (fractional) zoom level, and
 * great-circle distances.
 */
object MapMath {
    private const val TILE_SIZE = 256.0
    /**
     * The latitude at which the projected world is square. Inputs beyond it are clamped, because
     * the y formula diverges at ±90°.
     */
    private const val MAX_LATITUDE = 85.05112878
    private const val EARTH_RADIUS_KM = 6371.0

    fun latLonToWorldPoint(latLng: LatLng, zoom: Double): Pair<Double, Double> {
        // At zoom 0 the world is 256 px wide; at zoom 1.5 it is 256·2^1.5 ≈ 724 px.
        val worldSize = TILE_SIZE * 2.0.pow(zoom)
        val sinLat = sin(Math.toRadians(latLng.latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE)))
        val x = (latLng.longitude + 180.0) / 360.0 * worldSize
        // The equator maps to worldSize/2, and northern latitudes get smaller y.
        val y = (0.5 - ln((1 + sinLat) / (1 - sinLat)) / (4 * PI)) * worldSize
        return x to y
    }

    fun worldPointToLatLon(x: Double, y: Double, zoom: Double): LatLng {
        val worldSize = TILE_SIZE * 2.0.pow(zoom)
        val longitude = x / worldSize * 360.0 - 180.0
        val latitude = Math.toDegrees(atan(sinh(PI * (1 - 2 * y / worldSize))))
        return LatLng(latitude, longitude)
    }

    /**
     * Index i of the segment points[i]..points[i + 1] nearest to (x, y), if it is within
     * maxDistance; null otherwise.
     */
    fun findClosestSegment(x: Float, y: Float, points: List<Pair<Float, Float>>, maxDistance: Float): Int? {
        var closest: Int? = null
        // Starting at maxDistance makes it the cutoff. Because the comparison is <=, a tie goes to
        // the later segment.
        var closestDistance = maxDistance
        // Fewer than two points give an empty range, so the result is null.
        for (i in 0 until points.size - 1) {
            val (ax, ay) = points[i]
            val (bx, by) = points[i + 1]
            val dx = bx - ax
            val dy = by - ay
            val lengthSq = dx * dx + dy * dy
            // t is the point's projection onto the segment, clamped to its ends, and a zero-length
            // segment uses a. For example, with a=(0,0), b=(10,0) and the point (15,3), t clamps
            // to 1 and the distance is √34 ≈ 5.83.
            val t = if (lengthSq == 0f) 0f else (((x - ax) * dx + (y - ay) * dy) / lengthSq).coerceIn(0f, 1f)
            val px = ax + t * dx - x
            val py = ay + t * dy - y
            val distance = sqrt(px * px + py * py)
            if (distance <= closestDistance) {
                closest = i
                closestDistance = distance
            }
        }
        return closest
    }

    /** Sum of the haversine distances between consecutive points. */
    fun calculateTotalDistanceKm(points: List<LatLng>): Double = points.zipWithNext { a, b ->
        val dLat = Math.toRadians(b.latitude - a.latitude)
        val dLon = Math.toRadians(b.longitude - a.longitude)
        val h = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) * sin(dLon / 2).pow(2)
        // Haversine great-circle distance. An empty or single-point list sums to 0.
        2 * EARTH_RADIUS_KM * asin(sqrt(h))
    }.sum()
}
