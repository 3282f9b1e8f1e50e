/*
 * Holds the screen state for a web page view in a single StateFlow and changes it only through
 * copy-based updates, driven by page callbacks, a network monitor, an update manager and stored
 * bookmarks. When the network first reports online, a silent update check runs. A manual check,
 * download or cancel goes through AppUpdateManager, whose callbacks write progress and notices
 * back into the state. Bookmarks are stored as one JSON array string in SharedPreferences. Each
 * add or remove rewrites the whole array, and loadBookmarks then reads it back so that bookmarks
 * and isBookmarked match what is stored.
 */
package com.example.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AppUpdateManager
import com.example.data.BookmarkItem
import com.example.data.NetworkMonitor
import com.example.data.VersionRelation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class SolarCalViewModel(application: Application) : AndroidViewModel(application) {
    
    private val prefs: SharedPreferences = application.getSharedPreferences("emdad_solar_prefs", Context.MODE_PRIVATE)
    private val networkMonitor = NetworkMonitor(application.applicationContext)
    private val appUpdateManager = AppUpdateManager(application.applicationContext)

    /**
     * Every change is made with update { copy(...) }, so each method replaces only the fields it
     * names and leaves the rest as they were.
     */
    private val _uiState = MutableStateFlow(SolarCalUiState())
    val uiState: StateFlow<SolarCalUiState> = _uiState.asStateFlow()

    /**
     * Guards the silent update check so that it runs on the first online emission only, not on
     * later reconnects.
     */
    private var hasCheckedUpdateOnStartup = false

    init {
        viewModelScope.launch {
            // An offline emission sets the fixed no-connection message, and an online emission
            // clears errorMessage to null, including any message set by onLoadError.
            networkMonitor.isOnline().collect { online ->
                _uiState.update { it.copy(
                    isOnline = online,
                    errorMessage = if (!online) "\u0644\u0627 \u064a\u0648\u062c\u062f \u0627\u062a\u0635\u0627\u0644 \u0628\u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a" else null
                ) }
                
                if (online && !hasCheckedUpdateOnStartup) {
                    hasCheckedUpdateOnStartup = true
                    checkUpdate(isManual = false)
                }
            }
        }
        // Fills bookmarks from storage at construction, so isBookmarked is correct once the first
        // URL arrives.
        loadBookmarks()
    }

    fun toggleLanguage(onReloadRequested: ((Boolean) -> Unit)? = null) {
        // Every branch reads it, the old state. If isArabicUi was false, the UI is switching to
        // Arabic, so the title and notice take the isArabicUi-true strings.
        _uiState.update { it.copy(
            isArabicUi = !it.isArabicUi,
            pageTitle = if (it.pageTitle == "Emdad Solar cal" || it.pageTitle == "\u0625\u0645\u062f\u0627\u062f \u0644\u0644\u0637\u0627\u0642\u0629 \u0627\u0644\u0634\u0645\u0633\u064a\u0629") {
                if (!it.isArabicUi) "\u0625\u0645\u062f\u0627\u062f \u0644\u0644\u0637\u0627\u0642\u0629 \u0627\u0644\u0634\u0645\u0633\u064a\u0629" else "Emdad Solar cal"
            } else {
                it.pageTitle
            },
            userNoticeMessage = if (!it.isArabicUi) "\u062a\u0645 \u062a\u063a\u064a\u064a\u0631 \u0627\u0644\u0644\u063a\u0629 \u0625\u0644\u0649 \u0627\u0644\u0639\u0631\u0628\u064a\u0629" else "Language changed to English"
        ) }
        // Runs after the update, so the callback receives the new isArabicUi value.
        onReloadRequested?.invoke(_uiState.value.isArabicUi)
    }

    fun onUrlChanged(newUrl: String) {
        // The match is on the exact URL string, so a URL that differs only by a trailing slash
        // counts as not bookmarked.
        val bookmarked = _uiState.value.bookmarks.any { it.url == newUrl }
        _uiState.update { it.copy(
            currentUrl = newUrl,
            isBookmarked = bookmarked,
            errorMessage = null
        ) }
    }

    /**
     * The fallback title follows the current language.
     */
    fun onPageTitleChanged(title: String) {
        val defaultTitle = if (_uiState.value.isArabicUi) "\u0625\u0645\u062f\u0627\u062f \u0644\u0644\u0637\u0627\u0642\u0629 \u0627\u0644\u0634\u0645\u0633\u064a\u0629" else "Emdad Solar cal"
        val rawTitle = title.trim()
        val isValidTitle = rawTitle.isNotBlank() &&
                !rawTitle.startsWith("http://", true) &&
                !rawTitle.startsWith("https://", true) &&
                !rawTitle.startsWith("www.", true) &&
                !rawTitle.contains("solarcal", true) &&
                !rawTitle.contains("wagmak", true) &&
                !rawTitle.contains("ERR_", true) &&
                !rawTitle.contains("not available", true) &&
                !rawTitle.contains("Webpage", true) &&
                !rawTitle.contains("404") &&
                !rawTitle.contains("500")

        _uiState.update { current ->
            if (isValidTitle) {
                current.copy(pageTitle = rawTitle)
            } else {
                current.copy(pageTitle = defaultTitle)
            }
        }
    }

    fun onLoadingProgressChanged(progress: Int) {
        // Only 100 or more ends loading. For example, 42 gives isLoading true and 100 gives false.
        _uiState.update { it.copy(
            loadingProgress = progress,
            isLoading = progress < 100
        ) }
    }

    fun onNavigationStateChanged(canGoBack: Boolean, canGoForward: Boolean) {
        _uiState.update { it.copy(
            canGoBack = canGoBack,
            canGoForward = canGoForward
        ) }
    }

    /**
     * Neither failingUrl nor errorDesc is used. The message is always the fixed no-connection text
     * in the current language, and the title is reset to the default.
     */
    fun onLoadError(failingUrl: String, errorDesc: String) {
        val isAr = _uiState.value.isArabicUi
        val defaultTitle = if (isAr) "\u0625\u0645\u062f\u0627\u062f \u0644\u0644\u0637\u0627\u0642\u0629 \u0627\u0644\u0634\u0645\u0633\u064a\u0629" else "Emdad Solar cal"
        val currentError = if (isAr) {
            "\u0644\u0627 \u064a\u0648\u062c\u062f \u0627\u062a\u0635\u0627\u0644 \u0628\u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a\u060c \u064a\u0631\u062c\u0649 \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0628\u0627\u0644\u0634\u0628\u0643\u0629 \u0644\u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0627\u0644\u062a\u0637\u0628\u064a\u0642"
        } else {
            "No internet, please connect to use the app"
        }
        
        _uiState.update { it.copy(
            isLoading = false,
            errorMessage = currentError,
            pageTitle = defaultTitle
        ) }
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    fun dismissUserNotice() {
        _uiState.update { it.copy(userNoticeMessage = null) }
    }

    fun onUpdateClick() {
        checkUpdate(isManual = true)
    }

    /**
     * isCheckingUpdate and the progress notice are set only for manual checks. A silent check
     * shows the dialog only when the server reports a NEWER version.
     */
    fun checkUpdate(isManual: Boolean) {
        viewModelScope.launch {
            if (isManual) {
                _uiState.update { it.copy(
                    isCheckingUpdate = true,
                    userNoticeMessage = if (it.isArabicUi) "\u062c\u0627\u0631\u064a \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u062a\u062d\u062f\u064a\u062b\u0627\u062a..." else "Checking for updates..."
                ) }
            }

            // Suspends until the manager returns a result. In the silent path nothing is shown for
            // non-NEWER results, so failures stay invisible.
            val result = appUpdateManager.checkServerForUpdate()

            if (isManual) {
                // Is manual click, show dialog regardless of outcome to offer install/download UI
                _uiState.update { it.copy(
                    isCheckingUpdate = false,
                    updateCheckResult = result,
                    showUpdateDialog = true
                ) }
            } else {
                // Silent startup check
                if (result.relation == VersionRelation.NEWER) {
                    // isCheckingUpdate is not touched here because only manual checks set it.
                    _uiState.update { it.copy(
                        updateCheckResult = result,
                        showUpdateDialog = true
                    ) }
                }
            }
        }
    }

    fun dismissUpdateDialog() {
        _uiState.update { it.copy(showUpdateDialog = false) }
    }

    fun installExistingUpdate() {
        // Uses the file from the last check result. A null result, null file or deleted file falls
        // through to a fresh download.
        val existingFile = _uiState.value.updateCheckResult?.readyApkFile
        if (existingFile != null && existingFile.exists()) {
            // The dialog is closed before the installer is launched.
            _uiState.update { it.copy(showUpdateDialog = false) }
            appUpdateManager.installApk(existingFile)
        } else {
            // Fallback to start download
            startAppUpdate()
        }
    }

    private var downloadJob: Job? = null

    fun startAppUpdate() {
        // Captured once, so every callback message from this download uses the language in effect
        // when it started, even if the user toggles mid-download.
        val isAr = _uiState.value.isArabicUi
        _uiState.update { it.copy(
            showUpdateDialog = false,
            isDownloadingUpdate = true,
            updateProgress = 0,
            userNoticeMessage = if (isAr) "\u062c\u0627\u0631\u064a \u062a\u062d\u0645\u064a\u0644 \u062a\u062d\u062f\u064a\u062b \u062a\u0637\u0628\u064a\u0642 \u0625\u0645\u062f\u0627\u062f \u0644\u0644\u0637\u0627\u0642\u0629 \u0627\u0644\u0634\u0645\u0633\u064a\u0629..." else "Downloading Emdad Solar cal update..."
        ) }

        // Cancelling any earlier job first means only one download coroutine updates
        // updateProgress at a time.
        downloadJob?.cancel()
        // Runs on Dispatchers.IO. MutableStateFlow.update is atomic, so the progress callbacks may
        // write state from that thread.
        downloadJob = viewModelScope.launch(Dispatchers.IO) {
            // isDownloadingUpdate ends false through either onError or onDownloaded. onProgress
            // only moves updateProgress.
            appUpdateManager.downloadAndInstallApk(
                onProgress = { progress ->
                    _uiState.update { it.copy(updateProgress = progress) }
                },
                onError = { error ->
                    _uiState.update { it.copy(
                        isDownloadingUpdate = false,
                        userNoticeMessage = if (isAr) "\u0641\u0634\u0644 \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u062a\u062d\u062f\u064a\u062b: $error" else "Update download failed: $error"
                    ) }
                },
                onDownloaded = { apkFile, version, relation ->
                    _uiState.update { it.copy(
                        isDownloadingUpdate = false,
                        userNoticeMessage = if (isAr) "\u0627\u0643\u062a\u0645\u0644 \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0625\u0635\u062f\u0627\u0631 (v$version) \u0628\u0646\u062c\u0627\u062d\u060c \u062c\u0627\u0631\u064a \u0641\u062a\u062d \u0627\u0644\u062a\u062b\u0628\u064a\u062a..." else "Downloaded version v$version successfully, opening installer..."
                    ) }
                }
            )
        }
    }

    /**
     * Cancels both the coroutine and the manager's own download, then resets progress to 0 and
     * posts a canceled notice.
     */
    fun cancelAppUpdate() {
        downloadJob?.cancel()
        downloadJob = null
        appUpdateManager.cancelDownload()
        val isAr = _uiState.value.isArabicUi
        _uiState.update { it.copy(
            isDownloadingUpdate = false,
            updateProgress = 0,
            userNoticeMessage = if (isAr) "\u062a\u0645 \u0625\u0644\u063a\u0627\u0621 \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u062a\u062d\u062f\u064a\u062b" else "Update download canceled"
        ) }
    }

    fun toggleBookmark() {
        // URL, title and language are read before any change, so the bookmark uses the title shown
        // at the moment of the tap.
        val currentUrl = _uiState.value.currentUrl
        val currentTitle = _uiState.value.pageTitle
        val isAr = _uiState.value.isArabicUi

        if (_uiState.value.isBookmarked) {
            removeBookmark(currentUrl)
            _uiState.update { it.copy(userNoticeMessage = if (isAr) "\u062a\u0645 \u0625\u0632\u0627\u0644\u0629 \u0627\u0644\u0625\u0634\u0627\u0631\u0629 \u0627\u0644\u0645\u0631\u062c\u0639\u064a\u0629" else "Bookmark removed") }
        } else {
            addBookmark(currentTitle, currentUrl)
            _uiState.update { it.copy(userNoticeMessage = if (isAr) "\u062a\u0645 \u062d\u0641\u0638 \u0627\u0644\u0625\u0634\u0627\u0631\u0629 \u0627\u0644\u0645\u0631\u062c\u0639\u064a\u0629" else "Bookmark saved") }
        }
        // Re-reads storage so bookmarks and isBookmarked reflect the list just written. apply()
        // updates the in-memory preferences at once, so the read sees the change.
        loadBookmarks()
    }

    fun loadBookmarks() {
        val loadedBookmarks = getBookmarks()
        val currentUrl = _uiState.value.currentUrl
        _uiState.update { it.copy(
            bookmarks = loadedBookmarks,
            isBookmarked = loadedBookmarks.any { bm -> bm.url == currentUrl }
        ) }
    }

    private fun getBookmarks(): List<BookmarkItem> {
        // A missing key yields an empty list.
        val jsonStr = prefs.getString("bookmarks_json", null) ?: return emptyList()
        // Any parse failure, such as malformed JSON or an entry without title or url, discards the
        // whole list and returns empty, not a partial list.
        return try {
            val arr = JSONArray(jsonStr)
            val list = mutableListOf<BookmarkItem>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                list.add(
                    BookmarkItem(
                        title = obj.getString("title"),
                        url = obj.getString("url"),
                        timestamp = obj.optLong("timestamp", System.currentTimeMillis())
                    )
                )
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun addBookmark(title: String, url: String) {
        val list = getBookmarks().toMutableList()
        // Remove existing if present to move to top
        list.removeAll { it.url == url }
        // Index 0 keeps the newest bookmark first. For example [A, B] plus B gives [B, A].
        list.add(0, BookmarkItem(title = title, url = url))
        
        // The full list is serialized again with all three fields and replaces the stored string.
        val jsArr = JSONArray()
        list.forEach { item ->
            val obj = JSONObject()
            obj.put("title", item.title)
            obj.put("url", item.url)
            obj.put("timestamp", item.timestamp)
            jsArr.put(obj)
        }
        
        prefs.edit().putString("bookmarks_json", jsArr.toString()).apply()
    }

    private fun removeBookmark(url: String) {
        val list = getBookmarks().toMutableList()
        // Every entry with that exact URL is dropped. If none match, the same list is written
        // back.
        list.removeAll { it.url == url }
        
        val jsArr = JSONArray()
        list.forEach { item ->
            val obj = JSONObject()
            obj.put("title", item.title)
            obj.put("url", item.url)
            obj.put("timestamp", item.timestamp)
            jsArr.put(obj)
        }
        
        prefs.edit().putString("bookmarks_json", jsArr.toString()).apply()
    }
}
