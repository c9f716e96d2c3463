package com.dranotia.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import com.dranotia.MainActivity
import com.dranotia.R
import com.dranotia.provision.ProvisioningStore
import com.dranotia.provision.TunnelConfig
import com.dranotia.telemetry.Telemetry
import com.dranotia.ui.TunnelState
import com.dranotia.ui.TunnelStatus
import kotlin.concurrent.thread
import mobile.Mobile
import mobile.TunnelCallback
import org.json.JSONObject

/**
 * VpnService, поднимающий туннель через Mobile и перезапускающий его
 * при смене underlying-сети или ошибке движка.
 */
class TunnelVpnService : VpnService(), TunnelCallback {

    companion object {
        private const val TAG = "TunnelVpnService"
        const val ACTION_STOP = "com.dranotia.STOP"

        /** Задержка перед переподключением. */
        private const val RECONNECT_DELAY_MS = 1500L
    }

    private var tunFd: ParcelFileDescriptor? = null
    private var running = false

    // activeUnderlyingNet — последняя известная underlying сеть.
    // onAvailable с другой сетью при работающем туннеле → schedule reconnect;
    // onLost для этой сети → сбрасываем её.
    //
    // pendingReconnect — отложенный Runnable на RECONNECT_DELAY_MS. При повторном
    // schedule старый Runnable удаляется через handler.removeCallbacks,
    // поэтому rapid handover не накапливает реконнекты.
    private var activeUnderlyingNet: Network? = null
    private var pendingReconnect: Runnable? = null

    // Telemetry: номер попытки reconnect в текущей сессии,
    // сбрасывается в onStartCommand. reconnectCause хранит причину
    // для onStateChanged(Connecting).
    private var reconnectSeq = 0
    private var reconnectCause: String? = null

