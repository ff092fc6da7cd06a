package com.example.data.model

/**
 * Role of a user or crew member; the names travel to the backend as they are.
 */
enum class UserRole {
    COORDINATOR,
    FIELD_CREW
}
