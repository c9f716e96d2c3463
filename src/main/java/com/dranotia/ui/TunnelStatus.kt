package com.dranotia.ui

import android.os.SystemClock
import com.dranotia.telemetry.Telemetry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide holder of the current tunnel state, observable by the UI.
 *
 * Every update is written to [state]; each genuine state-name transition is
 * also emitted to telemetry with the dwell time in the prior state and the
 * number of same-state re-pushes seen since the previous transition.
 */
object TunnelStatus {
    private val _state = MutableStateFlow<TunnelState>(TunnelState.Disconnected)
    val state: StateFlow<TunnelState> = _state.asStateFlow()

    /**
     * Guards the state write together with the label, timestamp and re-push counter, so concurrent
     * updates see them consistently.
     */
    private val lock = Any()
    /**
     * Matches the initial state, so a first push of Disconnected counts as a re-push rather than a
     * transition.
     */
    private var lastLabel: String = TunnelState.Disconnected.label()
    /**
     * Monotonic clock, so dwell times ignore wall-clock changes. Example: a change at 1000 ms and
     * the next at 4500 ms give dwell_ms 3500.
     */
    private var lastChangeAtMs: Long = SystemClock.elapsedRealtime()

    /**
     * Set the current state, emitting a structured telemetry event on a real
     * state-name transition.
     */
    fun update(newState: TunnelState, changedBy: String = "engine_event", reason: String = "") {
        val newLabel = newState.label()
        synchronized(lock) {
            _state.value = newState
            // Compared by label only, so a new Connected status replacing an old one is a re-push.
            if (newLabel != lastLabel) {
                val now = SystemClock.elapsedRealtime()
                Telemetry.event(
                    sev = if (newLabel == "Error") "error" else "info",
                    event = "app.state_transition",
                    fields = mapOf(
                        "from" to lastLabel,
                        "to" to newLabel,
                        "trigger" to changedBy,
                        // A blank reason is sent as null.
                        "reason" to reason.ifEmpty { null },
                        "dwell_ms" to (now - lastChangeAtMs),
                        // Same-state pushes since the previous genuine transition.
                        "from_repushes" to repushes,
                    ),
                )
                // Reset only after emitting, so the event carries the outgoing state's values.
                lastLabel = newLabel
                lastChangeAtMs = now
                repushes = 0
            } else {
                // Same state name: count the re-push.
                repushes++
            }
        }
    }

    private var repushes = 0
}
