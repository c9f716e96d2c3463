/*
 * Drives TunnelVpnService end to end under Robolectric. The view model's connect() queues a start
 * intent, and the test plays the system by building the service from that intent. Each test then
 * polls the shared TunnelStatus.state until the state it expects appears. Many assertions read the
 * app.state_transition events that Mobile.logEvent writes under the tag "mobile", which ShadowLog
 * captures. The stored setup points at a loopback ServerSocket, so Mobile's TCP probes succeed
 * while the socket is open and fail once it is closed.
 */
package com.dranotia.service

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.dranotia.SetupCodes
import com.dranotia.provision.Masque
import com.dranotia.provision.ProvisioningStore
import com.dranotia.ui.TunnelState
import com.dranotia.ui.TunnelStatus
import com.dranotia.ui.TunnelViewModel
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class TunnelServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Port 0 lets the OS pick a free port, and the socket listens on loopback only. Nothing ever
     * accepts from it, which is enough because a probe needs only its TCP connect to succeed.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val viewModels = ViewModelStore()
    private lateinit var vm: TunnelViewModel
    private var service: ServiceController<TunnelVpnService>? = null

    @Before
    fun setUp() {
        // transitions() reads every entry logged under "mobile", so earlier tests' entries must be
        // dropped before last() and the full-list asserts mean anything.
        ShadowLog.clear()
        // AndroidViewModelFactory hands app to TunnelViewModel. Clearing viewModels in tearDown
        // calls the model's onCleared.
        vm = ViewModelProvider(viewModels, ViewModelProvider.AndroidViewModelFactory(app))[TunnelViewModel::class.java]
    }

    @After
    fun tearDown() {
        // Null when a test never connected. Otherwise onDestroy runs before the next test.
        service?.destroy()
        viewModels.clear()
        server.close()
    }

    /** Connect as the app does; the test plays the system and starts the service with the intent sent. */
    private fun connect() {
        vm.connect()
        // nextStartedService takes the intent that vm.connect() sent. startCommand(0, 1) delivers
        // it with no flags and startId 1.
        service = Robolectric.buildService(TunnelVpnService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
    }

    private fun connected() {
        // Saves a setup whose server is this test's ServerSocket, so probes reach it.
        SetupCodes.save(app, "127.0.0.1:${server.localPort}")
        connect()
        waitFor { TunnelStatus.state.value is TunnelState.Connected }
    }

    private fun waitFor(cond: () -> Boolean) {
        // Gives up after 30 s, and the failure message carries the current state. Each pass sleeps
        // 20 ms so background threads can work, then runs what they posted to the paused main
        // looper.
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out in ${TunnelStatus.state.value}" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The state transitions that reached the core, as app.state_transition fields. */
    private fun transitions() = ShadowLog.getLogsForTag("mobile")
        .filter { " app.state_transition " in it.msg }
        .map { JSONObject(it.msg.substringAfter(" app.state_transition ")) }

    /**
     * Moves the main looper's clock forward one second and runs every task that falls due within
     * it.
     */
    private fun poll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun connectStopsWithoutASetupOrWhenTheEngineFailsToStart() {
        ProvisioningStore(app).clear()
        // The assert below runs right after connect() with no waiting, so Disconnected must
        // already be set when startCommand returns.
        connect()
        assertEquals(TunnelState.Disconnected, TunnelStatus.state.value)
        assertEquals("not_provisioned", transitions().last().getString("reason"))
        // A stored server without its port makes the engine throw while it starts.
        SetupCodes.save(app, "127.0.0.1:${server.localPort}")
        val store = ProvisioningStore(app)
        // Keeps the saved setup but swaps the first spoke's masque for one whose port is empty.
        // This relies on the save above, since load() must return a setup here.
        store.save(store.load()!!.let { it.copy(spokes = listOf(it.spokes[0].copy(masque = Masque("127.0.0.1", "")))) })
        connect()
        waitFor { TunnelStatus.state.value == TunnelState.Disconnected }
        assertEquals("engine_start_failed", transitions().last().getString("reason"))
        // The service stopped itself after the failed start instead of being destroyed from
        // outside.
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test
    fun connectGoesConnectingThenConnected() {
        connected()
        // Exactly these two entries, because ShadowLog was cleared in setUp.
        assertEquals(listOf("Connecting", "Connected"), transitions().map { it.getString("to") })
        assertTrue(ProvisioningStore(app).serverCaFile.exists())
    }

    @Test
    fun liveStatusHistoryAndCordon() {
        connected()
        poll()
        val c = TunnelStatus.state.value as TunnelState.Connected
        // Mobile makes one path per wan, spoke and present transport, named wan/spoke/protocol.
        // single() therefore proves the setup has one wan, one spoke and only masque.
        val path = c.paths.single()
        assertEquals("mobile/spoke-0/masque", path.name)
        assertEquals("up", path.state)
        // The only up, uncordoned path is also the one with the lowest RTT, so Mobile reports it
        // as active.
        assertEquals(path.name, c.status.activePath)
        assertEquals("adaptive", c.status.mode)
        poll()
        // Two one-second polls after connecting leave two RTT samples for the one path.
        assertEquals(2, vm.rttHistory.value.single().rttMs.size)
        vm.toggleCordoned(path)
        poll()
        val cordoned = (TunnelStatus.state.value as TunnelState.Connected).paths.single()
        assertTrue(cordoned.cordoned)
        // With the only path cordoned, Mobile finds no active path and reports an empty name.
        assertEquals("", (TunnelStatus.state.value as TunnelState.Connected).status.activePath)
    }

    @Test
    fun reconnectsOnHandoverAndOnEngineError() {
        connected()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Tells every registered network callback that a new network, id 42, is available, as in a
        // handover.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(42)) }
        // Runs delayed main-looper work for 1.5 s before waiting for the reconnect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        waitFor { transitions().any { it.optString("reason") == "network_changed" } }
        waitFor { TunnelStatus.state.value is TunnelState.Connected }
        // With the server gone every probe fails; after fail_after of them the engine reports an error.
        server.close()
        waitFor { TunnelStatus.state.value is TunnelState.Error }
        // Lets delayed work scheduled after the error run, so the reconnect with reason
        // engine_error starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        waitFor { transitions().last().optString("reason") == "engine_error" && TunnelStatus.state.value == TunnelState.Connecting }
    }

    @Test
    fun notificationStopDisconnects() {
        connected()
        // The first action on the last foreground notification. Its PendingIntent's saved intent
        // is the one the system would send.
        val stop = shadowOf(shadowOf(service!!.get()).lastForegroundNotification.actions[0].actionIntent).savedIntent
        assertEquals(TunnelVpnService.ACTION_STOP, stop.action)
        // Delivers the stop intent to the same service as a second command, with startId 2.
        service!!.withIntent(stop).startCommand(0, 2)
        // Asserted with no waiting, so stopping takes effect within startCommand.
        assertEquals(TunnelState.Disconnected, TunnelStatus.state.value)
        val last = transitions().last()
        assertEquals("Connected", last.getString("from"))
        assertEquals("user", last.getString("trigger"))
        assertEquals("user_requested", last.getString("reason"))
    }
}
