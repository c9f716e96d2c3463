/*
 * Installs an APK through a PackageInstaller session. It creates a session, registers a receiver
 * for the session's status broadcasts, streams the file into the session, and commits with a
 * PendingIntent aimed at that receiver. The receiver is registered before commit, so the first
 * status broadcast has somewhere to go. When the system needs the user's confirmation, the
 * receiver starts the confirmation screen. Any other status unregisters the receiver. canInstall
 * and requestPermission deal with the per-app permission to request package installs.
 */
package com.dranotia.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.io.File

/** Installs a downloaded APK through the platform's PackageInstaller. */
class ApkInstaller(private val context: Context) {

    /** Whether the user lets this app request package installs. */
    fun canInstall(): Boolean = context.packageManager.canRequestPackageInstalls()

    /** Opens the system screen that grants the install permission to this package. */
    fun requestPermission() {
        // FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an activity.
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /** Writes [apk] into an install session and commits it; the system asks the user to confirm. */
    fun install(apk: File) {
        val installer = context.packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
        )
        // The status arrives as a broadcast; a pending user action carries the confirmation screen.
        ContextCompat.registerReceiver(context, object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // A missing status extra is read as STATUS_FAILURE.
                val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                // Every status other than pending user action unregisters the receiver. A pending
                // action keeps it, so the status sent after the user confirms still arrives.
                if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) { context.unregisterReceiver(this); return }
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }, IntentFilter(ACTION_STATUS), ContextCompat.RECEIVER_NOT_EXPORTED)
        // The declared write size is the file's length. use closes the output and then the
        // session, after commit.
        installer.openSession(sessionId).use { session ->
            session.openWrite("update.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // fsync makes the written bytes durable before the session is committed.
                session.fsync(out)
            }
            // The session id is the request code, so each session gets its own PendingIntent.
            // setPackage keeps the broadcast inside this app, which matches the not-exported
            // receiver. FLAG_MUTABLE lets the installer add the status extras.
            val status = PendingIntent.getBroadcast(
                context, sessionId, Intent(ACTION_STATUS).setPackage(context.packageName),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            session.commit(status.intentSender)
        }
    }

    private companion object {
        const val ACTION_STATUS = "com.dranotia.INSTALL_STATUS"
    }
}
