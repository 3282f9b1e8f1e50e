/*
 * A shared Robolectric harness. AppTest launches MainActivity and tears it down, and the top-level
 * helpers fake connectivity, pump the main looper, find the WebView and drive the Compose screen
 * through its semantics tree. A test calls startApp, reads state through the viewModel extension
 * and taps nodes by label. tap and the connectivity helpers idle the looper themselves, so state
 * has settled before the next assertion.
 */
package com.example

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.example.ui.SolarCalViewModel
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * Starts MainActivity as the launcher does. Each test's screens are closed after it, so that no
 * frame that Compose asked for is left pending when Robolectric clears the main looper.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Every controller this test launched, so closeApps can shut each one down.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()

    fun startApp(online: Boolean = true): MainActivity {
        // Connectivity is set before launch, so the network flow's first value already matches the
        // requested state.
        setOnline(online)
        // The factory keeps the first Application of the process; Robolectric makes one per test.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        // setup() drives the activity through create, start, resume and visible, and idle then
        // lets Compose compose and lay out before any node is read.
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }.get().also { idle() }
    }

    @After
    fun closeApps() {
        // Each activity goes through the full lifecycle teardown in order, then idle runs whatever
        // work that posted.
        started.forEach { it.pause().stop().destroy() }
        idle()
    }
}

/** The device's connection as ConnectivityManager reports it, with its callbacks told of the change. */
fun setOnline(online: Boolean) {
    val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val network = manager.activeNetwork!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // Capabilities are set first, so a flow that registers later reads this state directly.
    shadowOf(manager).setNetworkCapabilities(network, capabilities)
    idle()
    // Callbacks already registered are told of the change, so flows that are already collecting
    // see it too.
    shadowOf(manager).networkCallbacks.forEach { if (online) it.onAvailable(network) else it.onLost(network) }
    idle()
}

/**
 * Three steps of 100 ms of looper time, so work posted by other posted work also runs, with delays
 * up to about 300 ms covered.
 */
fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

/** Idles the main looper until the app's background work has brought the condition about. */
fun await(condition: () -> Boolean) {
    // Up to 300 rounds of idle plus 20 ms of real sleep, because background threads run on the
    // real clock; that is about 6 s of sleep before the timeout.
    for (i in 0 until 300) {
        idle()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

/**
 * Returns the instance the activity already holds, since ViewModelProvider hands back the one
 * stored for this activity.
 */
val MainActivity.viewModel get() = ViewModelProvider(this)[SolarCalViewModel::class.java]

/**
 * Lists a view and all its descendants depth first, with the view itself first.
 */
private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

/**
 * single() throws if the window holds no WebView or more than one.
 */
val Activity.webView get() = window.decorView.all().filterIsInstance<WebView>().single()

/** The WebView's clients told of a visited page and its title, as when a page loads. */
fun Activity.visit(url: String, title: String) {
    // Calls the clients the screen installed, in the order a page load would.
    shadowOf(webView).webViewClient.doUpdateVisitedHistory(webView, url, false)
    shadowOf(webView).webChromeClient.onReceivedTitle(webView, title)
}

/** A main-frame GET, as the WebView hands it to its client. */
fun mainFrameRequest(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Reads and taps the Compose screen (and a dialog over it) through its semantics, as a person would. */
fun Activity.nodes(): List<SemanticsNode> {
    // The latest dialog's window is included only while it is showing, so AlertDialog content is
    // found but a dismissed dialog's content is not.
    val roots = listOfNotNull(window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
    // ViewRootForTest is the Compose host view. Passing true gives merged nodes, so a button
    // carries its child's text or icon description together with its click action.
    return roots.flatMap { it.all() }.filterIsInstance<ViewRootForTest>().flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }
}

/**
 * Joins text pieces, then content descriptions, with spaces. An icon button yields just its
 * description, such as "Back".
 */
fun SemanticsNode.label(): String = (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
    config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

fun Activity.node(label: String): SemanticsNode? = nodes().firstOrNull { it.label() == label }

fun Activity.has(label: String) = node(label) != null

/**
 * Throws if no node has the label; a node counts as enabled unless it carries Disabled.
 */
fun Activity.isEnabled(label: String) = !node(label)!!.config.contains(SemanticsProperties.Disabled)

fun Activity.tap(label: String) {
    // Only nodes with a click action qualify, so a plain Text with the same label as a button is
    // skipped. The error lists every label on screen.
    val node = nodes().firstOrNull { it.label() == label && it.config.contains(SemanticsActions.OnClick) } ?: error("no \"$label\" among ${nodes().map { it.label() }}")
    // Invokes the click handler directly, then idles so recomposition and launched effects run.
    node.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}
