/*
 * Builds the tunnel engine's JSON config from a Provisioning bundle and the file paths of a
 * ProvisioningStore over the same filesDir. build first writes a fixed server CA PEM into the
 * provisioning directory, then emits one spoke object per provisioned spoke, with each masque
 * block pointing at that CA and the stored client cert and key by absolute path. The tunnel,
 * scheduler, wan and health sections are constant values.
 */
package com.dranotia.provision

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Build the tunnel-engine config:
 *   tunnel{tun_name,tun_addr,mtu}, scheduler{policy}, wan[],
 *   spoke[{name,masque?{server,ca_file,cert_file,key_file,obfs_password},
 *               vless?{server,uuid,flow?,reality{...}}}], health{...}
 */
object TunnelConfig {

    /**
     * The provisioning directory must already exist, since writeText on the CA file throws if its
     * parent is missing; the returned string is the serialized config.
     */
    fun build(prov: Provisioning, ctx: Context): String {
        val store = ProvisioningStore(ctx)
        // CA сервера MASQUE — перезаписывается при каждой сборке конфига.
        store.serverCaFile.writeText(
            "-----BEGIN CERTIFICATE-----\nMIIBmTCCAT+gAwIBAgIUSUKDkzDbMXYODScOw9HJjm7mcrYwCgYIKoZIzj0EAwIw\nGjEYMBYGA1UECgwPbWFzcXVlLXByb3h5IENBMB4XDTI2MDMwODIyMzAwNloXDTI3\nMDMwODIyMzAwNlowGjEYMBYGA1UECgwPbWFzcXVlLXByb3h5IENBMFkwEwYHKoZI\nzj0CAQYIKoZIzj0DAQcDQgAEhdDbkQ85LZgbQWH0b0EBUD3QKB789jwqOaphHW38\nCYlyvyXbQfxENo7ydh4gkhbQLw9qfj1FRrY9hlV152eOf6NjMGEwHQYDVR0OBBYE\nFF80i5BP/dQL6Omzm9JvjKr3UvfIMB8GA1UdIwQYMBaAFF80i5BP/dQL6Omzm9Jv\njKr3UvfIMA8GA1UdEwEB/wQFMAMBAf8wDgYDVR0PAQH/BAQDAgKEMAoGCCqGSM49\nBAMCA0gAMEUCIG6zd95fRJsKgKPlg19b/nVffYDTDPBybVjzWihBt/QqAiEAuFUy\n1JeDBhtRnb8VnYiEqUiohos58fm41gxWG95jQ+w=\n-----END CERTIFICATE-----"
        )
        // Absolute paths keep the config independent of the engine's working directory.
        val serverCaPath = store.serverCaFile.absolutePath
        val certPath = store.certFile.absolutePath
        val keyPath = store.keyFile.absolutePath

        // Mirrors spokesToJson in ProvisioningStore, but every masque block gains ca_file,
        // cert_file and key_file, all spokes sharing the same three files; a null masque or vless
        // block is left out entirely.
        val spokes = JSONArray().apply {
            for (s in prov.spokes) {
                put(JSONObject().apply {
                    put("name", s.name)
                    s.masque?.let {
                        put("masque", JSONObject().apply {
                            put("server", it.server)
                            put("ca_file", serverCaPath)
                            put("cert_file", certPath)
                            put("key_file", keyPath)
                            put("obfs_password", it.obfsPassword)
                        })
                    }
                    s.vless?.let {
                        put("vless", JSONObject().apply {
                            put("server", it.server)
                            put("uuid", it.uuid)
                            // The flow key is written only when non-null; load turns an empty
                            // stored flow into null, so no empty flow arrives from there.
                            it.flow?.let { f -> put("flow", f) }
                            it.reality?.let { r -> put("reality", JSONObject().apply {
                                put("public_key", r.publicKey)
                                put("short_id", r.shortId)
                                put("server_name", r.serverName)
                                put("fingerprint", r.fingerprint)
                            }) }
                        })
                    }
                })
            }
        }
        return JSONObject().apply {
            put("tunnel", JSONObject().apply {
                put("tun_name", "tun0")
                put("tun_addr", "10.0.0.1/24")
                put("mtu", 1400)
            })
            // JSONObject.put returns the same object, so the chained call yields the finished
            // scheduler section.
            put("scheduler", JSONObject().put("policy", "adaptive"))
            put("wan", JSONArray().apply {
                put(JSONObject().apply {
                    put("name", "mobile")
                    put("interface", "")
                    put("weight", 1.0)
                })
            })
            put("spoke", spokes)
            put("health", JSONObject().apply {
                put("probe_interval", "5s")
                put("probe_timeout", "2s")
                put("fail_after", 3)
            })
        }.toString()
    }
}
