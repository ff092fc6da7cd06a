/*
 * Orders route points by ascending sequence, for use with sorting calls that take a Comparator.
 */
package com.example.service.sync

import com.example.data.model.RoutePointEntity

class RoutePointSequenceComparator : Comparator<RoutePointEntity> {
    override fun compare(a: RoutePointEntity, b: RoutePointEntity): Int {
        return compareValues(a.sequence, b.sequence)
    }
}
