package com.dranotia.telemetry

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import mobile.Mobile
import org.json.JSONObject

/**
 * Telemetry hooks into the core. Best-effort: a failed report is logged and never
 * affects the caller.
 */
object Telemetry {
    private const val TAG = "Telemetry"

    /** Emit a structured event. Null values in [fields] are dropped; an empty map is sent as "". */
    fun event(sev: String, event: String, fields: Map<String, Any?> = emptyMap()) {
        try {
            val obj = JSONObject()
            // All-null fields also leave this object empty, so such an event is sent with "" just
            // like an empty map. A non-finite number makes put throw, which is caught below.
            for ((k, v) in fields) if (v != null) obj.put(k, v)
            val json: String = if (obj.length() == 0) "" else obj.toString()
            Mobile.logEvent(sev, event, json)
        } catch (e: Throwable) {
            Log.w(TAG, "logEvent failed", e)   // best-effort; a failed report is non-fatal
        }
    }

    /** A fresh per-connect session id (from the core); "" if unavailable. */
    fun newSession(): String = try { Mobile.newSession() } catch (e: Throwable) { Log.w(TAG, "newSession failed", e); "" }

    /** Coarse connection type of [network]; "unknown" if its capabilities can't be read. */
    fun netType(ctx: Context, network: Network): String {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return "unknown"
        val caps = cm.getNetworkCapabilities(network) ?: return "unknown"
        return when {
            // The first matching transport wins, so a network carrying both Wi-Fi and VPN
            // transports reports "wifi"; "vpn" appears only without Wi-Fi, cellular or Ethernet.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            else -> "other"
        }
    }

}
