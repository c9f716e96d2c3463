/*
 * Text helpers for the tunnel UI: a fixed label for each tunnel state, and a byte count scaled by
 * powers of 1024 with one decimal.
 */
package com.dranotia.ui

/**
 * With no else branch, adding a TunnelState subtype breaks compilation here.
 */
fun TunnelState.label(): String = when (this) {
    is TunnelState.Disconnected -> "Disconnected"
    is TunnelState.Connecting -> "Connecting"
    is TunnelState.Connected -> "Connected"
    is TunnelState.Error -> "Error"
}

/** Human-readable byte count (B / KB / MB / GB). */
fun formatBytes(bytes: Long): String {
    val kb = 1024L
    val mb = kb * 1024
    val gb = mb * 1024
    // Example: 1536 gives 1.5KB; anything under 1024, negatives included, prints as raw bytes.
    return when {
        // Thresholds are checked largest first, so 1048576 prints as 1.0MB rather than 1024.0KB.
        // String.format uses the default locale's decimal separator.
        bytes >= gb -> String.format("%.1fGB", bytes / gb.toDouble())
        bytes >= mb -> String.format("%.1fMB", bytes / mb.toDouble())
        bytes >= kb -> String.format("%.1fKB", bytes / kb.toDouble())
        else -> "${bytes}B"
    }
}
