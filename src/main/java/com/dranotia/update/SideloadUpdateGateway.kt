/*
 * Drives a self-update through a single state flow. A background check fetches the manifest off
 * the main thread and posts Available only if the policy accepts it against the installed version
 * code and any snoozed code. startUpdate works only from Available: it downloads into the app's
 * files directory, posting percent progress, then ends in Failed or ReadyToInstall and hands the
 * APK to the installer. Snoozing records the offered version code and returns to Idle.
 */
package com.dranotia.update

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SideloadUpdateGateway(
    private val appContext: Context,
    val checker: UpdateChecker = UpdateChecker(),
) : UpdateGateway {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val prefs = UpdatePrefs(appContext)
    val downloader = UpdateDownloader()
    val installer = ApkInstaller(appContext)

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    override val state: StateFlow<UpdateState> = _state.asStateFlow()

    override fun checkInBackground() {
        scope.launch {
            // A null manifest ends the check quietly and leaves the current state untouched.
            val info = withContext(Dispatchers.IO) { checker.fetch() } ?: return@launch
            if (UpdatePolicy.isActionable(info, currentVersionCode(), prefs.snoozedVersionCode)) {
                _state.value = UpdateState.Available(info)
            }
        }
    }

    override fun startUpdate() {
        // State is read before launching, so a call made while Downloading returns without
        // starting a second download.
        val info = (_state.value as? UpdateState.Available)?.info ?: return
        scope.launch {
            // The file is named after versionName, so "1.4.2" becomes updates/1.4.2.apk under
            // filesDir.
            val apk = File(appContext.filesDir, "updates/${info.versionName}.apk")
            _state.value = UpdateState.Downloading(0)
            val ok = try {
                withContext(Dispatchers.IO) {
                    downloader.download(info, apk) { p -> _state.value = UpdateState.Downloading(p) }
                }
            } catch (e: IOException) {
                // A network error or timeout ends the update as Failed, with no partial file left.
                apk.delete()
                _state.value = UpdateState.Failed("download failed")
                return@launch
            }
            // The downloader returns false both for a non-200 response and for a SHA-256 mismatch.
            if (!ok) {
                apk.delete()
                _state.value = UpdateState.Failed("integrity check failed")
                return@launch
            }
            _state.value = UpdateState.ReadyToInstall(apk, info)
            // Without install permission the state stays ReadyToInstall after the request, and
            // install is not retried here.
            if (!installer.canInstall()) { installer.requestPermission(); return@launch }
            withContext(Dispatchers.IO) { installer.install(apk) }
        }
    }

    override fun snoozeCurrent() {
        (_state.value as? UpdateState.Available)?.info?.let { prefs.snoozedVersionCode = it.versionCode }
        _state.value = UpdateState.Idle
    }

    @Suppress("DEPRECATION")
    private fun currentVersionCode(): Int =
        appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionCode
}
