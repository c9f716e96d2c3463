/*
 * Test helper that produces setup codes in the lt-provision v1 form. The payload is JSON holding a
 * self-signed EC certificate and its private key in PEM, plus the id, sub, exp and spokes. It is
 * gzipped and encoded as URL-safe base64 without padding. save() runs a fresh code through
 * Provisioner.parse and stores the result, so tests start from a setup that passed the same checks
 * a scan does.
 */
package com.dranotia

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.Date
import java.util.zip.GZIPOutputStream
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import android.content.Context
import com.dranotia.provision.ProvisionResult
import com.dranotia.provision.Provisioner
import com.dranotia.provision.ProvisioningStore
import org.json.JSONArray
import org.json.JSONObject

/** Makes setup codes as the issuing side would: a fresh EC key and certificate, gzip, URL-safe base64. */
object SetupCodes {
    /**
     * Seconds since the epoch, the unit used by exp and by the clock argument of
     * Provisioner.parse.
     */
    fun now() = System.currentTimeMillis() / 1000

    /** A payload valid now: its certificate names [id] and [sub], its exp lies [expIn] seconds ahead. */
    fun payload(spokes: JSONArray, id: String = "home-1", sub: String = "Home office", expIn: Long = 3600): JSONObject {
        // Each payload gets a new key pair, so its key matches only its own certificate.
        // ProvisionerTest relies on this to swap in a mismatched key.
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val name = X500Name("CN=$id,OU=$sub")
        // The certificate is valid from one minute ago until one day ahead, independent of exp. So
        // expIn = -1 produces an expired code whose certificate is still valid.
        val holder = JcaX509v3CertificateBuilder(
            name, BigInteger.ONE, Date((now() - 60) * 1000), Date((now() + 86400) * 1000), name, keys.public,
        ).build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private))
        val cert = JcaX509CertificateConverter().getCertificate(holder)
        return JSONObject().put("v", 1).put("id", id).put("sub", sub)
            .put("cert", pem("CERTIFICATE", cert.encoded)).put("key", pem("PRIVATE KEY", keys.private.encoded))
            .put("exp", now() + expIn).put("spokes", spokes)
    }

    /** Spokes whose masque servers are [servers] ("host:port"). */
    fun spokes(vararg servers: String): JSONArray = JSONArray().apply {
        servers.forEachIndexed { i, s -> put(JSONObject().put("name", "spoke-$i").put("masque", JSONObject().put("server", s))) }
    }

    fun code(payload: JSONObject): String {
        // use closes the gzip stream before the bytes are read, which writes the gzip trailer.
        val gz = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(payload.toString().toByteArray()) } }
        return "lt-provision://v1/" + Base64.getUrlEncoder().withoutPadding().encodeToString(gz.toByteArray())
    }

    /** Stores a setup whose spokes are [servers], as a confirmed scan does. */
    fun save(context: Context, vararg servers: String) = ProvisioningStore(context).save(
        (Provisioner.parse(code(payload(spokes(*servers))), now()) as ProvisionResult.Success).provisioning,
    )

    /**
     * MIME base64 breaks the body into 76-character lines, the shape of PEM text.
     */
    private fun pem(type: String, der: ByteArray) =
        "-----BEGIN $type-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END $type-----\n"
}
