/*
 * A saved page whose timestamp defaults to its creation time in epoch milliseconds.
 */
package com.example.data

data class BookmarkItem(
    val title: String,
    val url: String,
    val timestamp: Long = System.currentTimeMillis()
)
