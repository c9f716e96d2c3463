package com.dranotia.ui

import com.dranotia.provision.Provisioning

/**
 * Sealed, so a `when` over the state must handle all three cases; Confirm holds the parsed setup
 * until it is saved.
 */
sealed interface ScanState {
    /** Camera active, scanning. */
    data object Scanning : ScanState

    /** Scanned and valid; awaiting explicit Confirm to save. */
    data class Confirm(val prov: Provisioning) : ScanState

    /** Scanning or saving failed; [message] is meant for the user. */
    data class Error(val message: String) : ScanState
}
