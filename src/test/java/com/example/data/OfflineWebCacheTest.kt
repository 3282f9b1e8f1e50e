package com.example.data

import com.example.AppTest
import com.example.MainActivity
import com.example.await
import com.example.idle
import com.example.label
import com.example.mainFrameRequest
import com.example.nodes
import com.example.setOnline
import com.example.stubs.FolderServer
import com.example.tap
import com.example.viewModel
import com.example.visit
import com.example.webView
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

class OfflineWebCacheTest : AppTest() {
    private val served = File("target/served")
    private lateinit var server: FolderServer

    @Before
    fun startPortal() {
        // The folder is wiped first, so pages added by an earlier test never reach this one, and
        // the server is built only after its files exist.
        served.deleteRecursively()
        portalPage("web/index.html", "<html><title>Portal</title></html>")
        portalPage("web/news", "<html><title>News</title></html>")
        server = FolderServer(served)
    }

    @After
    fun stopPortal() = server.close()

    /**
     * The file goes under a folder named after the host, and parent folders are made as needed.
     * The server maps a directory to its index.html, so web/index.html is what /web/ returns.
     */
    private fun portalPage(path: String, html: String) =
        File(served, "www.portal.example/$path").apply { parentFile!!.mkdirs() }.writeText(html)

    /**
     * Gives the MIME type and the body text, or null when the client returns null. A null lets the
     * WebView load the URL itself.
     */
    private fun MainActivity.request(url: String) = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, mainFrameRequest(url))
        ?.let { it.mimeType to it.data.readBytes().decodeToString() }

    /**
     * Each read builds a fresh manager over the application context, so these checks see only
     * state that the app's own manager keeps outside its instance.
     */
    private val cacheManager get() = OfflineWebCacheManager(RuntimeEnvironment.getApplication())

    @Test
    fun requestsGoToNetworkFirstAndToTheDiskCopyWhenOfflineOrFailing() {
        val activity = startApp(online = true)
        val portal = "text/html" to "<html><title>Portal</title></html>"
        assertEquals(portal, activity.request("http://www.portal.example/web/"))
        setOnline(false)
        // This offline answer can only come from the copy stored by the online request just before
        // it.
        assertEquals(portal, activity.request("http://www.portal.example/web/"))
        // This URL was never fetched, so there is no copy, and null comes back.
        assertNull(activity.request("http://www.portal.example/web/unknown"))
        assertNull(activity.request("data:text/html,<p>inline</p>"))
        // The 404 page's connection goes back to the pool.
        val manager = cacheManager
        // okHttpClient is read by reflection, so renaming that private field breaks this check. An
        // idle count of exactly 1 shows the one connection used was released.
        runBlocking { manager.interceptRequest("http://www.portal.example/web/unknown", true, false) }
        assertEquals(1, ReflectionHelpers.getField<OkHttpClient>(manager, "okHttpClient").connectionPool.idleConnectionCount())

        setOnline(true)
        // With the file gone the server answers 404 for /web/. Getting the portal page anyway
        // shows that a failing fetch falls back to the stored copy.
        File(served, "www.portal.example/web/index.html").delete()
        assertEquals(portal, activity.request("http://www.portal.example/web/"))
        // Once the server is closed, the connection itself fails, and the same copy is served.
        server.close()
        assertEquals(portal, activity.request("http://www.portal.example/web/"))
        // A new server is started so that stopPortal has a running one to close.
        server = FolderServer(served)
    }

    @Test
    fun urlsThatDifferOnlyInPunctuationOrAreLongKeepTheirOwnDiskCopies() {
        val activity = startApp(online = true)
        portalPage("web/a-b", "dash")
        portalPage("web/a_b", "underscore")
        // The server drops the query before looking up the file, so this long URL is served the
        // a-b page.
        val long = "http://www.portal.example/web/a-b?q=" + "x".repeat(300)
        val urls = listOf("http://www.portal.example/web/a-b", "http://www.portal.example/web/a_b", long)
        // The online pass only fills the copies; its results are ignored.
        urls.forEach { activity.request(it) }
        setOnline(false)
        // If two of these URLs shared one copy, one of them would come back with the other's body
        // here.
        assertEquals(listOf("dash", "underscore", "dash"), urls.map { activity.request(it)?.second })
    }

    @Test
    fun savedPagesAreListedNewestFirstAndOpenFromTheMenu() {
        val activity = startApp(online = true)
        val save = "حفظ الصفحة للتصفح دون اتصال"
        activity.tap("القائمة")
        // Portal is saved twice, so the list must hold it once and move it to the front.
        for ((path, title) in listOf("web/" to "Portal", "web/news" to "News", "web/" to "Portal")) {
            activity.visit("http://www.portal.example/$path", title)
            activity.tap(save)
            // Waits until the newest entry, which comes first in the list, has this title.
            await { cacheManager.getCachedPageList().firstOrNull()?.title == title }
        }
        activity.visit("http://www.portal.example/web/missing", "Missing")
        activity.tap(save)
        // The 404 page gives nothing to wait for, so this idles about 400 ms to let its save
        // settle before the list is checked.
        repeat(20) { Thread.sleep(20).also { idle() } }
        // Portal, saved last, is first, and neither a duplicate Portal nor the missing page was
        // added.
        assertEquals(listOf("Portal", "News"), cacheManager.getCachedPageList().map { it.title })
        activity.tap("Portal")
        assertEquals("http://www.portal.example/web/", shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun clearingEmptiesCacheAndSavedListButKeepsBookmarks() {
        val activity = startApp(online = true)
        activity.visit("http://www.portal.example/web/news", "News")
        activity.tap("إشارة مرجعية")
        // The size is taken before anything is saved, as the baseline for the check below.
        val emptySize = cacheManager.getCacheSizeBytes()
        activity.tap("القائمة")
        activity.tap("حفظ الصفحة للتصفح دون اتصال")
        await { cacheManager.getCachedPageList().isNotEmpty() }
        assertTrue(cacheManager.getCacheSizeBytes() > emptySize)
        assertTrue(activity.nodes().any { it.label().startsWith("حجم الذاكرة المؤقتة: ") })

        activity.tap("مسح الذاكرة المؤقتة")
        await { cacheManager.getCachedPageList().isEmpty() }
        setOnline(false)
        // Offline with the cache cleared, the page has no copy left.
        assertNull(activity.request("http://www.portal.example/web/news"))
        // The bookmark made before the clear survives it.
        assertEquals(listOf("News"), activity.viewModel.uiState.value.bookmarks.map { it.title })
    }
}
