package com.dranotia.update

/**
 * Snoozing one version also hides every release at or below it.
 */
object UpdatePolicy {
    /** A newer release than we're running, and not one the user dismissed. */
    fun isActionable(info: UpdateInfo, currentVersionCode: Int, snoozedVersionCode: Int): Boolean =
        info.versionCode > currentVersionCode && info.versionCode > snoozedVersionCode
}
