package com.dranotia.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dranotia.DefaultConfig
import com.dranotia.provision.ProvisionResult
import com.dranotia.provision.Provisioner
import com.dranotia.provision.ProvisioningStore
import com.dranotia.telemetry.Telemetry
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import mobile.Mobile

/**
 * Holds the QR scan flow state: scan → confirm → save.
 */
class ScanViewModel(app: Application) : AndroidViewModel(app) {

    private val _state = MutableStateFlow<ScanState>(ScanState.Scanning)
    val state: StateFlow<ScanState> = _state.asStateFlow()

    /** A decoded QR arrived. Ignored while Confirm is showing (e.g. a duplicate frame) so the
     *  flow can't be re-entered out of order. */
    fun onDecoded(raw: String) {
        if (_state.value is ScanState.Confirm) return
        // The parser gets the current time as Unix seconds from nowEpoch.
        _state.value = when (val r = Provisioner.parse(raw, nowEpoch())) {
            is ProvisionResult.Success -> {
                Telemetry.event("info", "app.provision", mapOf("phase" to "parsed", "ok" to true))
                ScanState.Confirm(r.provisioning)
            }
            is ProvisionResult.Failure -> {
                // Only the error's enum name is reported, never the scanned text.
                Telemetry.event("warn", "app.provision", mapOf("phase" to "parsed", "ok" to false, "error" to r.error.name))
                ScanState.Error(r.error.userMessage)
            }
        }
    }

    /**
     * Confirm: persist the config, refresh the core's device context on a background thread,
     * then hand off via [onDone]. No-op if not in Confirm.
     * On a save failure, surfaces an error and stays put.
     */
    fun confirm(onDone: () -> Unit) {
        // The state is read once; outside Confirm, such as a repeated tap, nothing is saved.
        val prov = (_state.value as? ScanState.Confirm)?.prov ?: return
        try {
            ProvisioningStore(getApplication()).save(prov)
        } catch (e: Exception) {
            // Leaving Confirm here means another confirm does nothing until a fresh scan succeeds.
            _state.value = ScanState.Error("Couldn't save the setup. Try again.")
            return
        }
        Telemetry.event("info", "app.provision",
            mapOf("phase" to "saved", "spokes" to prov.spokes.size))

        // onDone does not wait for this thread, and its failures are swallowed, so the save stands
        // either way.
        thread(name = "telemetry-reid") {
            try { Mobile.setDeviceContext(DefaultConfig.deviceContextJSON(getApplication())) } catch (_: Throwable) { /* best-effort */ }
        }
        onDone()
    }

    /** User declined to save — back to scanning. */
    fun cancel() { _state.value = ScanState.Scanning }

    /** Retry from an error — back to scanning. */
    fun retry() { _state.value = ScanState.Scanning }

    /** Reset to scanning (e.g. when the screen is re-shown). */
    fun reset() { _state.value = ScanState.Scanning }

    /**
     * Seconds, not milliseconds: 12_345 ms becomes 12.
     */
    private fun nowEpoch(): Long = System.currentTimeMillis() / 1000
}
