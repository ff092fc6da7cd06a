/*
 * Downloads an update APK while mirroring progress into view-model state, then starts installing
 * the downloaded file; download and install failures each reach onError with their own message.
 */
package com.example.ui.viewmodel

import android.content.Context
import com.example.data.model.AppUpdateInfo
import com.example.service.updater.AppUpdateManager

suspend fun RaceViewModel.downloadAndReportAppUpdate(
    context: Context,
    update: AppUpdateInfo,
    onError: (String) -> Unit,
) {
    val appResult = AppUpdateManager.downloadApk(
        context = context,
        downloadUrl = update.apkUrl,
        onProgress = { prog, downloaded, total ->
            _updateDownloadProgress.value = prog
            _updateDownloadBytes.value = downloaded to total
        }
    )
    // Cleared on both success and failure, before any install attempt.
    _isDownloadingAppUpdate.value = false
    appResult.onSuccess { file ->
        AppUpdateManager.installApk(context, file)
            .onFailure { e ->
                onError("No se pudo iniciar la instalación del APK: ${e.localizedMessage}")
            }
    }.onFailure { error ->
        onError("Error al descargar la actualización: ${error.localizedMessage}")
    }
}
