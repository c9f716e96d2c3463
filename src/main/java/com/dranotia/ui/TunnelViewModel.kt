package com.dranotia.ui

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dranotia.service.TunnelVpnService
import com.dranotia.telemetry.Telemetry
import com.dranotia.update.UpdateGatewayFactory
import com.dranotia.update.UpdateState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import mobile.Mobile

class TunnelViewModel(app: Application) : AndroidViewModel(app) {

    val state: StateFlow<TunnelState> = TunnelStatus.state

    private val updates = UpdateGatewayFactory.create(app)
    val updateState: StateFlow<UpdateState> = updates.state

    private val rttBuffers = mutableMapOf<String, ArrayDeque<Float>>()

    private val _rttHistory = MutableStateFlow<List<PathSeries>>(emptyList())
    val rttHistory: StateFlow<List<PathSeries>> = _rttHistory.asStateFlow()

    /**
     * 1 Hz poller while the tunnel is up. collectLatest restarts on every state change:
     * on Connected it starts the loop; on any other state it cancels any prior loop and
     * clears the RTT history so stale paths never linger.
     */
    init {
        viewModelScope.launch {
            state.collectLatest { s ->
                if (s !is TunnelState.Connected) {
                    // Leaving Connected also wipes the buffers, so a reconnect never appends to
                    // the previous session's samples.
                    rttBuffers.clear()
                    _rttHistory.value = emptyList()
                    return@collectLatest
                }
                while (true) {
                    // The delay comes before the first poll, so the first sample lands one second
                    // after Connected, and collectLatest cancels the loop here between polls.
                    delay(1000)
                    val status = SessionStatus.parse(Mobile.getStatus())
                    val paths = PathInfo.parseList(Mobile.getPaths())
                    // State-consistency invariant: we are in Connected, so the runtime should say
                    // running=true. If it doesn't, the UI and runtime are desynced.
                    if (!status.running) {
                        Telemetry.event(
                            "warn", "app.state_desync",
                            mapOf("observed" to "running=false", "ui" to "Connected")
                        )
                    }
                    recordRtt(paths)
                    // The poller republishes the Connected state with fresh status and paths.
                    TunnelStatus.update(TunnelState.Connected(status, paths), "poll")
                }
            }
        }
        // Runs once per ViewModel instance, alongside the poller.
        updates.checkInBackground()
    }

    /** Manual update re-check. */
    fun checkForUpdate() {
        updates.checkInBackground()
    }

    fun onUpdateClicked() {
        updates.startUpdate()
    }

    fun onUpdateDismissed() {
        updates.snoozeCurrent()
    }

    /** Ring buffer capacity: 300 samples = 5 min at a 1 Hz poll. */
    private companion object {
        const val RTT_HISTORY = 300
    }

    private fun recordRtt(paths: List<PathInfo>) {
        val live = paths.map { it.name }.toSet()
        // Buffers for paths missing from this poll are dropped, so a path that reappears starts a
        // fresh history.
        rttBuffers.keys.retainAll(live)
        for (p in paths) {
            val buf = rttBuffers.getOrPut(p.name) { ArrayDeque(RTT_HISTORY) }
            buf.addLast(p.rttMs.toFloat())
            // Keeps at most RTT_HISTORY samples per path, discarding the oldest first.
            while (buf.size > RTT_HISTORY) buf.removeFirst()
        }
        // The index is the path's position in this poll's list, and the series keep that order.
        _rttHistory.value = paths.mapIndexed { i, p ->
            PathSeries(p.name, i, rttBuffers[p.name]?.toList() ?: emptyList())
        }
    }

    fun connect(vpnIntent: Intent? = null) {
        val ctx = getApplication<Application>()
        // Immediate feedback for the UI: flip the state to Connecting locally now; the service
        // publishes the real state afterwards and TunnelStatus overwrites the value.
        TunnelStatus.update(TunnelState.Connecting, "user", reason = "user_requested")
        val svc = Intent(ctx, TunnelVpnService::class.java)
        // A foreground-service start obliges the service to call startForeground within the
        // platform's time limit.
        ctx.startForegroundService(svc)
    }

    fun disconnect() {
        val ctx = getApplication<Application>()
        val svc = Intent(ctx, TunnelVpnService::class.java).apply {
            action = TunnelVpnService.ACTION_STOP
        }
        // Plain startService with the stop action; the service handles it in onStartCommand.
        ctx.startService(svc)
    }

    /** Toggle path cordoning. */
    fun toggleCordoned(path: PathInfo) {
        viewModelScope.launch {
            // Flips relative to the cordoned flag in the passed snapshot, not the runtime's
            // current value; a failure is not reported to the UI.
            try { Mobile.setPathCordoned(path.name, !path.cordoned) } catch (e: Exception) { /* ignored */ }
        }
    }
}
