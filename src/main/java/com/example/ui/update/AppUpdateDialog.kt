/*
 * Offers the configured latest version and drives an AppUpdateDownloader through its progress,
 * error and downloadedFile flows, collected as Compose state. The confirm button launches
 * AppUpdateDialogDownload in the dialog's coroutine scope. When a file has been downloaded but
 * package installs are not allowed, the dialog opens the unknown-sources settings and sets
 * installPending. A lifecycle observer then installs the file on the next resume once permission
 * has been granted.
 */
package com.example.ui.update

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.core.model.AppConfig
import com.example.core.update.AppUpdateDownloader
import com.example.ui.theme.HelyLiveRed
import kotlinx.coroutines.launch

/**
 * Offers the config's latest version. A forced update cannot be dismissed and has no "Later".
 */
@Composable
fun AppUpdateDialog(config: AppConfig, currentVersion: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Remembered without a key, so one downloader serves the whole life of the dialog. It gets the
    // application context rather than the activity.
    val downloader = remember { AppUpdateDownloader(context.applicationContext) }
    // Coroutines launched from this scope are cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    val progress by downloader.progress.collectAsState()
    val error by downloader.error.collectAsState()
    val downloaded by downloader.downloadedFile.collectAsState()
    val force = config.isForceUpdate
    var installPending by remember { mutableStateOf(false) }

    // The app may not install packages yet: send the user to "install unknown apps" and start the
    // installer when they come back.
    LaunchedEffect(downloaded) {
        // Runs again each time downloadedFile changes, and acts only when a file exists and
        // installs are not yet allowed.
        if (downloaded != null && !downloader.canInstallPackages()) {
            installPending = true
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer reads downloadedFile.value and installPending when each event fires, so it sees
    // current values rather than those from registration.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            val file = downloader.downloadedFile.value
            // If the user comes back without granting permission, installPending stays true and
            // the next resume checks again.
            if (event == Lifecycle.Event.ON_RESUME && installPending && file != null && downloader.canInstallPackages()) {
                // Cleared before installing so a later resume does not start a second install of
                // the same file.
                installPending = false
                downloader.installApk(file)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returns the DisposableEffectResult whose dispose runs when the lifecycle owner changes
        // or the dialog leaves composition.
        OnDisposeEffect(lifecycleOwner, observer)
    }

    // When forced, the dismiss request is ignored and back press and outside taps are turned off,
    // so the dialog can only be left through an update.
    AlertDialog(
        onDismissRequest = { if (!force) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = !force, dismissOnClickOutside = !force),
        title = { Text(if (force) "Update Required" else "Update Available", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text("Current version: $currentVersion")
                Text("Latest version: ${config.latestVersion}")
                // A null progress means no download has started. A value of 45 draws the bar at
                // 0.45 and reads "Downloading... 45%"; 100 reads "Download complete".
                progress?.let {
                    Spacer(modifier = Modifier.height(10.dp))
                    LinearProgressIndicator(progress = { it / 100f }, modifier = Modifier.fillMaxWidth())
                    Text(if (it < 100) "Downloading... $it%" else "Download complete", fontSize = 12.sp)
                }
                error?.let {
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(it, color = HelyLiveRed, fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            Button(
                // The first download and a retry after an error make the same call.
                onClick = { scope.launch(block = AppUpdateDialogDownload(downloader, config)) },
                enabled = progress == null,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF14B8A6))
            ) {
                Text(if (error != null) "Retry" else "Update now")
            }
        },
        dismissButton = if (force) null else {
            { TextButton(onClick = onDismiss) { Text("Later") } }
        }
    )
}
