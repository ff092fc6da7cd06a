package com.example.data.model

/**
 * The logged-in account: the backend it belongs to, its access token and its user.
 */
data class UserSession(
    val isLoggedIn: Boolean = false,
    val accessToken: String = "",
    val serverUrl: String = "",
    val user: AuthUser? = null
)
