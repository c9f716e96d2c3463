/*
 * Robolectric UI tests for MainActivity covering the scan, connect and menu flows. A loopback
 * ServerSocket gives each test a free port to put into a stored setup. provisioned() saves such a
 * setup and recreates the activity so it opens on the tunnel screen. scan() encodes a QR code into
 * a generated luminance frame and runs it through the same analyzer type the screen binds,
 * targeting the activity's ScanViewModel. The connect test drives the VPN service by hand with a
 * ServiceController, and tearDown destroys the service and closes the socket.
 */
package com.dranotia

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.dranotia.provision.ProvisionError
import com.dranotia.provision.ProvisioningStore
import com.dranotia.provision.ZxingAnalyzer
import com.dranotia.service.TunnelVpnService
import com.dranotia.ui.ScanViewModel
import com.dranotia.ui.TunnelState
import com.dranotia.ui.TunnelStatus
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * This block is declared above the rule, so the reset happens before the rule's activity
     * creates any view model.
     */
    init {
        // Robolectric makes a new Application for each test; lifecycle's shared factory would keep the first.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Port 0 lets the system pick a free port. The socket is bound to loopback, and its port goes
     * into the stored setup's spoke address.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    /**
     * Only the connect test sets this. Elsewhere it stays null and tearDown skips destroy.
     */
    private var service: ServiceController<TunnelVpnService>? = null

    @After
    fun tearDown() {
        service?.destroy()
        server.close()
    }

    /** The camera stood in: a QR code of [text] as one luminance frame, fed to the analyzer the screen would bind. */
    private fun scan(text: String) {
        // The frame is 400 by 400 pixels, with one luminance byte per pixel.
        val size = 400
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        // Index it maps to column it % size and row it / size; for example, index 401 is column 1,
        // row 1. Dark modules become 0 and light ones become -1, which reads as 0xFF as an
        // unsigned byte.
        val luminance = ByteArray(size * size) { if (bits[it % size, it / size]) 0 else -1 }
        // Each plane call is answered by method name, and any method not listed returns null.
        val plane = proxy<ImageProxy.PlaneProxy> {
            when (it) { "getBuffer" -> ByteBuffer.wrap(luminance); "getRowStride" -> size; "getPixelStride" -> 1; else -> null }
        }
        // Width and height both report size. Every other ImageProxy method returns null, including
        // close.
        val frame = proxy<ImageProxy> {
            when (it) { "getPlanes" -> arrayOf(plane); "getWidth", "getHeight" -> size; else -> null }
        }
        // This fetches the view model from the activity's store, which is the same instance
        // viewModel() hands to the composable.
        val scanVm = ViewModelProvider(rule.activity)[ScanViewModel::class.java]
        // analyze is called directly on the test thread, then the test waits for Compose to apply
        // the new state.
        ZxingAnalyzer { scanVm.onDecoded(it) }.analyze(frame)
        rule.waitForIdle()
    }

    /**
     * A Java dynamic proxy that dispatches on the method name only and ignores the arguments.
     */
    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m.name) } as T

    /** A stored setup, as after an earlier scan, and the app started again. */
    private fun provisioned() {
        // Saves a setup with one spoke at the loopback socket, then recreates the activity so App
        // reads isProvisioned again.
        SetupCodes.save(app, "127.0.0.1:${server.localPort}")
        rule.activityRule.scenario.recreate()
    }

    private fun poll() {
        // Advances the main looper's clock by one second so delayed work posted to it runs, then
        // lets Compose settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        rule.waitForIdle()
    }

    @Test
    fun scannedCodeIsConfirmedAndSaved() {
        // With the camera allowed, the scan screen binds CameraX, which finds no camera here.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Recreating the activity makes Camera's initial state read the newly granted permission.
        rule.activityRule.scenario.recreate()
        val cameraX = ProcessCameraProvider.getInstance(app)
        // Waits until the CameraX provider future completes, so the listener that binds the camera
        // can run.
        rule.waitUntil(10_000) { cameraX.isDone }
        rule.onNodeWithText("Scan the setup code").assertExists()
        // A fresh code with one spoke. Its default id and sub are what the next assertions look
        // for.
        scan(SetupCodes.code(SetupCodes.payload(SetupCodes.spokes("127.0.0.1:4433"))))
        rule.onNodeWithText("home-1").assertExists()
        rule.onNodeWithText("Home office").assertExists()
        rule.onNodeWithText("• spoke-0").assertExists()
        rule.onNodeWithText("Confirm").performClick()
        rule.onNodeWithText("Connect").assertExists()
        // Confirming both switched to the tunnel screen and persisted the setup.
        assertEquals("home-1", ProvisioningStore(app).load()!!.id)
        // The core gets the device context with the stored setup's id.
        rule.waitUntil { ShadowLog.getLogsForTag("mobile").any { "device_context" in it.msg && "\"setup_id\":\"home-1\"" in it.msg } }
    }

    @Test
    fun damagedCodeShowsItsErrorAndRetryScansAgain() {
        scan("lt-provision://v1/H4sIAAAA")
        // The message shown is the error's userMessage, and the Retry button goes back to
        // scanning.
        rule.onNodeWithText(ProvisionError.CORRUPTED.userMessage).assertExists()
        rule.onNodeWithText("Retry").performClick()
        rule.onNodeWithText("Scan the setup code").assertExists()
    }

    @Test
    fun connectShowsPathsAndChartAndCordonsAPath() {
        provisioned()
        rule.onNodeWithText("Connect").performClick()
        // VPN consent given on the system's screen.
        val consent = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        // The test builds the service from the intent that connect started and delivers the start
        // command itself.
        service = Robolectric.buildService(TunnelVpnService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // The channel exists because MainActivity.onCreate created it.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("vpn_service"))
        // Reads the shared TunnelStatus flow directly, with a ten-second limit.
        rule.waitUntil(10_000) { TunnelStatus.state.value is TunnelState.Connected }
        poll()
        // substring is used because ", cordoned" could follow the matched text in the same line.
        rule.onNodeWithText("mobile/spoke-0/masque (masque) up, active", substring = true).assertExists()
        rule.onNodeWithContentDescription("RTT history chart").assertExists()
        // Clicking the switch cordons the path. poll lets the new status reach the screen, where
        // the switch then shows off.
        rule.onNodeWithContentDescription("Use mobile/spoke-0/masque").performClick()
        poll()
        rule.onNodeWithContentDescription("Use mobile/spoke-0/masque").assertIsOff()
        rule.onNodeWithText("Disconnect").performClick()
        // Disconnect started the service again, and that next intent is delivered as start id 2.
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        rule.onNodeWithText("Disconnected").assertExists()
    }

    @Test
    fun menuShowsInfoRescansAndDeprovisions() {
        provisioned()
        // More options is the content description of the menu button in the top bar.
        rule.onNodeWithContentDescription("More options").performClick()
        rule.onNodeWithText("Show app info").performClick()
        rule.onNodeWithText("Setup: home-1").assertExists()
        rule.onNodeWithText("Close").performClick()

        rule.onNodeWithContentDescription("More options").performClick()
        // This menu item runs rescan, which returns to the scan screen without clearing the store.
        rule.onNodeWithText("Check for new servers").performClick()
        rule.onNodeWithText("Scan the setup code").assertExists()

        // Recreating the activity reinitialises scanning from the store, which still holds the
        // setup.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithContentDescription("More options").performClick()
        // The first click picks the menu item and opens the dialog. The second click hits the
        // dialog's DeprovisionButton, which has the same label.
        rule.onNodeWithText("Deprovision").performClick()
        rule.onNodeWithText("Deprovision").performClick()
        assertFalse(ProvisioningStore(app).isProvisioned())
        rule.onNodeWithText("Scan the setup code").assertExists()
    }
}
