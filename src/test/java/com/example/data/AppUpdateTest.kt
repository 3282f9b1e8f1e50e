/*
 * Tests the update flow against files placed in a served folder. It covers JSON and text
 * manifests, APK headers and modification times, an unreachable server, download with signature
 * checks, the installer and settings intents, and cancellation. Before each test, the app's
 * package info is given the signing info of a test APK and a fixed install time, and installs are
 * allowed. A FolderServer is started over the folder, and external storage is redirected under
 * target, so downloads land in a known file.
 */
package com.example.data

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import com.example.AppTest
import com.example.await
import com.example.has
import com.example.idle
import com.example.stubs.FolderServer
import com.example.stubs.ShadowMemoryMappedFileDataSource
import com.example.stubs.ShadowParsedSigningInfo
import com.example.stubs.ShadowSigningPackageManager
import com.example.tap
import com.example.ui.SolarCalViewModel
import com.example.viewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@Config(shadows = [ShadowMemoryMappedFileDataSource::class, ShadowParsedSigningInfo::class, ShadowSigningPackageManager::class])
class AppUpdateTest : AppTest() {
    private val served = File("target/served")
    private val storage = File("target/device-storage")
    /**
     * A finished download is expected at this path in the redirected external storage.
     */
    private val downloaded = File(storage, "Download/solar_calc_update.apk")
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: FolderServer

