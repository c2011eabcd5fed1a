package com.example.core.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AppConfig(
    @Json(name = "latest_version") val latestVersion: String = "1.0.0",
    @Json(name = "force_update") val rawForceUpdate: Any? = null,
    @Json(name = "update_url") val updateUrl: String = ""
) {
    /**
     * Booleans pass through, strings count only if they trim to "true" in any case, and numbers
     * count only if their integer part is 1, so 1.9 is true. Anything else, including null, is
     * false.
     */
    val isForceUpdate: Boolean
        get() = when (val v = rawForceUpdate) {
            is Boolean -> v
            is String -> v.trim().equals("true", ignoreCase = true)
            is Number -> v.toInt() == 1
            else -> false
        }

    /** Returns true if the configs version is different from the installed version at all */
    fun hasVersionMismatch(currentVersion: String): Boolean {
        // A leading "v" or "V" is ignored, so "v1.2" and "1.2" compare equal.
        val cleanCurrent = currentVersion.trim().removePrefix("v").removePrefix("V")
        val cleanLatest = latestVersion.trim().removePrefix("v").removePrefix("V")
        // If either version is blank, no mismatch is reported.
        if (cleanCurrent.isEmpty() || cleanLatest.isEmpty()) return false
        if (cleanCurrent.equals(cleanLatest, ignoreCase = true)) return false

        // Segments that are not numbers count as 0, and the shorter list is padded with zeros, so
        // "1.2" equals "1.2.0".
        val curParts = cleanCurrent.split(".").map { it.toIntOrNull() ?: 0 }
        val latParts = cleanLatest.split(".").map { it.toIntOrNull() ?: 0 }

        val maxLen = maxOf(curParts.size, latParts.size)
        for (i in 0 until maxLen) {
            val c = curParts.getOrElse(i) { 0 }
            val l = latParts.getOrElse(i) { 0 }
            if (c != l) return true
        }
        return false
    }

    fun isUpdateAvailable(currentVersion: String): Boolean {
        try {
            val cleanCurrent = currentVersion.trim().removePrefix("v").removePrefix("V")
            val cleanLatest = latestVersion.trim().removePrefix("v").removePrefix("V")

            if (cleanCurrent.equals(cleanLatest, ignoreCase = true)) return false

            val curParts = cleanCurrent.split(".").map { it.toIntOrNull() ?: 0 }
            val latParts = cleanLatest.split(".").map { it.toIntOrNull() ?: 0 }

            val maxLen = maxOf(curParts.size, latParts.size)
            for (i in 0 until maxLen) {
                val c = curParts.getOrElse(i) { 0 }
                val l = latParts.getOrElse(i) { 0 }
                // The first differing segment decides, so "1.10" is newer than "1.9".
                if (l > c) return true
                if (l < c) return false
            }
            // Fallback if there's a string mismatch but numbers matched identically.
            return hasVersionMismatch(currentVersion)
        } catch (e: Exception) {
            // Fallback to entirely distinct versions
            return hasVersionMismatch(currentVersion)
        }
    }
}
