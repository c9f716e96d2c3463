/*
 * Builds an immutable release record from JSON text; versionName, apkSha256 and releaseNotes
 * default to empty, minSupportedVersionCode to 0 and mandatory to false when their keys are
 * absent.
 */
package com.dranotia.update

import org.json.JSONException
import org.json.JSONObject

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val apkSha256: String,
    val minSupportedVersionCode: Int,
    val mandatory: Boolean,
    val releaseNotes: String,
) {
    companion object {
        /** Throws JSONException on malformed input or a missing versionCode/apkUrl. */
        @Throws(JSONException::class)
        fun parse(json: String): UpdateInfo {
            // The constructor throws JSONException when the text is not a single JSON object,
            // before any field is read.
            val o = JSONObject(json)
            return UpdateInfo(
                versionCode = o.getInt("versionCode"),
                versionName = o.optString("versionName", ""),
                apkUrl = o.getString("apkUrl"),
                apkSha256 = o.optString("apkSha256", ""),
                minSupportedVersionCode = o.optInt("minSupportedVersionCode", 0),
                mandatory = o.optBoolean("mandatory", false),
                releaseNotes = o.optString("releaseNotes", ""),
            )
        }
    }
}