    /**
     * Main-looper handler: reconnect runnables and the start-failure cleanup run on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // NetworkCallback ловит смену underlying сети; при смене во время
    // работы туннель перезапускается.
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            Log.i(TAG, "network available: $network")
            Telemetry.event("info", "app.network", mapOf(
                "action" to "available",
                "net_type" to Telemetry.netType(this@TunnelVpnService, network),
                "net_id" to network.toString(),
            ))
            val previous = activeUnderlyingNet
            activeUnderlyingNet = network
            // The first onAvailable after registration usually reports the network seeded in
            // registerNetworkCallback, so it triggers no reconnect.
            if (running && network != previous) {
                // Schedule reconnect с дебаунсом для разгрузки rapid handover.
                scheduleReconnect("network_changed")
            }
        }

        override fun onLost(network: Network) {
            Log.i(TAG, "network lost: $network")
            Telemetry.event("info", "app.network", mapOf(
                "action" to "lost",
                "net_type" to Telemetry.netType(this@TunnelVpnService, network),
                "net_id" to network.toString(),
            ))
            // Only the tracked network is cleared. After that, any onAvailable counts as a change
            // while running.
            if (network == activeUnderlyingNet) {
                activeUnderlyingNet = null
            }
        }
    }

    // ========================================
    // Точка входа сервиса
    // ========================================

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop path returns before startForeground and returns NOT_STICKY, so the system does
        // not restart the service.
        if (intent?.action == ACTION_STOP) {
            stopTunnel("user_requested")
            return START_NOT_STICKY
        }

        startForeground(1, buildNotification())
        registerNetworkCallback()

        // Telemetry: новый старт = новая сессия.
        Telemetry.newSession()
        // The reconnect counter restarts per session, so the first scheduled reconnect reports seq
        // 1.
        reconnectSeq = 0
        startTunnel()
        // With a sticky restart the intent can be null; the safe call above handles that.
        return START_STICKY
    }

    // ========================================
    // Жизненный цикл туннеля
    // ========================================

    private fun startTunnel() {
        // A restart replaces the running tunnel: the engine is stopped and the old fd closed
        // before a new one is established.
        if (tunFd != null) {
            Mobile.stopTunnel()
            tunFd?.close()
            tunFd = null
        }

        val cached = ProvisioningStore(this).load()
        if (cached == null) {
            Log.w(TAG, "startTunnel: not provisioned")
            Telemetry.event("warn", "app.start_blocked", mapOf("reason" to "not_provisioned"))
            // stopTunnel also removes the foreground notification and stops the service.
            stopTunnel("not_provisioned")
            return
        }

        val tunnelJson = TunnelConfig.build(cached, this)

        val tunObj = JSONObject(tunnelJson).optJSONObject("tunnel")
        val mtu = tunObj?.optInt("mtu", 1400) ?: 1400
        val tunAddr = tunObj?.optString("tun_addr", "10.0.0.1/24") ?: "10.0.0.1/24"
        val (tunIp, prefix) = tunAddr.split("/").let { it[0] to it.getOrElse(1) { "24" }.toInt() }
        // Адрес клиента: та же подсеть, последний октет .2, маска /32.
        val clientAddr = tunIp.substringBeforeLast('.') + ".2"

        // A missing or empty dns array falls back to the two default resolvers.
        val dnsList = tunObj?.optJSONArray("dns")?.takeIf { it.length() > 0 }?.let { arr ->
            (0 until arr.length()).map { arr.getString(it) }
        } ?: listOf("1.1.1.1", "8.8.8.8")

        // The two zero-length routes send all IPv4 and IPv6 traffic into the tun fd. Blocking mode
        // makes reads on the fd wait for packets.
        val vpnBuilder = Builder()
            .setSession("lesha-tunnel")
            .setMtu(mtu)
            .addAddress(clientAddr, 32)
            .addRoute("0.0.0.0", 0)
            .addRoute("::", 0)
            .setBlocking(true)
            .setMetered(false)

        dnsList.forEach { dns ->
            vpnBuilder.addDnsServer(dns)
        }

        // establish() returns null when the app is not prepared for VPN or its permission was
        // revoked.
        val fd = vpnBuilder.establish()
        if (fd == null) {
            Log.e(TAG, "VPN establish() returned null — permission revoked?")
            Telemetry.event("error", "app.vpn_establish", mapOf(
                "ok"  to false,
                "mtu" to mtu,
                "err" to "revoked",
            ))
            stopTunnel("establish_revoked")
            return
        }
        Telemetry.event("info", "app.vpn_establish", mapOf(
            "ok"  to true,
            "mtu" to mtu,
        ))
        tunFd = fd
        // running is set only after a successful establish. The network callback and the reconnect
        // runnable check it.
        running = true

        // Сервис передаётся как TunnelCallback: движок защищает свои сокеты
        // через protectSocket(), чтобы они не шли через сам VPN.
        thread(name = "tunnel-start") {
            // The engine starts off the main thread. Failure cleanup is posted back to the handler
            // so tunFd and running change on the main thread.
            try {
                Mobile.startTunnel(fd.fd, tunnelJson, this)
            } catch (e: Exception) {
                Log.e(TAG, "startTunnel failed", e)
                // stopTunnel closes the fd, reports Disconnected and ends the foreground service.
                handler.post { stopTunnel("engine_start_failed") }
            }
        }
    }

    /**
     * Откладывает startTunnel() на RECONNECT_DELAY_MS. Повторный вызов
     * отменяет предыдущий отложенный реконнект и ставит новый.
     */
    private fun scheduleReconnect(cause: String) {
        // Telemetry: нумеруем попытку; cause используется в onStateChanged(Connecting).
        reconnectCause = cause
        reconnectSeq += 1
        // Only the latest reconnect stays pending. Three handovers within 1.5 s lead to one
        // restart 1.5 s after the last one.
        pendingReconnect?.let { handler.removeCallbacks(it) }
        Telemetry.event("info", "app.reconnect", mapOf(
            "phase" to "scheduled",
            "delay_ms" to RECONNECT_DELAY_MS,
            "reason" to cause,
            "seq" to reconnectSeq,
        ))
        val runnable = Runnable {
            pendingReconnect = null
            // Checked when it fires, because a stop may have come after it was scheduled.
            if (running) {
                Log.i(TAG, "reconnecting ($cause)")
                Telemetry.event("info", "app.reconnect", mapOf(
                    "phase" to "fired",
                    "reason" to cause,
                    "seq" to reconnectSeq,
                ))
                startTunnel()
            }
        }
        pendingReconnect = runnable
        handler.postDelayed(runnable, RECONNECT_DELAY_MS)
    }

