/*
 * Holds one immutable snapshot of a web portal screen, covering navigation and loading,
 * connectivity, errors, bookmarks, notices, update checking and downloading, and UI language.
 */
package com.example.ui

import com.example.data.BookmarkItem
import com.example.data.UpdateCheckResult

/**
 * The defaults describe a fresh, idle, online screen in Arabic, with the current and initial URLs
 * both set to the portal start page; changes are made with copy().
 */
data class SolarCalUiState(
    val currentUrl: String = "http://www.portal.example/web/",
    val initialUrl: String = "http://www.portal.example/web/",
    val pageTitle: String = "بوابة الخدمات",
    val isLoading: Boolean = false,
    val loadingProgress: Int = 0,
    val isOnline: Boolean = true,
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false,
    val errorMessage: String? = null,
    val bookmarks: List<BookmarkItem> = emptyList(),
    val isBookmarked: Boolean = false,
    val userNoticeMessage: String? = null,
    val isCheckingUpdate: Boolean = false,
    val showUpdateDialog: Boolean = false,
    val isDownloadingUpdate: Boolean = false,
    val updateProgress: Int = 0,
    val updateCheckResult: UpdateCheckResult? = null,
    val isArabicUi: Boolean = true
)