    @Before
    fun installAppAndStartServer() {
        // Both folders are wiped, so no file left by an earlier test is served or found as a ready
        // APK.
        served.deleteRecursively()
        storage.deleteRecursively()
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath())
        val packageManager = app.packageManager
        shadowOf(packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            // The installed app takes on app.apk's signing info. The tests below expect newer.apk
            // to be accepted and foreign.apk refused against it.
            signingInfo = packageManager.getPackageArchiveInfo(apk("app").path, PackageManager.GET_SIGNING_CERTIFICATES)!!.signingInfo
            // A fixed install time; the modification times set below are offsets from it.
            lastUpdateTime = INSTALLED_AT
        }
        // Lets a download go straight to the installer; one test turns this off to reach the
        // settings screen instead.
        shadowOf(packageManager).setCanRequestPackageInstalls(true)
        server = FolderServer(served)
    }

    @After
    fun stopServer() = server.close()

    private fun apk(name: String) = File("target/test-apks/$name.apk")

    private fun serve(path: String, text: String? = null, headers: String? = null, apk: String? = null): File {
        // Each path is written under an updates.example folder inside served. An optional sidecar
        // .headers file holds header lines, one per line.
        val file = File(served, "updates.example/$path").apply { parentFile!!.mkdirs() }
        // Copies a test APK or writes the text; with neither given, text!! throws.
        if (apk != null) apk(apk).copyTo(file, overwrite = true) else file.writeText(text!!)
        headers?.let { File(file.path + ".headers").writeText(it) }
        return file
    }

    private fun SolarCalViewModel.check(): UpdateCheckResult {
        // isManual = true is the user-started check, unlike the startup one.
        checkUpdate(isManual = true)
        // Waits for the background check to end; a result must exist by then.
        await { !uiState.value.isCheckingUpdate }
        return uiState.value.updateCheckResult!!
    }

    private fun SolarCalViewModel.download() {
        startAppUpdate()
        // Returns once the download has finished, failed or been cancelled.
        await { !uiState.value.isDownloadingUpdate }
    }

    @Test
    fun updateControlShowsNewerVersionFromJsonManifest() {
        serve("version.json", """{"versionName": "2.0", "versionCode": 5}""")
        // Launched offline, yet the tapped check still reaches the local server.
        val activity = startApp(online = false)
        activity.tap("التحقق من التحديثات")
        await { activity.viewModel.uiState.value.showUpdateDialog }
        assertEquals(VersionRelation.NEWER, activity.viewModel.uiState.value.updateCheckResult!!.relation)
        // The dialog shows each version as name and code in parentheses, in Arabic because the UI
        // starts in Arabic.
        assertTrue(activity.has("الإصدار المثبت: 1.2 (3)"))
        assertTrue(activity.has("الإصدار المتوفر: 2.0 (5)"))
        assertTrue(activity.has("يتوفر إصدار أحدث"))
    }

    @Test
    fun checkReadsTextManifestsApkHeadersAndLastModified() {
        val viewModel = startApp(online = false).viewModel
        serve("version.txt", "2.1|6")
        // A text manifest is name|code: 2.1|6 gives 2.1 and 6, newer than the installed 1.2 (3).
        assertEquals(Triple("2.1", 6L, VersionRelation.NEWER), viewModel.check().let { Triple(it.foundVersionName, it.foundVersionCode, it.relation) })
        serve("version.txt", "1.0")
        // With no code part, the expected found code is the installed 3 and the relation is OLDER,
        // so the name alone decides.
        assertEquals(Triple("1.0", 3L, VersionRelation.OLDER), viewModel.check().let { Triple(it.foundVersionName, it.foundVersionCode, it.relation) })

        served.deleteRecursively()
        // With no manifest, the version comes from the X-Version-Name and X-Version-Code headers
        // sent with the APK.
        serve("solar_calc.apk", apk = "newer", headers = "X-Version-Name: 2.0\nX-Version-Code: 5\n")
        assertEquals(Triple("2.0", 5L, VersionRelation.NEWER), viewModel.check().let { Triple(it.foundVersionName, it.foundVersionCode, it.relation) })

        served.deleteRecursively()
        val apkFile = serve("solar_calc.apk", apk = "newer")
        // With neither a manifest nor headers, only the APK's modification time remains. Earlier
        // than the install time reads as SAME, and 120,000 ms after it reads as NEWER.
        apkFile.setLastModified(INSTALLED_AT - 86_400_000L)
        assertEquals(VersionRelation.SAME, viewModel.check().relation)
        apkFile.setLastModified(INSTALLED_AT + 120_000L)
        assertEquals(VersionRelation.NEWER, viewModel.check().relation)
        assertNull(viewModel.uiState.value.updateCheckResult!!.errorMessage)
    }

    @Test
    fun unreachableServerGivesErrorOrOffersDownloadedNewerApk() {
        // Closed before launch, so every request fails.
        server.close()
        val activity = startApp(online = false)
        val viewModel = activity.viewModel
        val unreachable = viewModel.check()
        assertEquals(VersionRelation.UNKNOWN, unreachable.relation)
        assertNull(unreachable.readyApkFile)
        // The error text replaces the relation sentence in the dialog.
        assertTrue(activity.has(unreachable.errorMessage!!))

        // A newer APK already in Download lets the check offer it even with the server down.
        apk("newer").copyTo(downloaded)
        val ready = viewModel.check()
        assertEquals(VersionRelation.NEWER, ready.relation)
        // readyApkFile is that very file, which is why Install appears.
        assertEquals(downloaded.absolutePath, ready.readyApkFile!!.absolutePath)
        activity.tap("تثبيت")
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        // A new server, so stopServer in @After has one to close.
        server = FolderServer(served)
    }

    @Test
    fun silentStartupCheckShowsOnlyNewerVersions() {
        serve("version.json", """{"versionName": "1.2", "versionCode": 3}""")
        val same = startApp(online = true).viewModel
        // About 500 ms of real waiting with no dialog: a startup check that finds the same version
        // stays silent.
        repeat(25) { Thread.sleep(20); idle() }
        assertFalse(same.uiState.value.showUpdateDialog)
        assertFalse(same.uiState.value.isCheckingUpdate)

        serve("version.json", """{"versionName": "2.0", "versionCode": 5}""")
        // A second launch with a newer manifest shows the dialog without any tap.
        val newer = startApp(online = true).viewModel
        await { newer.uiState.value.showUpdateDialog }
        assertEquals(VersionRelation.NEWER, newer.uiState.value.updateCheckResult!!.relation)
    }

    @Test
    fun downloadOfSignedNewerApkOpensInstallerOrInstallSettings() {
        serve("version.json", """{"versionName": "2.0", "versionCode": 5}""")
        serve("solar_calc.apk", apk = "newer")
        val activity = startApp(online = false)
        val viewModel = activity.viewModel
        activity.tap("التحقق من التحديثات")
        await { viewModel.uiState.value.showUpdateDialog }
        activity.tap("تحميل")
        await { !viewModel.uiState.value.isDownloadingUpdate }
        // Progress ends at 100 on success.
        assertEquals(100, viewModel.uiState.value.updateProgress)
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The installer receives a content URI through the app's provider, not a file path, along
        // with the APK MIME type.
        assertEquals(Uri.parse("content://com.example.provider/downloads/solar_calc_update.apk"), installer.data)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(downloaded.isFile)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        downloaded.delete()
        // With the file gone, installExistingUpdate runs a download, hence the await. Because
        // installs are not permitted, it ends at the unknown-sources setting for this package.
        viewModel.installExistingUpdate()
        await { !viewModel.uiState.value.isDownloadingUpdate }
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:com.example"), settings.data)
    }

    @Test
    fun downloadRefusesForeignAndUnsignedApksAndReportsHttpErrors() {
        val viewModel = startApp(online = false).viewModel
        for (name in listOf("foreign", "unsigned")) {
            serve("solar_calc.apk", apk = name)
            // A differently signed APK and an unsigned one must both fail verification, and the
            // rejected file must be deleted.
            viewModel.download()
            assertEquals(name, "فشل تحميل التحديث: Downloaded package could not be verified", viewModel.uiState.value.userNoticeMessage)
            assertFalse(downloaded.exists())
        }
        served.deleteRecursively()
        viewModel.download()
        // With nothing served, the download reports the HTTP status in the notice.
        assertEquals("فشل تحميل التحديث: Server returned HTTP 404", viewModel.uiState.value.userNoticeMessage)
        // No installer was started in any of these cases.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun cancelStopsDownloadAndDeletesFile() {
        serve("solar_calc.apk", apk = "newer")
        val viewModel = startApp(online = false).viewModel
        viewModel.startAppUpdate()
        // The download waits on the main thread for its first progress report, which is not run yet.
        for (i in 0 until 250) if (!downloaded.exists()) Thread.sleep(20)
        Thread.sleep(200)
        // Cancelling must delete the partial file, clear the flag and post the cancel notice, as
        // checked below.
        viewModel.cancelAppUpdate()
        repeat(10) { Thread.sleep(20); idle() }
        assertFalse(downloaded.exists())
        assertFalse(viewModel.uiState.value.isDownloadingUpdate)
        assertEquals("تم إلغاء تحميل التحديث", viewModel.uiState.value.userNoticeMessage)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    private companion object {
        /**
         * The install time given to the package info; modification times in the tests are offsets
         * from it.
         */
        const val INSTALLED_AT = 1_700_000_000_000L
    }
}
