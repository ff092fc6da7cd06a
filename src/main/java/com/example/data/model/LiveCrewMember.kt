package com.example.data.model

/**
 * Contiene la información de la ubicación compartida en tiempo real de un miembro del equipo.
 */
data class LiveCrewMember(
    val deviceId: String,
    val name: String,
    val role: UserRole = UserRole.FIELD_CREW,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float = 0f,
    val lastSeenTimestamp: Long = System.currentTimeMillis(),
    val isCurrentDevice: Boolean = false
) {
    /**
     * Indica si la ubicación del compañero se considera 'viva' y reciente (menos de 15 min).
     */
    val isRecentlyActive: Boolean
        get() = (System.currentTimeMillis() - lastSeenTimestamp) < (15 * 60 * 1000)
}
