package com.example.features.home

/**
 * Private, so only code in this file can create or read it.
 */
private data class FilterOption(
    val label: String,
    val count: Int,
    val index: Int
)
