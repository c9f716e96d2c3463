/*
 * Builds the device-context JSON string from the package's version name, the platform release, SDK
 * level and model, and the stored setup's id, which is empty until a setup is saved.
 */
package com.dranotia

import android.content.Context
import android.os.Build
import com.dranotia.provision.ProvisioningStore
import org.json.JSONObject

object DefaultConfig {
    /** The device context the core tags its telemetry with, read from the platform and the store. */
    fun deviceContextJSON(context: Context): String = JSONObject().apply {
        put("app_version", context.packageManager.getPackageInfo(context.packageName, 0).versionName)
        put("android_release", Build.VERSION.RELEASE)
        put("sdk_int", Build.VERSION.SDK_INT)
        put("device_model", Build.MODEL)
        put("setup_id", ProvisioningStore(context).load()?.id ?: "")
    }.toString()
}
