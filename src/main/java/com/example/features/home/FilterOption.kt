package com.example.features.home

/**
 * Internal, so HomeScreen.kt in this module can build and read it.
 */
internal data class FilterOption(
    val label: String,
    val count: Int,
    val index: Int
)
