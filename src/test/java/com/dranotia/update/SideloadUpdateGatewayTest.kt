/*
 * Checks the sideload updater against a local HttpServer. Each gateway's UpdateChecker reads
 * update.json, whose text the test sets just before each check, and the APK is a fixed 256 KiB
 * array whose SHA-256 is computed up front. Tests start a background check and poll the main
 * looper until the gateway's state flow reaches the UpdateState they expect. They then call
 * startUpdate or snoozeCurrent. Install results show up as broadcasts of
 * com.dranotia.INSTALL_STATUS, and a request for install permission shows up as the next started
 * activity.
 */
package com.dranotia.update

import android.app.Application
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SideloadUpdateGatewayTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * 262144 bytes cycling 0..127, -128..-1, since toByte wraps. For example, index 300 holds 44.
     */
    private val apk = ByteArray(256 * 1024) { it.toByte() }
    /**
     * Uppercase hex, two digits per byte, 64 characters in all.
     */
    private val apkSha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02X".format(it) }
    /**
     * The handler reads this field at request time, so each checked() call can serve a new
     * manifest without restarting the server.
     */
    private var manifest = ""

    /** update.json and the APK, served on this machine; the APK in slow chunks so progress shows. */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // The manifest is sent in one chunk. The APK is sent in 8 chunks of 32768 bytes with a 50
        // ms pause after each, about 400 ms, so a mid-download percentage can be seen.
        createContext("/update.json") { it.reply(manifest.toByteArray(), 1) }
        createContext("/app.apk") { it.reply(apk, 8) }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    private fun HttpExchange.reply(body: ByteArray, chunks: Int) {
        // The exact length is declared up front, so the body is sent with a fixed Content-Length
        // rather than chunked transfer.
        sendResponseHeaders(200, body.size.toLong())
        responseBody.use { out ->
            body.toList().chunked(body.size / chunks).forEach { out.write(it.toByteArray()); out.flush(); Thread.sleep(50) }
        }
    }

    @After
    fun tearDown() = server.stop(0)

    /** The gateway the factory makes, its checker pointed at [base]; checked once for version 2 with [sha]. */
    private fun checked(sha: String, apkUrl: String = "$base/app.apk"): SideloadUpdateGateway {
        manifest = JSONObject().put("versionCode", 2).put("versionName", "1.1")
            .put("apkUrl", apkUrl).put("apkSha256", sha).toString()
        // A new gateway each time, while UpdatePrefs persists in app storage across gateways
        // within a test, which the snooze test depends on.
        val gateway = SideloadUpdateGateway(app, UpdateChecker("$base/update.json"))
        gateway.checkInBackground()
        return gateway
    }

    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun installResults() = shadowOf(app).broadcastIntents.filter { it.action == "com.dranotia.INSTALL_STATUS" }

    @Test
    fun newerVersionDownloadsAndInstallsOrAsksForPermission() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val gateway = checked(apkSha)
        waitFor { gateway.state.value is UpdateState.Available }
        gateway.startUpdate()
        // When the state is not Downloading, the safe call yields null, null in 1..99 is false,
        // and the wait goes on.
        waitFor { (gateway.state.value as? UpdateState.Downloading)?.pct in 1..99 }
        waitFor { gateway.state.value is UpdateState.ReadyToInstall }
        val apkFile = (gateway.state.value as UpdateState.ReadyToInstall).apk
        assertTrue(apkFile.readBytes().contentEquals(apk))
        // Committing the session sends the installer's result to the status receiver that commit() was given.
        waitFor { installResults().isNotEmpty() }

        // Without install permission, the update should send the user to the settings screen
        // instead of installing.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val unpermitted = checked(apkSha)
        waitFor { unpermitted.state.value is UpdateState.Available }
        unpermitted.startUpdate()
        waitFor { unpermitted.state.value is UpdateState.ReadyToInstall }
        val asked = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.action)
        assertEquals("package:com.dranotia", asked.dataString)
        // Still the single result from the first install: the unpermitted gateway committed no
        // session.
        assertEquals(1, installResults().size)
    }

    @Test
    fun hashMismatchOrNetworkErrorFailsAndDeletesTheFile() {
        // The last APK is on a port that nothing listens on.
        val unreachable = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/app.apk" }
        // Three failing cases: the hash with its first byte's hex set to 00, an empty hash, and a
        // correct hash with an unreachable URL.
        for ((sha, url) in listOf("00" + apkSha.drop(2) to "$base/app.apk", "" to "$base/app.apk", apkSha to unreachable)) {
            val gateway = checked(sha, url)
            waitFor { gateway.state.value is UpdateState.Available }
            gateway.startUpdate()
            waitFor { gateway.state.value is UpdateState.Failed }
            // The download is named after versionName 1.1 and must be gone after each failure.
            assertFalse(File(app.filesDir, "updates/1.1.apk").exists())
        }
    }

    @Test
    fun snoozedVersionStaysIdle() {
        val gateway = checked(apkSha)
        waitFor { gateway.state.value is UpdateState.Available }
        // Records versionCode 2 as snoozed in UpdatePrefs.
        gateway.snoozeCurrent()
        assertEquals(2, UpdatePrefs(app).snoozedVersionCode)
        val again = checked(apkSha)
        // There is no state change to wait for, so the test gives the background check a fixed 500
        // ms, then runs what it posted.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(UpdateState.Idle, again.state.value)
    }
}
