package com.example.data.model

/**
 * Represents an authenticated User.
 */
data class AuthUser(
    val id: Long = 0,
    val name: String = "",
    val email: String = "",
    val role: String = "COORDINATOR"
)
