/*
 * Fetches GIF lists over HTTP for trending and search requests and turns each JSON response into
 * GiphyItem values. Both public calls switch to the IO dispatcher and check a shared in-memory
 * cache. On a miss they call fetchGifs and store the result only if it is non-empty. A blank
 * search falls through to getTrending, so it uses the "trending" cache entry. Network, HTTP and
 * parse failures come back as an empty list.
 */
package com.example.core.chat.giphy

import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class GiphyService(
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
) {
    /**
     * Keys are "trending" or "search:" plus the normalized query, and entries stay for the life of
     * this instance. Two concurrent callers may both fetch before one stores, and the last write
     * wins.
     */
    private val cache = ConcurrentHashMap<String, List<GiphyItem>>()

    /**
     * The blocking execute() in fetchGifs runs on the IO dispatcher. An empty fetch is not cached,
     * so the next call goes to the network again.
     */
    suspend fun getTrending(): List<GiphyItem> = withContext(Dispatchers.IO) {
        cache["trending"]?.let { return@withContext it }
        val url = "$BASE_URL/trending?api_key=$GIPHY_API_KEY&limit=24&rating=g"
        val results = fetchGifs(url)
        if (results.isNotEmpty()) {
            cache["trending"] = results
        }
        results
    }

    suspend fun search(query: String): List<GiphyItem> = withContext(Dispatchers.IO) {
        // Normalizing first lets " Cats " and "cats" share the key search:cats.
        val cleanQuery = query.trim().lowercase()
        if (cleanQuery.isEmpty()) {
            return@withContext getTrending()
        }

        val cacheKey = "search:$cleanQuery"
        cache[cacheKey]?.let { return@withContext it }

        // Encoding turns spaces into + and escapes &, so the query cannot add extra parameters. If
        // encoding throws, the raw text is used.
        val encodedQuery = try {
            URLEncoder.encode(cleanQuery, "UTF-8")
        } catch (e: Exception) {
            cleanQuery
        }

        val url = "$BASE_URL/search?api_key=$GIPHY_API_KEY&limit=24&rating=g&q=$encodedQuery"
        val results = fetchGifs(url)
        if (results.isNotEmpty()) {
            cache[cacheKey] = results
        }
        results
    }

    private fun fetchGifs(url: String): List<GiphyItem> {
        return try {
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .build()

            val response = okHttpClient.newCall(request).execute()
            // A non-2xx status gives an empty list, not an error.
            if (!response.isSuccessful) {
                // An unread body is closed here; string() closes it on the other branch.
                response.close()
                emptyList()
            } else {
                val body = response.body?.string() ?: return emptyList()
                val json = JSONObject(body)
                // A body without a data array gives an empty list, and so does malformed JSON once
                // the catch below handles it.
                val data = json.optJSONArray("data") ?: return emptyList()
                val results = mutableListOf<GiphyItem>()

                for (index in 0 until data.length()) {
                    // Non-object entries and entries with a blank id are skipped, so the list can
                    // be shorter than the 24 requested.
                    val item = data.optJSONObject(index) ?: continue
                    val id = item.optString("id", "").trim()
                    if (id.isBlank()) continue

                    // A missing title becomes "GIF".
                    val title = item.optString("title", "GIF")
                    val images = item.optJSONObject("images")

                    // Missing rendition objects fall back to the media host URL built from the id
                    val previewUrl = images?.optJSONObject("fixed_height_small")?.optString("url")
                        ?: images?.optJSONObject("fixed_width_small")?.optString("url")
                        ?: "https://media.giphy.com/media/$id/200w.gif"

                    // The full-size URL prefers downsized_medium, then fixed_height, then
                    // fixed_width.
                    val fullUrl = images?.optJSONObject("downsized_medium")?.optString("url")
                        ?: images?.optJSONObject("fixed_height")?.optString("url")
                        ?: images?.optJSONObject("fixed_width")?.optString("url")
                        ?: "https://media.giphy.com/media/$id/giphy.gif"

                    results += GiphyItem(
                        id = id,
                        title = title,
                        previewUrl = previewUrl,
                        fullUrl = fullUrl
                    )
                }

                results
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    companion object {
        // The system property helytv.giphy.url points the search at another server (this machine's).
        private val BASE_URL: String
            get() = System.getProperty("helytv.giphy.url")?.takeIf { it.isNotBlank() } ?: "https://api.giphy.com/v1/gifs"
        const val GIPHY_API_KEY = "YOUR_GIPHY_API_KEY"
    }
}
