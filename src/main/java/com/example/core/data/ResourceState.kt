package com.example.core.data

/**
 * Generic wrapping class describing states of loaded resources.
 */
sealed class ResourceState<out T> {
    object Idle : ResourceState<Nothing>()
    object Loading : ResourceState<Nothing>()
    data class Success<T>(val data: T) : ResourceState<T>()
    /**
     * cachedData is typed Any? so Error stays ResourceState<Nothing>. Readers must cast it back.
     */
    data class Error(val message: String, val cachedData: Any? = null) : ResourceState<Nothing>()
}
