package com.example.ui.update

import com.example.core.model.AppConfig
import com.example.core.update.AppUpdateDownloader
import kotlinx.coroutines.CoroutineScope

/**
 * Makes the same download call as AppUpdateDialogStartDownload and likewise leaves the scope
 * argument unused.
 */
internal class AppUpdateDialogRetryDownload(
    private val downloader: AppUpdateDownloader,
    private val appConfig: AppConfig,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
    downloader.startDownload(appConfig.updateUrl, appConfig.latestVersion)
}
}
