/*
 * Decides whether the device appears to be in India and keeps a cached two-letter country code in
 * private shared preferences. isIndia runs on the caller's thread and tries, in order, the cached
 * code, the telephony network and SIM country, the default time zone and the default locale,
 * stopping at the first signal that settles the answer. refreshCountry fills that cache from IP
 * lookup services on the IO dispatcher. Once it has stored a code, isIndia takes that code over
 * every device-based check. Both functions share the same preference file and keys.
 */
package com.example.core.util

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object CountryDetector {
    private const val PREFS_NAME = "helytv_geo_prefs"
    /**
     * Written only together with KEY_LAST_CHECK_TIME in refreshCountry, so a cached code in this
     * file always comes with its timestamp.
     */
    private const val KEY_CACHED_COUNTRY = "detected_country_code"
    private const val KEY_LAST_CHECK_TIME = "last_geo_check_timestamp"

    // Synchronous check whether the device appears to be in India
    fun isIndia(context: Context): Boolean {
        // 1. Check the cached country code
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val cached = prefs.getString(KEY_CACHED_COUNTRY, null)?.trim()?.uppercase()
            // Any cached code decides the answer outright: a cached "US" returns false here
            // without looking at SIM, time zone or locale. Missing or blank values fall through to
            // the device checks.
            if (!cached.isNullOrBlank()) {
                return cached == "IN"
            }
        } catch (e: Exception) {}

        // 2. Check network and SIM country ISO
        try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val networkIso = tm?.networkCountryIso?.trim()?.uppercase()
            val simIso = tm?.simCountryIso?.trim()?.uppercase()
            // Either source alone is enough. When there is no TelephonyManager both values are
            // null and the comparison is simply false.
            if (networkIso == "IN" || simIso == "IN") {
                return true
            }
        } catch (e: Exception) {}

        // 3. Check system time zone
        try {
            val tz = TimeZone.getDefault()
            val id = tz.id.lowercase()
            // Lower-casing the zone ID lets "Asia/Kolkata" match "kolkata", and both the current
            // and the older city spelling are accepted.
            if (id.contains("kolkata") || id.contains("calcutta") || id == "ist") {
                return true
            }
             // Standard Indian Standard Time is 19,800,000 ms (+05:30)
            if (tz.rawOffset == 19800000 && Locale.getDefault().country.equals("IN", true)) {
                return true
            }
        } catch (e: Exception) {}

        // 4. Locale fallback
        try {
            if (Locale.getDefault().country.equals("IN", ignoreCase = true)) {
                return true
            }
        } catch (e: Exception) {}

        // Reached only when every check was inconclusive or threw; errors are swallowed, never
        // passed to the caller.
        return false
    }

    // Looks up the country by IP address and caches the result
    suspend fun refreshCountry(context: Context): String? = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastCheck = prefs.getLong(KEY_LAST_CHECK_TIME, 0L)
        val now = System.currentTimeMillis()
        
        // Return cached value if checked within the last 6 hours
        if (now - lastCheck < 6 * 60 * 60 * 1000 && prefs.contains(KEY_CACHED_COUNTRY)) {
            return@withContext prefs.getString(KEY_CACHED_COUNTRY, null)
        }

        // Tried in order. The second is queried only when the first fails, times out or gives no
        // usable code.
        val endpoints = listOf(
            "https://api.country.is",
            "http://ip-api.com/json/?fields=countryCode"
        )

        for (endpoint in endpoints) {
            try {
                val request = Request.Builder()
                    .url(endpoint)
                    .header("User-Agent", "HelyTV/1.1.4 (Android)")
                    .build()

                // use closes the response on every path, including the early return of a found
                // code.
                httpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val bodyString = response.body?.string() ?: ""
                        // A body that is not JSON throws here and is caught below, which moves on
                        // to the next endpoint.
                        val json = JSONObject(bodyString)
                        
                        // Supports response keys returned by different endpoints
                        val countryCode = when {
                            json.has("country") -> json.optString("country")
                            json.has("countryCode") -> json.optString("countryCode")
                            json.has("country_code") -> json.optString("country_code")
                            else -> null
                        }?.trim()?.uppercase()

                        // Only two-letter codes are stored. Anything else leaves both the cache
                        // and the timestamp untouched, so the next call tries again.
                        if (!countryCode.isNullOrBlank() && countryCode.length == 2) {
                            // Success. Save country to storage
                            prefs.edit()
                                .putString(KEY_CACHED_COUNTRY, countryCode)
                                .putLong(KEY_LAST_CHECK_TIME, now)
                                .apply()
                            return@withContext countryCode
                        }
                    }
                }
            } catch (e: Exception) {
                // Ignore and try next endpoint
            }
        }
        // Returned when every endpoint failed. An earlier cached code, if any, stays in
        // preferences and is still used by isIndia.
        return@withContext null
    }

    /**
     * Initialised with the object, so it is ready before either function runs even though it is
     * declared last. The 3-second connect and read timeouts bound each endpoint attempt.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .build()
}
