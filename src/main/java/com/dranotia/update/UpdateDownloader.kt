/*
 * Streams the APK into the destination file in 64 KiB chunks, reporting whole-number percent
 * progress, then checks the file against the manifest's SHA-256. It returns false for a non-200
 * response or a hash mismatch, while I/O exceptions reach the caller after the connection is
 * closed.
 */
package com.dranotia.update

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class UpdateDownloader {
    @Suppress("MagicNumber")
    fun download(info: UpdateInfo, dest: File, onProgress: (Int) -> Unit): Boolean {
        // The mkdirs result is ignored; a missing directory surfaces when FileOutputStream opens.
        dest.parentFile?.mkdirs()
        val conn = (URL(info.apkUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS; readTimeout = READ_TIMEOUT_MS
        }
        return try {
            if (conn.responseCode != 200) return false
            // An unknown length comes back as -1, so no progress is reported in that case.
            val total = conn.contentLengthLong
            conn.inputStream.use { input ->
                FileOutputStream(dest).use { output ->
                    val buf = ByteArray(64 * 1024)
                    var read: Int
                    var copied = 0L
                    var lastPct = -1
                    while (input.read(buf).also { read = it } >= 0) {
                        output.write(buf, 0, read)
                        copied += read
                        if (total > 0) {
                            // Multiplying before dividing keeps precision: 3,276,800 of 6,553,600
                            // bytes gives 50.
                            val pct = (copied * 100 / total).toInt()
                            // The callback fires only when the percentage changes, so at most 101
                            // times.
                            if (pct != lastPct) {
                                lastPct = pct
                                onProgress(pct)
                            }
                        }
                    }
                }
            }
            // The hash is computed after both streams are closed by use.
            Sha256.matches(dest, info.apkSha256)
        } finally {
            conn.disconnect()
        }
    }

    @Suppress("MagicNumber")
    private companion object {
        const val CONNECT_TIMEOUT_MS = 15_000
        const val READ_TIMEOUT_MS = 30_000
    }
}
