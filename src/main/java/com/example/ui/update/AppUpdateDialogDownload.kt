/*
 * Packages the start of an app update download as a suspending function object, so callers can
 * invoke it like a lambda with a coroutine scope.
 */
package com.example.ui.update

import com.example.core.model.AppConfig
import com.example.core.update.AppUpdateDownloader
import kotlinx.coroutines.CoroutineScope

internal class AppUpdateDialogDownload(
    private val downloader: AppUpdateDownloader,
    private val appConfig: AppConfig,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
    // Ignores the scope and hands the configured update URL and latest version to the downloader.
    downloader.startDownload(appConfig.updateUrl, appConfig.latestVersion)
}
}
