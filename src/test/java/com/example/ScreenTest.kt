/*
 * Drives MainActivity end to end: launch with a screenshot, WebView callbacks reflected in the
 * Compose screen, and the bookmark, language and menu controls. Each test acts through the
 * WebView's clients or by tapping labels. It then checks view-model state, rendered labels, or the
 * shadow WebView's call counts.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import androidx.compose.ui.semantics.SemanticsProperties
import com.example.ui.SolarCalUiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

class ScreenTest : AppTest() {

    /** Also the start command: it writes target/screenshots/start.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startShowsTitleAndLoadsPortal() {
        val activity = startApp()
        // A default SolarCalUiState supplies the expected first title and URL, so these checks
        // follow the view model's defaults.
        assertTrue(activity.has(SolarCalUiState().pageTitle))
        assertEquals(SolarCalUiState().initialUrl, shadowOf(activity.webView).lastLoadedUrl)

        val decor = activity.window.decorView
        // The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes draw produce
        // real pixels for the PNG.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/screenshots").mkdirs()
        File("target/screenshots/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun webViewCallbacksReachTheScreen() {
        val activity = startApp()
        val web = activity.webView
        val shadow = shadowOf(web)
        shadow.webChromeClient.onReceivedTitle(web, "Service requests")
        shadow.webChromeClient.onProgressChanged(web, 40)
        // Set before doUpdateVisitedHistory, which reads canGoBack into the view model.
        shadow.setCanGoBack(true)
        shadow.webViewClient.doUpdateVisitedHistory(web, "http://www.portal.example/web/requests", false)
        idle()
        assertTrue(activity.has("Service requests"))
        assertTrue(activity.nodes().any { it.config.contains(SemanticsProperties.ProgressBarRangeInfo) })
        val back = "\u0631\u062c\u0648\u0639"
        assertTrue(activity.isEnabled(back))
        activity.tap(back)
        activity.onBackPressedDispatcher.onBackPressed()
        // Two goBack calls: one from the tapped control and one from the back press, which
        // BackHandler takes while canGoBack is true.
        assertEquals(2, shadow.goBackInvocations)

        val request = mainFrameRequest("http://www.portal.example/web/requests")
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A main-frame request, so the error reaches the view model and its message is drawn.
        shadow.webViewClient.onReceivedError(web, request, error)
        idle()
        val message = activity.viewModel.uiState.value.errorMessage!!
        assertTrue(activity.has(message))
        // The tapped control must clear the message and reload exactly once, as the next two
        // assertions check.
        activity.tap("\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629")
        assertFalse(activity.has(message))
        assertEquals(1, shadow.reloadInvocations)
    }

    @Test
    fun bookmarkAndLanguageControls() {
        val activity = startApp()
        val web = activity.webView
        activity.visit("http://www.portal.example/web/news", "News")
        idle()
        // The toggle both marks the page and posts a notice that appears as a snackbar.
        activity.tap("\u0625\u0634\u0627\u0631\u0629 \u0645\u0631\u062c\u0639\u064a\u0629")
        assertTrue(activity.viewModel.uiState.value.isBookmarked)
        assertTrue(activity.has(activity.viewModel.uiState.value.userNoticeMessage!!))
        // The snackbar times out on the real clock (4 s).
        for (i in 0 until 60) if (activity.viewModel.uiState.value.userNoticeMessage != null) Thread.sleep(100).also { idle() }
        // dismissUserNotice runs only after showSnackbar returns, so null here means the snackbar
        // has finished.
        assertNull(activity.viewModel.uiState.value.userNoticeMessage)

        // The switch to English must change the flag and trigger exactly one reload through the
        // callback.
        activity.tap("English")
        assertFalse(activity.viewModel.uiState.value.isArabicUi)
        assertEquals(1, shadowOf(web).reloadInvocations)
        // Labels are now drawn in English.
        assertTrue(activity.has("Back"))

        // Moves lastLoadedUrl elsewhere, so the final assertion proves that the menu entry loaded
        // the bookmark.
        web.loadUrl("about:blank")
        activity.tap("Menu")
        // The bookmark entry takes its title, News, from the visited page's title.
        activity.tap("News")
        assertEquals("http://www.portal.example/web/news", shadowOf(web).lastLoadedUrl)
    }
}
