/*
 * Draws the portal browser and links it both ways with SolarCalViewModel. The WebView's clients
 * push the URL, title, progress, navigation and error events into the view model. The composable
 * redraws from uiState and calls back into the WebView for back, forward, reload and menu
 * navigation. The WebView is built once by the AndroidView factory and held in remembered state so
 * the controls can reach it, and each of its requests passes through OfflineWebCacheManager with
 * the current online flag. Layout direction and every label follow isArabicUi, and the error,
 * download, menu and update-dialog layers are drawn on top only when their state is set.
 */
package com.example.ui

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.text.format.Formatter
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.data.CachedPageItem
import com.example.data.OfflineWebCacheManager
import com.example.data.VersionRelation
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The portal screen: a WebView whose clients feed the view model, with navigation, bookmark,
 * language and update controls, a menu for bookmarks and offline pages, and the update dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SolarCalScreen(viewModel: SolarCalViewModel, offlineWebCacheManager: OfflineWebCacheManager) {
    // Each uiState change recomposes the screen, and every read below uses this snapshot.
    val uiState by viewModel.uiState.collectAsState()
    val isAr = uiState.isArabicUi
    // Picks one text of a pair. For example, label("رجوع", "Back") gives "Back" when isArabicUi is
    // false.
    val label = { ar: String, en: String -> if (isAr) ar else en }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Stays null until the AndroidView factory runs, so every webView?. call made before then does
    // nothing.
    var webView by remember { mutableStateOf<WebView?>(null) }
    var showMenu by remember { mutableStateOf(false) }
    // Menu data is a snapshot filled by refreshCacheInfo rather than observed, so it changes only
    // when the menu opens or a save or clear finishes.
    var cachedPages by remember { mutableStateOf(emptyList<CachedPageItem>()) }
    var cacheSize by remember { mutableLongStateOf(0L) }
    // Reads the page list and the total size together on the calling thread, so the menu's list
    // and size match.
    val refreshCacheInfo = {
        cachedPages = offlineWebCacheManager.getCachedPageList()
        cacheSize = offlineWebCacheManager.getCacheSizeBytes()
    }
    // Closes the menu first so the chosen page is visible. The WebView's own callbacks then report
    // the new URL and title.
    val openUrl = { url: String ->
        showMenu = false
        webView?.loadUrl(url)
    }

    // Keyed on the message, so a new notice cancels the running effect and starts another.
    // showSnackbar suspends until the snackbar goes away, and only then is the notice cleared in
    // the view model.
    LaunchedEffect(uiState.userNoticeMessage) {
        // A null notice, including the one left by dismissUserNotice, ends the effect at once.
        val notice = uiState.userNoticeMessage ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(notice)
        viewModel.dismissUserNotice()
    }
    // Takes the system back press only while the WebView has history; otherwise the activity's
    // default back handling runs.
    BackHandler(enabled = uiState.canGoBack) { webView?.goBack() }

    // RTL for Arabic mirrors the whole Scaffold, including the AutoMirrored arrows and the TopEnd
    // anchor of the side menu.
    CompositionLocalProvider(LocalLayoutDirection provides if (isAr) LayoutDirection.Rtl else LayoutDirection.Ltr) {
        Scaffold(
            topBar = {
                TopAppBar(title = { Text(uiState.pageTitle, maxLines = 1, overflow = TextOverflow.Ellipsis) })
            },
            bottomBar = {
                BottomAppBar {
                    IconButton(onClick = { webView?.goBack() }, enabled = uiState.canGoBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, label("رجوع", "Back"))
                    }
                    IconButton(onClick = { webView?.goForward() }, enabled = uiState.canGoForward) {
                        Icon(Icons.AutoMirrored.Filled.ArrowForward, label("للأمام", "Forward"))
                    }
                    IconButton(onClick = viewModel::toggleBookmark) {
                        Icon(
                            if (uiState.isBookmarked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                            label("إشارة مرجعية", "Bookmark")
                        )
                    }
                    // The button names the language it switches to. The lambda gives the view
                    // model a way to reload the WebView after the switch.
                    TextButton(onClick = { viewModel.toggleLanguage { webView?.reload() } }) {
                        Text(label("English", "العربية"))
                    }
                    // While a check runs, a spinner replaces the update button, so no second check
                    // can be started from this bar.
                    if (uiState.isCheckingUpdate) {
                        CircularProgressIndicator(Modifier.padding(12.dp).size(24.dp))
                    } else {
                        IconButton(onClick = viewModel::onUpdateClick) {
                            Icon(Icons.Filled.Refresh, label("التحقق من التحديثات", "Check for updates"))
                        }
                    }
                    // Opening the menu re-reads the cache list and size; closing it reads nothing.
                    IconButton(onClick = {
                        showMenu = !showMenu
                        if (showMenu) refreshCacheInfo()
                    }) {
                        Icon(Icons.Filled.Menu, label("القائمة", "Menu"))
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) }
        ) { padding ->
            Box(Modifier.padding(padding).fillMaxSize()) {
                // The factory runs only when this AndroidView first enters composition, so the
                // WebView and its history survive recomposition, and initialUrl is loaded just
                // that once.
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { viewContext ->
                        WebView(viewContext).apply {
                            // The clients are set before loadUrl, so the first page's callbacks
                            // and requests already reach the view model and the cache.
                            configureWebView(this, viewModel, offlineWebCacheManager)
                            loadUrl(uiState.initialUrl)
                            // Writing this state from inside the factory schedules another
                            // recomposition, in which the bar's controls see the WebView.
                            webView = this
                        }
                    }
                )
                // loadingProgress runs from 0 to 100, and dividing by 100f maps it to the
                // indicator's 0 to 1 range; for example, 40 gives 0.4.
                if (uiState.isLoading) {
                    LinearProgressIndicator(
                        progress = { uiState.loadingProgress / 100f },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // The error layer fills the box with the background colour and covers the WebView
                // until Retry is tapped.
                uiState.errorMessage?.let { message ->
                    Column(
                        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(message, color = MaterialTheme.colorScheme.onBackground)
                        // The error is cleared before the reload so the layer goes at once; a
                        // main-frame failure on reload sets a new one through onReceivedError.
                        Button(onClick = {
                            viewModel.clearError()
                            webView?.reload()
                        }) {
                            Text(label("إعادة المحاولة", "Retry"))
                        }
                    }
                }
                // Anchored to the bottom so the page stays visible above it; updateProgress uses
                // the same 0 to 100 scale as loading.
                if (uiState.isDownloadingUpdate) {
                    Surface(Modifier.align(Alignment.BottomCenter).fillMaxWidth(), shadowElevation = 8.dp) {
                        Column(Modifier.padding(16.dp)) {
                            Text("${label("جاري تحميل التحديث", "Downloading update")}: ${uiState.updateProgress}%")
                            LinearProgressIndicator(
                                progress = { uiState.updateProgress / 100f },
                                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
                            )
                            TextButton(onClick = viewModel::cancelAppUpdate) { Text(label("إلغاء", "Cancel")) }
                        }
                    }
                }
                if (showMenu) {
                    // Takes 85% of the width from the end edge at full height, drawn above the
                    // WebView so it receives taps in its area.
                    Surface(Modifier.align(Alignment.TopEnd).fillMaxWidth(0.85f).fillMaxHeight(), shadowElevation = 8.dp) {
                        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
                            MenuHeader(label("الإشارات المرجعية", "Bookmarks"))
                            // Bookmarks come from uiState and so update live, while the saved
                            // pages below come from the cachedPages snapshot.
                            uiState.bookmarks.forEach { bookmark -> MenuEntry(bookmark.title) { openUrl(bookmark.url) } }
                            HorizontalDivider()
                            MenuEntry(label("حفظ الصفحة للتصفح دون اتصال", "Save page for offline")) {
                                // Runs in the composition's scope, so leaving the screen cancels
                                // an unfinished save; refreshCacheInfo follows so the new page and
                                // size appear.
                                scope.launch {
                                    // The URL and title are those of the uiState snapshot the
                                    // click lambda captured at its last composition.
                                    offlineWebCacheManager.savePageForOffline(uiState.currentUrl, uiState.pageTitle)
                                    refreshCacheInfo()
                                }
                            }
                            MenuHeader(label("الصفحات المحفوظة", "Saved pages"))
                            cachedPages.forEach { page -> MenuEntry(page.title) { openUrl(page.url) } }
                            HorizontalDivider()
                            // formatShortFileSize turns the byte count into a short localized
                            // string, such as about 1.5 MB for 1,536,000 bytes.
                            Text("${label("حجم الذاكرة المؤقتة", "Cache size")}: ${Formatter.formatShortFileSize(context, cacheSize)}")
                            MenuEntry(label("مسح الذاكرة المؤقتة", "Clear cache")) {
                                scope.launch {
                                    offlineWebCacheManager.clearAllCache()
                                    refreshCacheInfo()
                                }
                            }
                        }
                    }
                }
            }
        }

        // Copied into a local so the null check below carries into the dialog's lambdas.
        val result = uiState.updateCheckResult
        // The dialog needs both the flag and a result; the flag alone shows nothing.
        if (uiState.showUpdateDialog && result != null) {
            AlertDialog(
                onDismissRequest = viewModel::dismissUpdateDialog,
                title = { Text(label("تحديث التطبيق", "App update")) },
                text = {
                    Column {
                        Text("${label("الإصدار المثبت", "Installed version")}: ${result.installedVersionName} (${result.installedVersionCode})")
                        Text("${label("الإصدار المتوفر", "Found version")}: ${result.foundVersionName} (${result.foundVersionCode})")
                        Text(
                            result.errorMessage ?: when (result.relation) {
                                VersionRelation.NEWER -> label("يتوفر إصدار أحدث", "A newer version is available")
                                VersionRelation.OLDER -> label("الإصدار على الخادم أقدم", "The server has an older version")
                                VersionRelation.SAME -> label("لديك أحدث إصدار", "You have the latest version")
                                VersionRelation.UNKNOWN -> label("الإصدار غير معروف", "The version is unknown")
                            }
                        )
                    }
                },
                confirmButton = {
                    Row {
                        // Install appears only when an APK is ready, while Download is always
                        // offered, even for SAME or OLDER.
                        if (result.readyApkFile != null) {
                            TextButton(onClick = viewModel::installExistingUpdate) { Text(label("تثبيت", "Install")) }
                        }
                        TextButton(onClick = viewModel::startAppUpdate) { Text(label("تحميل", "Download")) }
                    }
                },
                dismissButton = {
                    TextButton(onClick = viewModel::dismissUpdateDialog) { Text(label("إغلاق", "Close")) }
                }
            )
        }
    }
}

@Composable
private fun MenuHeader(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(vertical = 8.dp))
}

