/*
 * On non-TV devices with Android 13 or later, asks for the notification permission if it is not
 * yet granted, then refreshes matches without waiting for the user's answer.
 */
package com.example

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat
import com.example.core.data.MatchRepository

suspend fun requestNotificationPermission(
    isTvDevice: Boolean,
    context: Context,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    matchRepository: MatchRepository
) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older versions
    // need no request.
    if (!isTvDevice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    matchRepository.refreshAll(false)
}
