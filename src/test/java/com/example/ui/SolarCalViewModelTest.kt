/*
 * Checks the view model's page title rules, language switching, load errors, bookmarks and
 * connectivity messages, reading uiState.value straight after each call. Each test gets its view
 * model from startApp, and a second startApp in the same test shows which state is kept beyond a
 * single view model. The app starts in the Arabic UI, so default titles and messages are captured
 * first and compared after each toggle, rather than written out.
 */
package com.example.ui

import com.example.setOnline
import com.example.AppTest
import com.example.viewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SolarCalViewModelTest : AppTest() {

    @Test
    fun titleRulesKeepGoodTitlesAndReplaceUrlsAndErrors() {
        val viewModel = startApp().viewModel
        // Surrounding spaces are trimmed from a usable title.
        viewModel.onPageTitleChanged("  Service requests ")
        assertEquals("Service requests", viewModel.uiState.value.pageTitle)
        viewModel.onPageTitleChanged("")
        // An empty title yields the default title. It is kept here as the reference for every
        // rejected title below.
        val arabicDefault = viewModel.uiState.value.pageTitle
        // The rejected titles are a URL with a scheme, a bare host, WebView error texts and a
        // net:: code. A good title is set first, so the check proves that the bad one replaces it
        // with the default rather than being ignored.
        for (bad in listOf("https://www.portal.example/web/", "www.portal.example", "Webpage not available", "Error 404", "net::ERR_FAILED")) {
            viewModel.onPageTitleChanged("Service requests")
            viewModel.onPageTitleChanged(bad)
            // bad is the assertion message, naming which input failed.
            assertEquals(bad, arabicDefault, viewModel.uiState.value.pageTitle)
        }
        viewModel.toggleLanguage()
        viewModel.onPageTitleChanged("http://www.portal.example/web/")
        val englishDefault = viewModel.uiState.value.pageTitle
        assertNotEquals(arabicDefault, englishDefault)
        // The English default holds only ASCII characters, so it cannot be the Arabic default
        // again.
        assertTrue(englishDefault.all { it.code < 128 })
    }

    @Test
    fun languageToggleSwitchesFlagDefaultTitleAndNotice() {
        val viewModel = startApp().viewModel
        viewModel.onPageTitleChanged("")
        val arabicDefault = viewModel.uiState.value.pageTitle
        var reloadedWith: Boolean? = null
        // The callback gets false on the switch to English and true on the switch back, as the two
        // checks show.
        viewModel.toggleLanguage { reloadedWith = it }
        val english = viewModel.uiState.value
        assertEquals(false, reloadedWith)
        assertFalse(english.isArabicUi)
        assertNotEquals(arabicDefault, english.pageTitle)
        assertEquals("Language changed to English", english.userNoticeMessage)
        viewModel.toggleLanguage { reloadedWith = it }
        assertEquals(true, reloadedWith)
        assertEquals(arabicDefault, viewModel.uiState.value.pageTitle)
        // A real title survives a language switch; only the default title is swapped.
        viewModel.onPageTitleChanged("Service requests")
        viewModel.toggleLanguage()
        assertEquals("Service requests", viewModel.uiState.value.pageTitle)
    }

    @Test
    fun loadErrorShowsMessageInTheUiLanguageUntilCleared() {
        val viewModel = startApp().viewModel
        viewModel.toggleLanguage()
        // Progress puts a load in flight, and the load error below must end it.
        viewModel.onLoadingProgressChanged(30)
        viewModel.onLoadError("http://www.portal.example/web/", "net::ERR_NAME_NOT_RESOLVED")
        // ERR_NAME_NOT_RESOLVED maps to the no-internet message, given in English because of the
        // toggle above.
        assertEquals("No internet, please connect to use the app", viewModel.uiState.value.errorMessage)
        assertFalse(viewModel.uiState.value.isLoading)
        viewModel.clearError()
        assertNull(viewModel.uiState.value.errorMessage)
    }

    @Test
    fun bookmarkToggleIsKeptAcrossViewModels() {
        val viewModel = startApp().viewModel
        viewModel.onUrlChanged("http://www.portal.example/web/news")
        viewModel.onPageTitleChanged("News")
        viewModel.toggleBookmark()
        assertTrue(viewModel.uiState.value.isBookmarked)

        // A second view model still lists the bookmark, so it was stored beyond the first one,
        // with the title and URL given earlier.
        val again = startApp().viewModel
        assertEquals(listOf("News" to "http://www.portal.example/web/news"), again.uiState.value.bookmarks.map { it.title to it.url })
        // isBookmarked follows the current URL, so it is only true once the bookmarked URL is set
        // again.
        again.onUrlChanged("http://www.portal.example/web/news")
        assertTrue(again.uiState.value.isBookmarked)
        // Toggling on a URL that is already bookmarked removes it from the list.
        again.toggleBookmark()
        assertFalse(again.uiState.value.isBookmarked)
        assertTrue(again.uiState.value.bookmarks.isEmpty())
    }

    @Test
    fun goingOfflineShowsNoConnectionMessage() {
        val viewModel = startApp(online = true).viewModel
        assertTrue(viewModel.uiState.value.isOnline)
        assertNull(viewModel.uiState.value.errorMessage)
        // Going offline sets both the flag and a fixed message in the starting UI language.
        setOnline(false)
        assertFalse(viewModel.uiState.value.isOnline)
        assertEquals("\u0644\u0627 \u064a\u0648\u062c\u062f \u0627\u062a\u0635\u0627\u0644 \u0628\u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a", viewModel.uiState.value.errorMessage)
        // Coming back online clears that message.
        setOnline(true)
        assertNull(viewModel.uiState.value.errorMessage)
    }
}
