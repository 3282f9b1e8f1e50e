/*
 * Serves WebView resource loads either from the network or from a private on-disk copy, and keeps
 * bookmark and saved-page lists as JSON array strings in SharedPreferences. interceptRequest and
 * savePageForOffline both store a body file and a ".meta" JSON sidecar under the same hashed name.
 * The disk fallback reads that sidecar back to get the MIME type and encoding. Network calls share
 * one OkHttp client that has its own HTTP cache directory. clearAllCache wipes both directories
 * and the saved-page list but leaves bookmarks. Each list helper reads the whole array, changes it
 * and writes it all back, with the newest entry first.
 */
package com.example.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.ByteString.Companion.encodeUtf8
import org.json.JSONArray
import org.json.JSONObject

class OfflineWebCacheManager(private val context: Context) {

    /**
     * Holds two keys, "bookmarks_json" and "cached_pages_json", each storing a serialized
     * JSONArray.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("solarcal_web_prefs", Context.MODE_PRIVATE)
    /**
     * Holds response bodies named by the hex hash of their URL, each with a matching ".meta" file.
     */
    private val cacheDir: File = File(context.cacheDir, "solarcal_offline_web_cache")
    /**
     * Handed to OkHttp's Cache, which manages its contents; only clearAllCache and
     * getCacheSizeBytes touch it directly.
     */
    private val httpCacheDir: File = File(context.cacheDir, "solarcal_okhttp_cache")

    private val okHttpClient: OkHttpClient

