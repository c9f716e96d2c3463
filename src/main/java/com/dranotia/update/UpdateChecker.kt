/*
 * Fetches the update manifest with a GET, limiting both connect and read to 8 seconds, and parses
 * the body into UpdateInfo.
 */
package com.dranotia.update

import java.net.HttpURLConnection
import java.net.URL

/** Fetches the static update.json manifest. Returns null on any failure — update checks are best-effort. */
class UpdateChecker(private val manifestUrl: String = MANIFEST_URL) {
    fun fetch(): UpdateInfo? = try {
        val conn = (URL(manifestUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"; connectTimeout = TIMEOUT; readTimeout = TIMEOUT
        }
        try {
            // A non-200 response yields null without reading the body.
            if (conn.responseCode != 200) null
            else UpdateInfo.parse(conn.inputStream.use { it.readBytes() }.decodeToString())
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        null
    }

    companion object {
        const val MANIFEST_URL: String = "https://updates.example/android/update.json"
        private const val TIMEOUT = 8_000
    }
}
