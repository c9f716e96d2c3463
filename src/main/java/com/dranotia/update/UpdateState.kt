/*
 * Closed set of update-flow states: Idle, an offered release, download progress, a ready APK, or a
 * failure.
 */
package com.dranotia.update

import java.io.File

sealed interface UpdateState {
    data object Idle : UpdateState
    data class Available(val info: UpdateInfo) : UpdateState
    data class Downloading(val pct: Int) : UpdateState
    data class ReadyToInstall(val apk: File, val info: UpdateInfo) : UpdateState
    data class Failed(val reason: String) : UpdateState
}
