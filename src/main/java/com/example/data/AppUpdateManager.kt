/*
 * Checks a remote server for a newer build of the installed app, downloads the package into the
 * public Downloads folder and hands it to the system installer. checkServerForUpdate collects
 * several inputs: the installed version, the version of any package already downloaded, manifest
 * text from a list of endpoints and headers from a HEAD request. It reduces them with
 * compareVersions into one UpdateCheckResult. downloadAndInstallApk streams the package to the
 * file named by getPublicApkFile, checks its signer, reports back on the main thread and calls
 * installApk. activeConnection and isDownloadCancelled are shared with cancelDownload so a cancel
 * from another thread can stop the stream and remove the partial file.
 */
package com.example.data

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.format.DateUtils
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

class AppUpdateManager(private val context: Context) {

    /**
     * The same address serves the HEAD request in checkServerForUpdate and the GET in
     * downloadAndInstallApk.
     */
    val updateUrl = "https://updates.example/solar_calc.apk"

    // Alternative version manifest endpoints
    private val versionEndpoints = listOf(
        "https://updates.example/version.json",
        "https://updates.example/version.txt",
        "https://updates.example/update.json",
        "https://updates.example/solar_calc.version"
    )

    /**
     * Volatile so cancelDownload on another thread sees the connection set by
     * downloadAndInstallApk; it is null when no download runs and is cleared in that method's
     * finally block.
     */
    @Volatile
    private var activeConnection: HttpURLConnection? = null
    /**
     * Cleared at the start of every download and set by cancelDownload; the copy loop polls it
     * once per buffer.
     */
    private val isDownloadCancelled = AtomicBoolean(false)

    /**
     * One fixed path is shared by the check, download, cancel and install steps, so a downloaded
     * package stays between runs and is reused as a fallback when the server is unreachable.
     */
    fun getPublicApkFile(): File {
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (!downloadDir.exists()) {
            downloadDir.mkdirs()
        }
        return File(downloadDir, "solar_calc_update.apk")
    }

