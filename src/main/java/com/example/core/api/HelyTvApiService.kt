package com.example.core.api

import com.example.core.model.AppConfig
import com.example.core.model.Channel
import com.example.core.model.Match
import com.example.core.model.StreamServer
import com.squareup.moshi.Moshi
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The app's content API. Moshi finds the model classes' written-out *JsonAdapter classes through
 * their @JsonClass(generateAdapter = true) annotation.
 */
interface HelyTvApiService {
    @GET("matches")
    suspend fun getMatches(): List<Match>

    /** Stream servers of one match (Match_ID), or of every match when matchId is null. */
    @GET("streams")
    suspend fun getStreams(@Query("match_id") matchId: String? = null): List<StreamServer>

    @GET("channels")
    suspend fun getChannels(): List<Channel>

    @GET("config")
    suspend fun getAppConfig(): AppConfig

    /** Chat server key (Server_1 ... Server_5) to its ws:// or wss:// URL. */
    @GET("chat-config")
    suspend fun getChatConfig(): Map<String, String>

    companion object {
        const val BASE_URL = "https://api.helytv.example/"

        /** The system property helytv.api.url points the app at another server (this machine's). */
        fun create(): HelyTvApiService {
            val base = System.getProperty("helytv.api.url")?.takeIf { it.isNotBlank() } ?: BASE_URL
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()
            return Retrofit.Builder()
                .baseUrl(if (base.endsWith("/")) base else "$base/")
                .client(client)
                .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().build()))
                .build()
                .create(HelyTvApiService::class.java)
        }
    }
}