@Composable
private fun MenuEntry(text: String, onClick: () -> Unit) {
    // clickable comes before padding, so the touch area covers the padding as well as the text,
    // across the full width.
    Text(text, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp))
}

/**
 * The WebView's clients report to the view model, and every request goes through the offline cache.
 */
@SuppressLint("SetJavaScriptEnabled")
private fun configureWebView(webView: WebView, viewModel: SolarCalViewModel, offlineWebCacheManager: OfflineWebCacheManager) {
    // Both settings are off by default in WebView; the SuppressLint above covers turning
    // JavaScript on.
    webView.settings.javaScriptEnabled = true
    webView.settings.domStorageEnabled = true
    webView.webViewClient = object : WebViewClient() {
        // Reports the URL as soon as loading starts, before history records it.
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            viewModel.onUrlChanged(url)
        }

        // Runs whenever the WebView records a history entry, including reloads, so the URL and the
        // back and forward state are refreshed together.
        override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
            viewModel.onUrlChanged(url)
            viewModel.onNavigationStateChanged(view.canGoBack(), view.canGoForward())
        }

        // Navigation state is read again once loading ends.
        override fun onPageFinished(view: WebView, url: String) {
            viewModel.onNavigationStateChanged(view.canGoBack(), view.canGoForward())
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only main-frame failures reach the screen. A failed image or script on a loaded page
            // shows no error layer.
            if (request.isForMainFrame) {
                viewModel.onLoadError(request.url.toString(), error.description.toString())
            }
        }

        // WebView calls this off the UI thread, and runBlocking holds that thread while the
        // suspending cache lookup runs. A null response lets the WebView fetch the request itself.
        // isOnline is read fresh on every request.
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            runBlocking {
                offlineWebCacheManager.interceptRequest(request.url.toString(), viewModel.uiState.value.isOnline, false)
            }
    }
    webView.webChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            viewModel.onLoadingProgressChanged(newProgress)
        }

        // The page's own title replaces the one shown in the top bar.
        override fun onReceivedTitle(view: WebView, title: String) {
            viewModel.onPageTitleChanged(title)
        }
    }
}
