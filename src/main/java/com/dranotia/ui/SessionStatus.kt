package com.dranotia.ui

import org.json.JSONObject

/**
 * Tunnel-session state parsed from a status JSON object
 * (`{"running","flow_count","mode","active_path"}`).
 *
 * Missing keys fall back to `false`, `0` and empty strings.
 */
data class SessionStatus(
    val running: Boolean,
    val flowCount: Int,
    val mode: String,
    val activePath: String,
) {
    companion object {
        fun parse(json: String): SessionStatus {
            // Throws JSONException if the text is malformed or is not a JSON object. Only missing
            // keys get defaults.
            val obj = JSONObject(json)
            return SessionStatus(
                running = obj.optBoolean("running", false),
                flowCount = obj.optInt("flow_count", 0),
                mode = obj.optString("mode", ""),
                activePath = obj.optString("active_path", ""),
            )
        }
    }
}
