package com.dranotia.provision

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the provisioning bundle in app-private internal storage.
 *
 * Layout: filesDir/prov/{meta.json, cert.pem, key.pem}
 * Writes go into a sibling staging dir, which is then renamed over the old one.
 * meta.json is written LAST so it acts as the commit marker.
 */
class ProvisioningStore(private val filesDir: File) {

    constructor(ctx: Context) : this(ctx.filesDir)

    companion object {
        private const val DIR = "prov"
        private const val META = "meta.json"
        const val CERT = "cert.pem"
        const val KEY = "key.pem"
        const val SERVER_CA = "server-ca.pem"
    }

    private val dir = File(filesDir, DIR)
    private val staging = File(filesDir, "prov.next")
    private val backup = File(filesDir, "prov.old")

    /** Recover from a crash mid-save: a leftover "prov.old" means the swap never
     *  completed — never delete it without first re-attaching it as the bundle. */
    private fun recover() {
        // No-op unless the bundle dir is missing and a backup exists; an existing dir always takes
        // precedence over prov.old.
        if (!dir.exists() && backup.exists()) backup.renameTo(dir)
    }

    fun isProvisioned(): Boolean {
        recover()
        // Only the three bundle files count. server-ca.pem is not required, so a store without it
        // still reports provisioned.
        return File(dir, META).exists() && certFile.exists() && keyFile.exists()
    }

    val certFile: File get() = File(dir, CERT)
    val keyFile: File get() = File(dir, KEY)
    val serverCaFile: File get() = File(dir, SERVER_CA)
    val provisioningDir: File get() = dir

    fun load(): Provisioning? {
        if (!isProvisioned()) return null
        return try {
            val m = JSONObject(File(dir, META).readText())
            Provisioning(
                version = m.getInt("v"),
                id = m.getString("id"),
                sub = m.getString("sub"),
                certPem = certFile.readText(),
                keyPem = keyFile.readText(),
                spokes = jsonToSpokes(m.getJSONArray("spokes")),
                expEpoch = m.getLong("exp"),
            )
        } catch (e: Exception) {
            // A missing required key or an unreadable file also ends up here. Required keys are v,
            // id, sub, exp and spokes, plus each spoke's name, server, uuid and public_key.
            null // corrupt store → treated as not provisioned
        }
    }

    /**
     * Replace the provisioning bundle.
     *
     * The new bundle is staged in a sibling dir, then swapped in by rename.
     * Copying in place is only the fallback if the rename fails.
     */
    fun save(p: Provisioning) {
        recover()   // re-attach a stranded prov.old from a prior crash, before we touch it
        // Clears leftovers from an interrupted save so stale files cannot mix into the new bundle.
        staging.deleteRecursively()
        staging.mkdirs()
        File(staging, CERT).writeText(p.certPem)
        File(staging, KEY).writeText(p.keyPem)
        File(staging, META).writeText(p.toMetaJson())

        // Swap: old dir → prov.old, staging → dir.
        backup.deleteRecursively()
        if (dir.exists() && !dir.renameTo(backup)) {
            // After this there is no old bundle left to restore if the next step fails.
            dir.deleteRecursively()          // last resort if rename can't move it aside
        }
        if (!staging.renameTo(dir)) {
            try {
                // Rename failed → in-place best effort.
                staging.copyRecursively(dir, overwrite = true)
                staging.deleteRecursively()
            } catch (e: Exception) {
                // Restores only while dir is absent. Once copying has created dir, it is kept as
                // it is and the error is rethrown.
                if (!dir.exists() && backup.exists()) backup.renameTo(dir) // restore old bundle
                throw e
            }
        }
        // Reached only after staging is in place as dir, so the old bundle is dropped.
        backup.deleteRecursively()
    }

    /**
     * Backup and staging are removed too; otherwise recover() would re-attach prov.old as the
     * bundle.
     */
    fun clear() {
        dir.deleteRecursively()
        staging.deleteRecursively()
        backup.deleteRecursively()
    }

    // --- json helpers ---

    private fun Provisioning.toMetaJson(): String = JSONObject().apply {
        put("v", version)
        put("id", id)
        put("sub", sub)
        put("exp", expEpoch)
        put("spokes", spokesToJson(spokes))
    }.toString()

    private fun spokesToJson(spokes: List<Spoke>): JSONArray = JSONArray().apply {
        for (s in spokes) put(JSONObject().apply {
            put("name", s.name)
            // null = блока нет — в meta.json его не пишем.
            s.masque?.let { put("masque", JSONObject().apply {
                put("server", it.server)
                // Always written, even when empty; jsonToSpokes also reads a missing value as "".
                put("obfs_password", it.obfsPassword)
            })
            }
            s.vless?.let { put("vless", JSONObject().apply {
                put("server", it.server)
                put("uuid", it.uuid)
                // Omitted when null. An empty flow is read back as null by jsonToSpokes, so ""
                // does not survive a round trip.
                it.flow?.let { f -> put("flow", f) }
                it.reality?.let { r -> put("reality", JSONObject().apply {
                    put("public_key", r.publicKey)
                    put("short_id", r.shortId)
                    put("server_name", r.serverName)
                    put("fingerprint", r.fingerprint)
                }) }
            }) }
        })
    }

    /**
     * A missing masque, vless or reality block becomes null. Inside reality, a missing short_id or
     * server_name reads as "" and a missing fingerprint as "chrome".
     */
    private fun jsonToSpokes(a: JSONArray): List<Spoke> = List(a.length()) { i ->
        val o = a.getJSONObject(i)
        val masque = o.optJSONObject("masque")?.let {
            Masque(
                server = it.getString("server"),
                obfsPassword = it.optString("obfs_password", ""),
            )
        }
        val vless = o.optJSONObject("vless")?.let { vl ->
            Vless(
                server = vl.getString("server"),
                uuid = vl.getString("uuid"),
                flow = vl.optString("flow").takeIf { f -> f.isNotEmpty() }, // ← optString ?: null не работает: optString→""
                reality = vl.optJSONObject("reality")?.let { r ->
                    Reality(
                        publicKey = r.getString("public_key"),
                        shortId = r.optString("short_id", ""),
                        serverName = r.optString("server_name", ""),
                        fingerprint = r.optString("fingerprint", "chrome"),
                    )
                },
            )
        }
        Spoke(name = o.getString("name"), masque = masque, vless = vless)
    }
}
