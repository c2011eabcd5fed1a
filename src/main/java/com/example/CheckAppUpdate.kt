/*
 * Shows the update dialog when the loaded config reports a version mismatch or a newer version,
 * and also marks the update as forced when the config requires it.
 */
package com.example

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.core.model.AppConfig

suspend fun checkAppUpdate(
    currentVersion: String,
    appConfig: State<AppConfig?>,
    isForcedUpdateActive: MutableState<Boolean>,
    showUpdateDialog: MutableState<Boolean>
) {
    // If no config has loaded yet, no dialog is shown.
    val config = appConfig.value ?: return
    if (config.hasVersionMismatch(currentVersion) || config.isUpdateAvailable(currentVersion)) {
        if (config.isForceUpdate) {
            isForcedUpdateActive.value = true
            showUpdateDialog.value = true
        } else {
            showUpdateDialog.value = true
        }
    }
}
