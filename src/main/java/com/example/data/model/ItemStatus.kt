package com.example.data.model

/**
 * Represents whether a Variable Item is pending, placed or removed.
 */
enum class ItemStatus(val label: String, val colorHex: Long) {
    /**
     * Colors are ARGB longs; the leading FF alpha byte keeps each fully opaque.
     */
    PENDIENTE("Pendiente", 0xFFFFA000), // Amber
    COLOCADA("Colocada", 0xFF10B981),   // Green
    RETIRADA("Retirada", 0xFF6366F1);   // Indigo

    /** Returns the next item status in rotation cycle: PENDIENTE -> COLOCADA -> RETIRADA -> PENDIENTE */
    fun nextStatus(): ItemStatus = when (this) {
        PENDIENTE -> COLOCADA
        COLOCADA -> RETIRADA
        // Wraps back, so repeated calls cycle endlessly.
        RETIRADA -> PENDIENTE
    }
}
