/*
 * Describes one network path's status and parses a JSON array of such objects into a list through
 * the companion's parseList. Only protocol, cordoned and jitterMs fall back to defaults ("",
 * false, 0.0) when their keys are absent; every other field is required.
 */
package com.dranotia.ui

import org.json.JSONArray

data class PathInfo(
    val name: String,
    val wan: String,
    val spoke: String,
    // Transport the path's probe uses; optString-parsed, so a missing field yields "".
    val protocol: String,
    val state: String,
    val cordoned: Boolean,
    val rttMs: Double,
    val jitterMs: Double,
    val failCount: Int,
    val priority: Int,
    val flows: Int,
    val active: Boolean,
    // Per-path byte counters from the core.
    val bytesTx: Long,
    val bytesRx: Long,
) {
    companion object {
        /**
         * A malformed array, a non-object element, or any missing or unconvertible required key
         * throws JSONException, so one bad element fails the whole call and no partial list is
         * returned.
         */
        fun parseList(json: String): List<PathInfo> {
            val a = JSONArray(json)
            return buildList {
                for (i in 0 until a.length()) {
                    val o = a.getJSONObject(i)
                    // The output keeps the array's order; an empty array yields an empty list.
                    add(
                        PathInfo(
                            name = o.getString("name"),
                            wan = o.getString("wan"),
                            spoke = o.getString("spoke"),
                            protocol = o.optString("protocol", ""),
                            state = o.getString("state"),
                            cordoned = o.optBoolean("cordoned", false),
                            rttMs = o.getDouble("rtt_ms"),
                            jitterMs = o.optDouble("jitter_rtt_ms", 0.0),
                            failCount = o.getInt("fail_count"),
                            priority = o.getInt("priority"),
                            flows = o.getInt("flows"),
                            active = o.getBoolean("active"),
                            bytesTx = o.getLong("bytes_tx"),
                            bytesRx = o.getLong("bytes_rx"),
                        ),
                    )
                }
            }
        }
    }
}
