/*
 * Stand-in for the update server (https://updates.example/) and the portal (http://www.portal.example/),
 * which can't be had here. It serves the files that a test puts in a folder, as <folder>/<host>/<path>
 * (a folder's index.html for a path ending in /): GET gives the bytes, HEAD the headers, 404 with a
 * short page what is missing. Last-Modified comes from the file, further headers from lines
 * "Name: value" in <file>.headers. It is reached through the JVM's proxy settings pointed at this
 * machine (a CONNECT tunnel with a certificate from a test CA for https), so the URLs in the app stay
 * as written.
 */
package com.example.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import java.io.Closeable
import java.io.File
import java.net.URLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.HttpsURLConnection

class FolderServer(private val folder: File) : Closeable {
    private val https = MockWebServer()
    private val http = MockWebServer()
    private val savedProperties = PROXY_PROPERTIES.associateWith { System.getProperty(it) }
    private val savedSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()

    init {
        val authority = HeldCertificate.Builder().certificateAuthority(0).build()
        val certificate = HeldCertificate.Builder()
            .addSubjectAlternativeName("updates.example")
            .addSubjectAlternativeName("www.portal.example")
            .signedBy(authority)
            .build()
        val serverCertificates = HandshakeCertificates.Builder().heldCertificate(certificate, authority.certificate).build()
        https.useHttps(serverCertificates.sslSocketFactory(), true)
        https.dispatcher = FolderDispatcher(tunnel = true)
        http.dispatcher = FolderDispatcher(tunnel = false)
        https.start()
        http.start()
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", https.port.toString())
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", http.port.toString())
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(authority.certificate).build().sslSocketFactory()
        )
    }

    /** Goes away: the proxy settings and the TLS trust are what they were before. */
    override fun close() {
        savedProperties.forEach { (name, value) -> if (value == null) System.clearProperty(name) else System.setProperty(name, value) }
        HttpsURLConnection.setDefaultSSLSocketFactory(savedSocketFactory)
        https.shutdown()
        http.shutdown()
    }

    private inner class FolderDispatcher(private val tunnel: Boolean) : Dispatcher() {
        override fun peek(): MockResponse =
            if (tunnel) MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END) else super.peek()

        override fun dispatch(request: RecordedRequest): MockResponse {
            if (request.method == "CONNECT") return MockResponse()
            val host = request.getHeader("Host").orEmpty().substringBefore(':')
            val path = request.requestLine.split(' ')[1].replace(Regex("^https?://[^/]+"), "").substringBefore('?')
            val file = File(folder, host + path).let { if (it.isDirectory) File(it, "index.html") else it }
            if (!file.isFile) return MockResponse().setResponseCode(404).setBody(if (request.method == "HEAD") "" else "Not found")
            val response = MockResponse()
                .setHeader("Content-Type", URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
                .setHeader("Last-Modified", HTTP_DATE.format(Date(file.lastModified())))
            File(file.path + ".headers").takeIf { it.isFile }?.readLines()?.filter { ':' in it }?.forEach { response.addHeader(it) }
            return if (request.method == "HEAD") {
                response.setHeader("Content-Length", file.length())
            } else {
                response.setBody(Buffer().write(file.readBytes()))
            }
        }
    }

    private companion object {
        val PROXY_PROPERTIES = listOf("https.proxyHost", "https.proxyPort", "http.proxyHost", "http.proxyPort")
        val HTTP_DATE = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
    }
}