    /**
     * Returns name, code and last-update time of the installed package, using longVersionCode from
     * API 28 and the widened versionCode before that; any lookup failure yields fixed fallback
     * values with the current time as update time.
     */
    fun getCurrentVersionInfo(): Triple<String, Long, Long> {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val vCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode else pInfo.versionCode.toLong()
            val lastUpdate = pInfo.lastUpdateTime
            val vName = pInfo.versionName ?: "1.2"
            Triple(vName, vCode, lastUpdate)
        } catch (e: Exception) {
            Triple("1.2", 3L, System.currentTimeMillis())
        }
    }

    /**
     * Rates remote against installed as NEWER, OLDER, SAME or UNKNOWN. Positive codes on both
     * sides decide first, and equal codes fall through to the name check. Names are compared part
     * by part, with missing parts counted as 0: "v1.10" vs "1.9" gives [1,10] vs [1,9], so NEWER;
     * "2.0" vs "2" gives SAME.
     */
    fun compareVersions(remoteName: String?, remoteCode: Long?, installedName: String, installedCode: Long): VersionRelation {
        if (remoteName == null && remoteCode == null) return VersionRelation.UNKNOWN
        
        // VersionCode check
        if (remoteCode != null && remoteCode > 0L && installedCode > 0L) {
            if (remoteCode > installedCode) return VersionRelation.NEWER
            if (remoteCode < installedCode) return VersionRelation.OLDER
        }

        // VersionName check (sem.ver parsing)
        if (!remoteName.isNullOrBlank()) {
            // Keeping only digits and dots ignores suffixes such as "-beta"; an empty segment, as
            // in "1..2", fails toIntOrNull and is dropped, giving [1,2].
            val cleanRemote = remoteName.replace(Regex("[^0-9.]"), "")
            val cleanInstalled = installedName.replace(Regex("[^0-9.]"), "")
            if (cleanRemote.isNotBlank() && cleanInstalled.isNotBlank()) {
                val rParts = cleanRemote.split(".").mapNotNull { it.toIntOrNull() }
                val iParts = cleanInstalled.split(".").mapNotNull { it.toIntOrNull() }
                val maxLen = maxOf(rParts.size, iParts.size)
                for (i in 0 until maxLen) {
                    val r = rParts.getOrElse(i) { 0 }
                    val inst = iParts.getOrElse(i) { 0 }
                    if (r > inst) return VersionRelation.NEWER
                    if (r < inst) return VersionRelation.OLDER
                }
                return VersionRelation.SAME
            }
        }

        // Reached only when names gave no verdict, for example a blank remote name, and the codes
        // were equal or one of them was not positive.
        if (remoteCode != null && remoteCode == installedCode) return VersionRelation.SAME
        return VersionRelation.UNKNOWN
    }

    /**
     * Reads name and code from a package file via getPackageArchiveInfo; a missing, empty or
     * unparsable file gives null, which callers treat as no usable local package.
     */
    fun getApkVersionInfo(apkFile: File): Pair<String, Long>? {
        if (!apkFile.exists() || apkFile.length() <= 0L) return null
        return try {
            // Reading package archive helps us parse version info without installing
            val pInfo = context.packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
            if (pInfo != null) {
                val vName = pInfo.versionName ?: "1.1"
                val vCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode else pInfo.versionCode.toLong()
                Pair(vName, vCode)
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Runs on the IO dispatcher. Manifest endpoints are tried in order until one yields a
     * non-blank name. The HEAD request then supplies Last-Modified, and its headers fill the name
     * or code only where the manifest left them empty. serverReachable becomes true from either
     * source.
     */
    suspend fun checkServerForUpdate(): UpdateCheckResult = withContext(Dispatchers.IO) {
        val (installedName, installedCode, lastUpdateTime) = getCurrentVersionInfo()
        val publicApk = getPublicApkFile()
        val localDownloadInfo = getApkVersionInfo(publicApk)
        
        var remoteVersionName: String? = null
        var remoteVersionCode: Long? = null
        var remoteLastModified: Long = 0L
        var serverReachable = false
        var headerVName: String? = null
        var headerVCode: Long? = null

        // 1. Try parsing JSON/Version manifest files
        for (endpoint in versionEndpoints) {
            try {
                val url = URL(endpoint)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 3000
                conn.readTimeout = 4000
                conn.instanceFollowRedirects = true
                conn.connect()

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    // Three formats are accepted: a JSON object, "name|code" text, or a bare name.
                    // For example "1.3|5" gives name 1.3 and code 5, while "1.3" alone gives no
                    // code.
                    val content = conn.inputStream.bufferedReader().use { it.readText() }.trim()
                    if (content.isNotEmpty()) {
                        if (content.startsWith("{")) {
                            val json = JSONObject(content)
                            // Missing keys leave an empty name and code 0; an empty name does not
                            // stop the loop, so the next endpoint is tried.
                            remoteVersionName = json.optString("versionName", json.optString("version", ""))
                            remoteVersionCode = json.optLong("versionCode", 0L)
                        } else if (content.contains("|")) {
                            val parts = content.split("|")
                            remoteVersionName = parts[0].trim()
                            remoteVersionCode = parts.getOrNull(1)?.trim()?.toLongOrNull()
                        } else {
                            remoteVersionName = content
                        }
                        if (!remoteVersionName.isNullOrBlank()) {
                            serverReachable = true
                            break
                        }
                    }
                }
                conn.disconnect()
            } catch (e: Exception) {
                // Timeouts, bad JSON and other errors move on to the next endpoint.
                continue
            }
        }

        // 2. Try fetching APK headers (Last-Modified and version headers)
        try {
            val url = URL(updateUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "HEAD"
            conn.connectTimeout = 5000
            conn.readTimeout = 6000
            conn.instanceFollowRedirects = true
            conn.connect()

            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                serverReachable = true
                // lastModified is 0 when the header is absent, which later turns off the time
                // comparison.
                remoteLastModified = conn.lastModified
                
                headerVName = conn.getHeaderField("X-Version-Name") 
                    ?: conn.getHeaderField("X-Version") 
                    ?: conn.getHeaderField("X-App-Version")
                
                headerVCode = conn.getHeaderField("X-Version-Code")?.toLongOrNull()

                // Manifest values take priority; headers fill only blanks, and a code of 0 counts
                // as blank.
                if (remoteVersionName.isNullOrBlank() && !headerVName.isNullOrBlank()) {
                    remoteVersionName = headerVName
                }
                if ((remoteVersionCode == null || remoteVersionCode == 0L) && headerVCode != null) {
                    remoteVersionCode = headerVCode
                }
            }
            conn.disconnect()
        } catch (e: Exception) {
            // Ignored
        }

        if (serverReachable) {
            // Defaults to the installed values so the result has a name and code even when the
            // server gave only a date.
            var foundVersionName = remoteVersionName ?: installedName
            var foundVersionCode = remoteVersionCode ?: installedCode

            var comp = compareVersions(remoteVersionName, remoteVersionCode, installedName, installedCode)
            // Time fallback for when codes and names can't be compared: a server file modified
            // more than one minute after the app's last update counts as NEWER. Last update
            // 10:00:00 with Last-Modified 10:00:30 gives SAME, and 10:02:00 gives NEWER. Without
            // both times the result is SAME, not UNKNOWN.
            if (comp == VersionRelation.UNKNOWN) {
                // Compare modification time of APK with current app installed time
                if (remoteLastModified > 0L && lastUpdateTime > 0L) {
                    // 1-minute tolerance
                    if (remoteLastModified > lastUpdateTime + DateUtils.MINUTE_IN_MILLIS) {
                        comp = VersionRelation.NEWER
                        // A fixed display label, since no real remote name is known on this path.
                        foundVersionName = "أحدث / Newer"
                    } else {
                        comp = VersionRelation.SAME
                    }
                } else {
                    comp = VersionRelation.SAME
                }
            }

            // Also verify our already-downloaded local file if present
            var localRelation = VersionRelation.UNKNOWN
            // A local package newer than the installed app overrides a server verdict that is not
            // NEWER, so an earlier download can still be offered; the file is returned only in
            // that case.
            if (localDownloadInfo != null) {
                val (lfName, lfCode) = localDownloadInfo
                localRelation = compareVersions(lfName, lfCode, installedName, installedCode)
                if (localRelation == VersionRelation.NEWER) {
                    if (comp != VersionRelation.NEWER) {
                        foundVersionName = lfName
                        foundVersionCode = lfCode
                        comp = VersionRelation.NEWER
                    }
                }
            }

            // The trailing argument carries a message only in the unreachable case with no local
            // file, below.
            return@withContext UpdateCheckResult(
                installedName,
                installedCode,
                foundVersionName,
                foundVersionCode,
                comp,
                if (localRelation == VersionRelation.NEWER) publicApk else null,
                false,
                null
            )
        } else {
            // If server is offline, fall back to an already downloaded APK in public downloads
            if (localDownloadInfo != null) {
                // When offline, the local package's own version is compared and the file is
                // returned whatever the relation.
                val (lfName, lfCode) = localDownloadInfo
                val comp = compareVersions(lfName, lfCode, installedName, installedCode)
                return@withContext UpdateCheckResult(
                    installedName,
                    installedCode,
                    lfName,
                    lfCode,
                    comp,
                    publicApk,
                    false,
                    null
                )
            } else {
                // Nothing to compare, so the result is UNKNOWN with installed values on both sides
                // and a fixed message.
                return@withContext UpdateCheckResult(
                    installedName,
                    installedCode,
                    installedName,
                    installedCode,
                    VersionRelation.UNKNOWN,
                    null,
                    false,
                    "تعذر الاتصال بخادم التحديثات"
                )
            }
        }
    }

    /**
     * The flag is set before disconnecting so the copy loop, or the catch block that sees the
     * disconnect error, treats the stop as a cancel and stays silent. The file is deleted whether
     * or not a download was running.
     */
    fun cancelDownload() {
        isDownloadCancelled.set(true)
        try {
            activeConnection?.disconnect()
        } catch (e: Exception) {}
        val publicApk = getPublicApkFile()
        if (publicApk.exists()) {
            publicApk.delete()
        }
    }

    /**
     * Callbacks are switched to the main thread, but the method does not switch to IO itself, so
     * the network and file work run on the caller's dispatcher.
     */
    suspend fun downloadAndInstallApk(
        onProgress: (Int) -> Unit,
        onError: (String) -> Unit,
        onDownloaded: (File, String, VersionRelation) -> Unit
    ) {
        // Reset first so an earlier cancel does not abort this download.
        isDownloadCancelled.set(false)
        val apkFile = getPublicApkFile()
        try {
            val url = URL(updateUrl)
            val connection = url.openConnection() as HttpURLConnection
            activeConnection = connection
            connection.requestMethod = "GET"
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.connect()

            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                withContext(Dispatchers.Main) {
                    onError("Server returned HTTP ${connection.responseCode}")
                }
                connection.disconnect()
                return
            }

            // contentLength is -1 when the server sends no length, and progress is then never
            // reported.
            val fileLength = connection.contentLength
            // Removes the previous package, which checkServerForUpdate may have offered, before
            // new bytes replace it.
            if (apkFile.exists()) {
                apkFile.delete()
            }

            connection.inputStream.use { input ->
                FileOutputStream(apkFile).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var bytesRead: Int
                    var totalBytesRead = 0L

                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        // Checked after each read; returning inside the use blocks still closes
                        // both streams, and the partial file is removed.
                        if (isDownloadCancelled.get()) {
                            output.flush()
                            if (apkFile.exists()) apkFile.delete()
                            return
                        }
                        totalBytesRead += bytesRead
                        if (fileLength > 0) {
                            // Multiplying as Long before toInt keeps large files from overflowing:
                            // 5,000,000 of 20,000,000 bytes gives 25.
                            val progress = (totalBytesRead * 100 / fileLength).toInt()
                            withContext(Dispatchers.Main) {
                                onProgress(progress)
                            }
                        }
                        output.write(buffer, 0, bytesRead)
                    }
                    output.flush()
                }
            }

            // Installation proceeds only when the signer matches; a mismatched file is deleted and
            // reported as an error.
            if (!isDownloadCancelled.get()) {
                if (!isSignedLikeInstalledApp(apkFile)) {
                    if (apkFile.exists()) apkFile.delete()
                    withContext(Dispatchers.Main) {
                        onError("Downloaded package could not be verified")
                    }
                    return
                }
                val (installedName, installedCode, _) = getCurrentVersionInfo()
                val targetInfo = getApkVersionInfo(apkFile)
                // These fallbacks apply if the archive cannot be parsed even though it passed the
                // signer check.
                val targetName = targetInfo?.first ?: "1.2"
                val targetCode = targetInfo?.second ?: 3L
                val relation = compareVersions(targetName, targetCode, installedName, installedCode)

                // onDownloaded runs before installApk, which repeats the existence and signer
                // checks.
                withContext(Dispatchers.Main) {
                    onDownloaded(apkFile, targetName, relation)
                    installApk(apkFile)
                }
            } else {
                if (apkFile.exists()) apkFile.delete()
            }

        } catch (e: Exception) {
            if (!isDownloadCancelled.get()) {
                withContext(Dispatchers.Main) {
                    onError(e.localizedMessage ?: "Download failed")
                }
            }
        } finally {
            activeConnection = null
        }
    }

    /**
     * True only when the archive's package name equals this app's and its certificates match the
     * installed ones. From API 28, every signer must be held by the installed app when there are
     * several, and with one signer any certificate in its rotation history is enough. Before API
     * 28 the two signature sets must be equal. Any exception or missing info gives false.
     */
    @Suppress("DEPRECATION")
    private fun isSignedLikeInstalledApp(apkFile: File): Boolean {
        return try {
            val pm = context.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
                    ?: return false
                if (archive.packageName != context.packageName) return false
                val signing = archive.signingInfo ?: return false
                if (signing.hasMultipleSigners()) {
                    val signers = signing.apkContentsSigners
                    signers.isNotEmpty() && signers.all {
                        pm.hasSigningCertificate(context.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                    }
                } else {
                    signing.signingCertificateHistory.any {
                        pm.hasSigningCertificate(context.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                    }
                }
            } else {
                val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES)
                    ?: return false
                if (archive.packageName != context.packageName) return false
                val archiveSigs = archive.signatures?.toSet() ?: return false
                val installedSigs = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                    .signatures?.toSet() ?: return false
                archiveSigs.isNotEmpty() && archiveSigs == installedSigs
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns silently for missing, empty or unverified files. The file is shared through a
     * FileProvider whose authority is the package name plus ".provider", with read permission
     * granted to the installer. On API 26 and above without install permission, the settings
     * screen for this app opens instead, and the call must be made again after the user grants it.
     */
    fun installApk(apkFile: File) {
        if (!apkFile.exists() || apkFile.length() <= 0L) return
        if (!isSignedLikeInstalledApp(apkFile)) return
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK is needed because the context may not be an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!context.packageManager.canRequestPackageInstalls()) {
                val settingsIntent = Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}")
                )
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(settingsIntent)
                return
            }
        }
        context.startActivity(intent)
    }
}
