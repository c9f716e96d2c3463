/*
 * Stores the snoozed version code in private shared preferences and reads 0 until one is set.
 */
package com.dranotia.update

import android.content.Context

class UpdatePrefs(context: Context) {
    private val prefs = context.getSharedPreferences("update", Context.MODE_PRIVATE)

    /**
     * apply saves in the background, but later reads see the new value at once.
     */
    var snoozedVersionCode: Int
        get() = prefs.getInt(KEY_SNOOZED, 0)
        set(value) { prefs.edit().putInt(KEY_SNOOZED, value).apply() }

    private companion object { const val KEY_SNOOZED = "snoozed_version_code" }
}