    private fun registerNetworkCallback() {
        val cm = getSystemService(ConnectivityManager::class.java)
        // Seeding with the current network keeps its initial onAvailable from counting as a
        // change.
        activeUnderlyingNet = cm.activeNetwork
        // Следим за не-VPN сетями с интернетом; VALIDATED не требуем.
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        try {
            // If registration fails, the tunnel still runs but no handover reconnects are
            // triggered. A request, unlike a listen, reports only the one network that serves it,
            // and the handler runs the callbacks on the main thread.
            cm.requestNetwork(req, networkCallback, handler)
        } catch (e: Exception) {
            Log.w(TAG, "failed to register network callback", e)
        }
    }

    private fun unregisterNetworkCallback() {
        try {
            val cm = getSystemService(ConnectivityManager::class.java)
            // stopTunnel can run more than once, e.g. onRevoke followed by onDestroy.
            // Unregistering an unregistered callback throws IllegalArgumentException.
            cm.unregisterNetworkCallback(networkCallback)
        } catch (_: Exception) {
            // callback уже снят или никогда не registered — игнорируем.
        }
    }

    private fun stopTunnel(reason: String) {
        // Cleared first, so a reconnect runnable or an engine error arriving during teardown does
        // not start a new tunnel.
        running = false
        pendingReconnect?.let { handler.removeCallbacks(it) }
        pendingReconnect = null
        unregisterNetworkCallback()
        // Сообщаем state=Disconnected с причиной reason.
        val changedBy = if (reason == "user_requested") "user" else "system"
        TunnelStatus.update(TunnelState.Disconnected, changedBy = changedBy, reason = reason)
        Mobile.stopTunnel()
        tunFd?.close()
        tunFd = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    // ========================================
    // VpnService callbacks
    // ========================================

    override fun onRevoke() {
        Log.i(TAG, "VPN revoked")
        stopTunnel("establish_revoked")
    }

    override fun onDestroy() {
        stopTunnel("service_destroyed")
        super.onDestroy()
    }

    // ========================================
    // TunnelCallback
    // ========================================

    override fun protectSocket(fd: Int): Boolean {
        // Protected sockets bypass the VPN routes. Without this, the engine's own traffic would
        // loop back into the tun interface.
        return protect(fd)
    }

    override fun onStateChanged(state: Int, detail: String?) {
        Log.i(TAG, "state: $state detail: $detail")
        // Codes outside 0..5 are ignored.
        when (state) {
            // Connecting
            1 -> {
                // Причина — отложенный reconnect, если он был; иначе обычный старт движка.
                val cause = reconnectCause
                // After a handover reconnect the report is network_changed by network_callback.
                // After an engine_error reconnect it is engine_error by engine_event.
                val reason = cause ?: "engine_started"
                val changedBy = if (cause == "network_changed") "network_callback" else "engine_event"
                // The cause is consumed once, so a later Connecting that does not follow a
                // reconnect reports engine_started.
                reconnectCause = null
                TunnelStatus.update(TunnelState.Connecting, changedBy, reason)
            }
            // Connected
            2 -> TunnelStatus.update(
                TunnelState.Connected(), changedBy = "engine_event", reason = "engine_started",
            )
            // Disconnected
            0 -> TunnelStatus.update(
                TunnelState.Disconnected, changedBy = "engine_event", reason = "engine_stopped",
            )
            // Error
            3 -> {
                TunnelStatus.update(
                    TunnelState.Error(detail ?: "unknown error"),
                    changedBy = "engine_event", reason = "engine_error",
                )
                // Если туннель ещё нужен — переподключаемся с задержкой.
                handler.post { if (running) scheduleReconnect("engine_error") }
            }
            // Link up
            4 -> {
                Log.i(TAG, "link up: $detail")
            }
            // Link down
            5 -> {
                Log.w(TAG, "link down: $detail")
            }
        }
    }

    // ========================================
    // Notification (foreground service required)
    // ========================================

    private fun buildNotification(): Notification {
        val openIntent = Intent(this, MainActivity::class.java)
        // PendingIntents need an explicit mutability flag on Android 12+. Request code 0 does not
        // collide because activity and service intents are separate.
        val pendingOpen = PendingIntent.getActivity(
            this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE
        )

        val stopIntent = Intent(this, TunnelVpnService::class.java).apply {
            action = ACTION_STOP
        }
        val pendingStop = PendingIntent.getService(
            this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, "vpn_service")
            .setContentTitle("Lesha Tunnel")
            .setContentText("VPN active")
            .setSmallIcon(R.drawable.ic_vpn_notification)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setContentIntent(pendingOpen)
            .addAction(0, "Stop", pendingStop)
            .build()
    }
}
