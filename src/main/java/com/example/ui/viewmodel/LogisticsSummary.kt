/*
 * Holds logistics counts and percentages in an immutable data class, with every field defaulting
 * to zero, so LogisticsSummary() with no arguments gives an empty summary.
 */
package com.example.ui.viewmodel

data class LogisticsSummary(
    val totalItems: Int = 0,
    val totalPoints: Int = 0,
    val totalPlaced: Int = 0,
    val placedPoints: Int = 0,
    val totalPending: Int = 0,
    val pendingPoints: Int = 0,
    val totalRemoved: Int = 0,
    val removedPoints: Int = 0,
    val totalToWithdraw: Int = 0,
    val toWithdrawPoints: Int = 0,
    val placementPercent: Float = 0f,
    val removalPercent: Float = 0f
)
