/*
 * One page kept for offline reading, with its stored size and the time it was saved.
 */
package com.example.data

data class CachedPageItem(
    val title: String,
    val url: String,
    val sizeBytes: Long,
    val lastCachedTime: Long
)
