package com.example.data.model

/**
 * Metadata describing an available app update and where to download its APK.
 */
data class AppUpdateInfo(
    val versionCode: Int = 0,
    val versionName: String = "",
    val apkUrl: String = "https://updates.example/app.apk",
    val title: String = "Nueva actualización disponible",
    val releaseNotes: String = "",
    val forceUpdate: Boolean = false,
    val apkSizeBytes: Long = 0L,
    val apkUpdatedAt: Long? = null
)
