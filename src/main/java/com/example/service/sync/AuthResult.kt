package com.example.service.sync

import com.example.data.model.AuthUser

/**
 * Outcome of a login or registration; user and tokens are set only on success.
 */
data class AuthResult(
    val success: Boolean,
    val message: String,
    val user: AuthUser? = null,
    val accessToken: String = "",
    val refreshToken: String = ""
)
