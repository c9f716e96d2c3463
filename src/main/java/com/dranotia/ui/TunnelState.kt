/*
 * Tunnel UI states; only Connected and Error carry data.
 */
package com.dranotia.ui

/** UI state for the tunnel. */
sealed class TunnelState {
    data object Disconnected : TunnelState()
    data object Connecting : TunnelState()
    /**
     * By default this is a running session with no flows or paths.
     */
    data class Connected(
        val status: SessionStatus = SessionStatus(true, 0, "", ""),
        val paths: List<PathInfo> = emptyList(),
    ) : TunnelState()
    data class Error(val message: String) : TunnelState()
}
