/*
 * Decides, after a short delay, whether to show a reward ad; it skips one check after an ad
 * redirect and saves the show time so ads appear at most every three minutes.
 */
package com.example

import android.content.SharedPreferences
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.example.core.model.Match
import kotlinx.coroutines.delay

suspend fun checkRewardAd(
    sharedPrefs: SharedPreferences,
    isTvDevice: Boolean,
    lastRewardAdTimestamp: MutableLongState,
    isForcedUpdateActive: MutableState<Boolean>,
    showUpdateDialog: MutableState<Boolean>,
    selectedMatch: MutableState<Match?>,
    showRewardAd: MutableState<Boolean>
) {
    delay(800)
    // Clearing the pending flag here means only the first check after a redirect is skipped.
    if (sharedPrefs.getBoolean("is_ad_redirect_pending", false)) {
        sharedPrefs.edit().putBoolean("is_ad_redirect_pending", false).apply()
        return
    }

    val now = System.currentTimeMillis()
    // 3 * 60 * 1000 is 180000 ms, so an ad last shown at 0 stays hidden for a check at 170000.
    if (now - lastRewardAdTimestamp.longValue >= 3 * 60 * 1000L &&
        !isForcedUpdateActive.value &&
        !showUpdateDialog.value &&
        !isTvDevice &&
        selectedMatch.value == null
    ) {
        showRewardAd.value = true
        lastRewardAdTimestamp.longValue = now
        sharedPrefs.edit().putLong("last_reward_ad_timestamp", now).apply()
    }
}
