package com.example.service.updater

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.example.BuildConfig
import com.example.data.model.AppUpdateInfo
import com.example.service.sync.RemoteSyncEngine
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Finds, downloads and installs a newer APK of the app published by the backend.
 */
object AppUpdateManager {

    /** The backend's newest version, when its versionCode is above this build's; null otherwise or on failure. */
    suspend fun checkForUpdate(apiUrl: String): AppUpdateInfo? = withContext(Dispatchers.IO) {
        try {
            val json = RemoteSyncEngine.callApi(apiUrl, "app_version")
            val info = AppUpdateInfo(
                versionCode = json.getInt("version_code"),
                versionName = json.optString("version_name"),
                apkUrl = json.getString("apk_url"),
                title = json.optString("title", AppUpdateInfo().title),
                releaseNotes = json.optString("release_notes"),
                forceUpdate = json.optBoolean("force_update", false),
                apkSizeBytes = json.optLong("apk_size_bytes", 0L),
                apkUpdatedAt = if (json.has("apk_updated_at")) json.getLong("apk_updated_at") else null
            )
            info.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Streams the APK into the app's cache (updates/, shared by the FileProvider), reporting the
     * fraction done (0..1), the bytes read and the total (0 when the server gives no length).
     */
    suspend fun downloadApk(
        context: Context,
        downloadUrl: String,
        onProgress: (Float, Long, Long) -> Unit
    ): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            val connection = URL(downloadUrl).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 9000
                connection.readTimeout = 30000
                if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
                val total = connection.contentLengthLong.coerceAtLeast(0L)
                val target = File(File(context.cacheDir, "updates").apply { mkdirs() }, "update.apk")
                var downloaded = 0L
                connection.inputStream.use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(16 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            onProgress(if (total > 0) downloaded.toFloat() / total else 0f, downloaded, total)
                        }
                    }
                }
                onProgress(1f, downloaded, total)
                target
            } finally {
                connection.disconnect()
            }
        }
    }

    /** Hands the downloaded APK to the package installer through the app's FileProvider. */
    fun installApk(context: Context, file: File): Result<Unit> = runCatching {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