    init {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        if (!httpCacheDir.exists()) {
            httpCacheDir.mkdirs()
        }

        // OkHttp disk cache: 50 MB limit
        val cacheSize = 50L * 1024L * 1024L
        // 50 × 1024 × 1024 = 52,428,800 bytes. This limit covers only httpCacheDir; files written
        // into cacheDir are not counted toward it.
        val cache = Cache(httpCacheDir, cacheSize)

        // Redirects are followed, so the final body is stored under the key of the URL that was
        // originally requested.
        okHttpClient = OkHttpClient.Builder()
            .cache(cache)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    /**
     * Intercepts resource URL loads.
     * If online and networking is requested, tries to pull from network first and writes to cache.
     * If network fails or is offline, fetches from local disk cache.
     */
    suspend fun interceptRequest(url: String, isOnline: Boolean, forceOffline: Boolean): WebResourceResponse? {
        // The network call and file reads block, so they run on the IO dispatcher. A null result
        // lets the WebView load the resource itself.
        return withContext(Dispatchers.IO) {
            // Inline and in-memory URLs have nothing to fetch or cache, so they are left to the
            // WebView.
            if (url.isBlank() || url.startsWith("data:") || url.startsWith("blob:")) {
                return@withContext null
            }

            // The hex SHA-256 of the URL is 64 characters and is always a valid file name.
            // savePageForOffline derives the same key, so pages saved there are served here.
            val cacheKey = url.encodeUtf8().sha256().hex()
            val cacheFile = File(cacheDir, cacheKey)
            val metaFile = File(cacheDir, "$cacheKey.meta")

            // forceOffline wins: with isOnline=true and forceOffline=true, only the disk copy is
            // consulted.
            val useOnline = isOnline && !forceOffline

            if (useOnline) {
                try {
                    val request = Request.Builder()
                        .url(url)
                        .header("User-Agent", "Mozilla/5.0 (Linux; Android 13) SolarCalWebClient/1.0 Mobile")
                        .build()

                    // This is a synchronous call and may be answered from OkHttp's HTTP cache
                    // without touching the network.
                    val response = okHttpClient.newCall(request).execute()

                    if (response.isSuccessful && response.body != null) {
                        // bytes() loads the whole body into memory. The same array is both written
                        // to disk and wrapped for the WebView.
                        val responseBytes = response.body!!.bytes()
                        // The header may carry parameters such as "text/html; charset=utf-8". It
                        // is stored whole in the meta file and trimmed only when the response is
                        // built.
                        val mimeType = response.header("Content-Type") ?: getMimeType(url)
                        val encoding = response.body!!.contentType()?.charset()?.name() ?: "UTF-8"

                        // Store bytes locally on disk cache
                        try {
                            // A failed disk write is only logged; the fresh network response is
                            // still returned.
                            FileOutputStream(cacheFile).use { fos ->
                                fos.write(responseBytes)
                            }
                            // Metadata
                            val metaJson = JSONObject()
                            metaJson.put("mimeType", mimeType)
                            metaJson.put("encoding", encoding)
                            metaJson.put("timestamp", System.currentTimeMillis())
                            metaJson.put("url", url)
                            // The meta file is written after the body. If this write fails, the
                            // body exists without metadata, and the fallback then guesses the MIME
                            // type from the URL.
                            metaFile.writeText(metaJson.toString())
                        } catch (e: Exception) {
                            Log.e("OfflineWebCache", "Error writing to local cache: ${e.message}")
                        }

                        // Keeps the part before the first ';', so "text/css; charset=utf-8"
                        // becomes "text/css".
                        return@withContext WebResourceResponse(
                            mimeType.split(";").firstOrNull()?.trim() ?: "text/html",
                            encoding,
                            ByteArrayInputStream(responseBytes)
                        )
                    }
                    // An unsuccessful status, such as 404, is closed and falls through to any
                    // older disk copy.
                    response.close()
                } catch (e: Exception) {
                    // Any exception from the request or body read ends up here, and the code then
                    // continues to the disk fallback.
                    Log.w("OfflineWebCache", "Network fetch failed for $url, falling back to disk cache: ${e.message}")
                }
            }

            // Disk Fallback (Either not using online mode, offline forced, or network call failed)
            if (cacheFile.exists() && cacheFile.length() > 0) {
                try {
                    var mimeType = getMimeType(url)
                    var encoding = "UTF-8"

                    if (metaFile.exists()) {
                        val metaJson = JSONObject(metaFile.readText())
                        // optString keeps the URL-derived guess when the key is missing.
                        mimeType = metaJson.optString("mimeType", mimeType)
                        // Cleanse mime parameters like "text/html; charset=utf-8" to "text/html"
                        mimeType = mimeType.split(";").firstOrNull()?.trim() ?: mimeType
                        encoding = metaJson.optString("encoding", "UTF-8")
                    }

                    // The WebView reads this stream, so it is not closed here.
                    val inputStream = FileInputStream(cacheFile)
                    return@withContext WebResourceResponse(mimeType, encoding, inputStream)
                } catch (e: Exception) {
                    Log.e("OfflineWebCache", "Error reading disk cache for $url: ${e.message}")
                }
            }

            null // Pass onto default webview handlers
        }
    }

    /**
     * Fetches a page from the network, stores it in the disk cache and records it in the cached page list.
     */
    suspend fun savePageForOffline(url: String, title: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // FORCE_NETWORK bypasses OkHttp's HTTP cache, so the saved copy reflects the
                // server's current content. Unlike interceptRequest, no User-Agent header is set.
                val request = Request.Builder()
                    .url(url)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build()

                val response = okHttpClient.newCall(request).execute()
                if (response.isSuccessful && response.body != null) {
                    val responseBytes = response.body!!.bytes()
                    val cacheKey = url.encodeUtf8().sha256().hex()
                    val cacheFile = File(cacheDir, cacheKey)
                    val metaFile = File(cacheDir, "$cacheKey.meta")

                    FileOutputStream(cacheFile).use { fos ->
                        fos.write(responseBytes)
                    }

                    // Without a header this falls back to "text/html" rather than a guess from the
                    // URL.
                    val mimeType = response.header("Content-Type") ?: "text/html"
                    val metaJson = JSONObject()
                    metaJson.put("mimeType", mimeType)
                    metaJson.put("encoding", response.body!!.contentType()?.charset()?.name() ?: "UTF-8")
                    metaJson.put("timestamp", System.currentTimeMillis())
                    metaJson.put("url", url)
                    // The title is written to the meta file only on this path.
                    metaJson.put("title", title)
                    metaFile.writeText(metaJson.toString())

                    // Update cached list details
                    addCachedPageEntry(title, url, responseBytes.size.toLong())
                    true
                } else {
                    response.close()
                    false
                }
            } catch (e: Exception) {
                Log.e("OfflineWebCache", "Failed to pre-cache page $url: ${e.message}")
                false
            }
        }
    }

    /**
     * Retrieves the total size of stored files in disk cache.
     */
    fun getCacheSizeBytes(): Long {
        // Sums only the direct children of both directories; a missing directory makes listFiles
        // return null and contributes 0. This runs on the caller's thread.
        var size = 0L
        cacheDir.listFiles()?.forEach { size += it.length() }
        httpCacheDir.listFiles()?.forEach { size += it.length() }
        return size
    }

    /**
     * Deletes the disk cache files, evicts the OkHttp cache and clears the cached page list.
     */
    suspend fun clearAllCache(): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // Deletes both bodies and meta files. Bookmarks in prefs are not affected.
                cacheDir.listFiles()?.forEach { it.delete() }
                httpCacheDir.listFiles()?.forEach { it.delete() }
                // Called after the raw file deletion so OkHttp also drops its own record of the
                // entries.
                okHttpClient.cache?.evictAll()
                prefs.edit().remove("cached_pages_json").apply()
                true
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * Get stored bookmarks.
     */
    fun getBookmarks(): List<BookmarkItem> {
        // A missing key yields an empty list, and so does any parse failure caught below.
        val jsonString = prefs.getString("bookmarks_json", null) ?: return emptyList()
        return try {
            val array = JSONArray(jsonString)
            val list = mutableListOf<BookmarkItem>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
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

    fun addBookmark(title: String, url: String) {
        // A URL already present is removed and re-added at index 0. For example, [A, B] plus B
        // gives [B, A] with B's new title.
        val current = getBookmarks().toMutableList()
        current.removeAll { it.url == url }
        // The timestamp comes from BookmarkItem's default for the two-argument call.
        current.add(0, BookmarkItem(title, url))

        val array = JSONArray()
        current.forEach { item ->
            val obj = JSONObject()
            obj.put("title", item.title)
            obj.put("url", item.url)
            obj.put("timestamp", item.timestamp)
            array.put(obj)
        }
        // apply() updates the in-memory prefs immediately and writes to disk asynchronously.
        prefs.edit().putString("bookmarks_json", array.toString()).apply()
    }

    /**
     * Removing a URL that is not present rewrites the same list unchanged.
     */
    fun removeBookmark(url: String) {
        val current = getBookmarks().toMutableList()
        current.removeAll { it.url == url }

        val array = JSONArray()
        current.forEach { item ->
            val obj = JSONObject()
            obj.put("title", item.title)
            obj.put("url", item.url)
            obj.put("timestamp", item.timestamp)
            array.put(obj)
        }
        prefs.edit().putString("bookmarks_json", array.toString()).apply()
    }

    /**
     * Get pages explicitly pre-cached by user.
     */
    fun getCachedPageList(): List<CachedPageItem> {
        // Uses the same missing-key and parse-failure handling as getBookmarks.
        val jsonString = prefs.getString("cached_pages_json", null) ?: return emptyList()
        return try {
            val array = JSONArray(jsonString)
            val list = mutableListOf<CachedPageItem>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                list.add(
                    CachedPageItem(
                        title = obj.getString("title"),
                        url = obj.getString("url"),
                        sizeBytes = obj.optLong("sizeBytes", 0L),
                        lastCachedTime = obj.optLong("lastCachedTime", System.currentTimeMillis())
                    )
                )
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Saving a page again moves it to the front with its new size and time, so the list keeps one
     * entry per URL.
     */
    private fun addCachedPageEntry(title: String, url: String, sizeBytes: Long) {
        val current = getCachedPageList().toMutableList()
        current.removeAll { it.url == url }
        current.add(0, CachedPageItem(title, url, sizeBytes, System.currentTimeMillis()))

        val array = JSONArray()
        current.forEach { item ->
            val obj = JSONObject()
            obj.put("title", item.title)
            obj.put("url", item.url)
            obj.put("sizeBytes", item.sizeBytes)
            obj.put("lastCachedTime", item.lastCachedTime)
            array.put(obj)
        }
        prefs.edit().putString("cached_pages_json", array.toString()).apply()
    }

    /**
     * MimeTypeMap is tried first. The suffix checks run only when it has no type for the
     * extension.
     */
    private fun getMimeType(url: String): String {
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        return if (extension != null) {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase()) ?: run {
                // These checks test the end of the full URL. For "a.css?v=2" none of them match,
                // so the result is "text/html".
                if (url.endsWith(".css", true)) "text/css"
                else if (url.endsWith(".js", true)) "application/javascript"
                else if (url.endsWith(".svg", true)) "image/svg+xml"
                else if (url.endsWith(".png", true)) "image/png"
                else if (url.endsWith(".jpg", true) || url.endsWith(".jpeg", true)) "image/jpeg"
                else if (url.endsWith(".json", true)) "application/json"
                else "text/html"
            }
        } else {
            "text/html"
        }
    }
}
