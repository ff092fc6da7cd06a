/*
 * Carries a share-link outcome; token and URL default blank, permission to VIEW.
 */
package com.example.service.sync

data class ShareLinkResult(
    val success: Boolean,
    val message: String,
    val shareToken: String = "",
    val shareUrl: String = "",
    val permission: String = "VIEW",
    val serverRaceId: Long? = null
)
