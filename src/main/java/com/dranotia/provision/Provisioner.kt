package com.dranotia.provision

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateFactory
import java.security.cert.CertificateNotYetValidException
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.Date
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Decodes a printed `lt-provision://v1/…` setup code.
 *
 * Anything that does not use the `lt-provision://` scheme is rejected as
 * [ProvisionError.NOT_LESHA]; another version of that scheme as [ProvisionError.BAD_VERSION].
 */
object Provisioner {

    private const val PREFIX = "lt-provision://v1/"
    private const val SCHEME = "lt-provision://"

    private const val MAX_RAW = 4096                 // code length cap after trim
    private const val MAX_DECODED = 16 * 1024        // decompressed JSON cap
    private val KEYCHECK = "lesha-provision-keycheck".toByteArray(Charsets.UTF_8)

    /**
     * Parses a printed setup code. [nowEpoch] is the current time in unix seconds.
     * Any exception is reported as a [ProvisionResult.Failure].
     */
    fun parse(raw: String, nowEpoch: Long): ProvisionResult = try {
        ProvisionResult.Success(parseOrThrow(raw, nowEpoch))
    } catch (e: ProvisionException) {
        // Typed errors raised by the steps pass through unchanged.
        ProvisionResult.Failure(e.error)
    } catch (e: Exception) {
        // Nothing may escape to the caller in a non-ProvisionError shape.
        ProvisionResult.Failure(ProvisionError.CORRUPTED)
    }

    private fun parseOrThrow(raw: String, nowEpoch: Long): Provisioning {
        val s = raw.trim()
        if (!s.startsWith(PREFIX)) {
            // Prefix is checked before length, so an overlong foreign string reports NOT_LESHA or
            // BAD_VERSION, not CORRUPTED.
            fail(if (s.startsWith(SCHEME)) ProvisionError.BAD_VERSION else ProvisionError.NOT_LESHA)
        }
        // Capping length before decoding bounds the base64 and gunzip work on hostile input.
        if (s.length > MAX_RAW) fail(ProvisionError.CORRUPTED)

        // URL-safe base64 → gzip(JSON). A malformed payload surfaces as a single CORRUPTED.
        val gz = try {
            // The URL-safe alphabet rejects `+` and `/`; `=` padding is optional.
            Base64.getUrlDecoder().decode(s.substring(PREFIX.length))
        } catch (e: IllegalArgumentException) {
            fail(ProvisionError.CORRUPTED)
        }
        // A truncated or non-gzip stream throws an IO exception here, which parse reports as
        // CORRUPTED.
        val json = String(boundedGunzip(gz), Charsets.UTF_8)

        val obj = try {
            JSONObject(json)
        } catch (e: JSONException) {
            fail(ProvisionError.CORRUPTED)
        }

        // A missing `v` reads as -1 and is reported as BAD_VERSION, not CORRUPTED.
        if (obj.optInt("v", -1) != 1) fail(ProvisionError.BAD_VERSION)

        val id = reqString(obj, "id")
        val subtitle = reqString(obj, "sub")
        val certPem = reqString(obj, "cert")
        val keyPem = reqString(obj, "key")
        // The has() check plus exp > 0 makes both an absent and a non-numeric `exp` CORRUPTED.
        if (!obj.has("exp")) fail(ProvisionError.CORRUPTED)
        val exp = obj.optLong("exp", -1L)
        if (exp <= 0) fail(ProvisionError.CORRUPTED)

        val spokesArr = obj.optJSONArray("spokes") ?: fail(ProvisionError.CORRUPTED)
        if (spokesArr.length() == 0) fail(ProvisionError.CORRUPTED)

        // Cert/key PEM — parsed here; all identity/expiry checks are fatal.
        val cert = parseCert(certPem)
        val key = parseKey(keyPem)

        // The cert must be currently valid per its own notBefore/notAfter (not just at the payload `exp`).
        try {
            // Seconds are converted to milliseconds for Date, e.g. 1700000000 becomes
            // 1700000000000.
            cert.checkValidity(Date(nowEpoch * 1000L))
        } catch (e: CertificateExpiredException) {
            fail(ProvisionError.EXPIRED)
        } catch (e: CertificateNotYetValidException) {
            fail(ProvisionError.EXPIRED)
        }

        // A mismatched key pair is treated as damage, not as a separate error.
        if (!keyMatchesCert(key, cert)) fail(ProvisionError.CORRUPTED)
        // Exact comparison; an absent CN or OU yields null, which never equals the non-empty id or
        // subtitle.
        if (dnField(cert, "CN") != id || dnField(cert, "OU") != subtitle) fail(ProvisionError.CORRUPTED)

        // A non-object array entry throws JSONException, which parse reports as CORRUPTED.
        val spokes = (0 until spokesArr.length()).map { parseSpoke(spokesArr.getJSONObject(it)) }

        // The payload `exp` bounds the credential window.
        if (nowEpoch >= exp) fail(ProvisionError.EXPIRED)

        return Provisioning(
            version = 1,
            id = id,
            sub = subtitle,
            certPem = certPem.trim(),
            keyPem = keyPem.trim(),
            spokes = spokes,
            expEpoch = exp,
        )
    }

    // --- helpers ---

    /** gzip inflate bounded to [MAX_DECODED]. Exceeding the cap ⇒ treat as CORRUPTED. */
    private fun boundedGunzip(data: ByteArray): ByteArray = GZIPInputStream(ByteArrayInputStream(data)).use { gz ->
        val out = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        var total = 0
        while (true) {
            val n = gz.read(buf)
            if (n < 0) break
            total += n
            // The cap is checked before writing, so output never holds more than 16384 bytes.
            if (total > MAX_DECODED) fail(ProvisionError.CORRUPTED)
            out.write(buf, 0, n)
        }
        out.toByteArray()
    }

    private fun parseCert(pem: String): X509Certificate = try {
        CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(pem.toByteArray(Charsets.UTF_8))) as X509Certificate
    } catch (e: Exception) {
        fail(ProvisionError.CORRUPTED)
    }

    private fun parseKey(pem: String): PrivateKey = try {
        val der = Base64.getDecoder().decode(pemBody(pem))
        // Only EC keys are accepted; a PKCS#8 key of another type fails as CORRUPTED.
        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(der))
    } catch (e: Exception) {
        fail(ProvisionError.CORRUPTED)
    }

    /** Strip the `-----BEGIN/END-----` lines and all whitespace, leaving the raw base64 body. */
    private fun pemBody(pem: String): String =
        pem.lineSequence()
            .filterNot { it.contains("-----") }
            .joinToString("")
            .filterNot { it.isWhitespace() }

    /** Crypto proof-of-possession: sign the keycheck message with [key], verify with the cert's public key. */
    private fun keyMatchesCert(key: PrivateKey, cert: X509Certificate): Boolean = try {
        // A fresh sign-then-verify round trip proves the key matches the public key in the cert.
        val signer = Signature.getInstance("SHA256withECDSA").apply {
            initSign(key)
            update(KEYCHECK)
        }
        val sig = signer.sign()
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(cert.publicKey)
            update(KEYCHECK)
            verify(sig)
        }
    } catch (e: Exception) {
        // Any failure, such as the key and cert using different curves, counts as a mismatch.
        false
    }

    /** A single DN component (e.g. "CN", "OU") from the cert subject; the attribute name matches case-insensitively. */
    private fun dnField(cert: X509Certificate, field: String): String? {
        // The first matching component wins if the subject repeats an attribute.
        val dn = cert.subjectX500Principal.getName("RFC2253")
        for (rdn in dn.split(",")) {
            val eq = rdn.indexOf('=')
            // Pieces with no attribute name before `=` are skipped.
            if (eq <= 0) continue
            if (rdn.substring(0, eq).trim().equals(field, ignoreCase = true)) {
                return rdn.substring(eq + 1).trim()
            }
        }
        return null
    }

    private fun parseSpoke(o: JSONObject): Spoke {
        val name = reqString(o, "name")
        val masqueObj = o.optJSONObject("masque")
        val masque = masqueObj?.let {
            Masque(
                server = validHostPort(reqString(it, "server")),
                obfsPassword = it.optString("obfs_password", ""),
            )
        }
        val vlessObj = o.optJSONObject("vless")
        val vless = vlessObj?.let {
            val realityObj = it.optJSONObject("reality")
            // `reality` is optional; when present only `public_key` is required and fingerprint
            // defaults to "chrome".
            val reality = realityObj?.let { r ->
                Reality(
                    publicKey = reqString(r, "public_key"),
                    shortId = r.optString("short_id", ""),
                    serverName = r.optString("server_name", ""),
                    fingerprint = r.optString("fingerprint", "chrome"),
                )
            }
            // An empty or absent `flow` is stored as null.
            Vless(
                server = validHostPort(reqString(it, "server")),
                uuid = reqString(it, "uuid"),
                flow = it.optString("flow").ifEmpty { null },
                reality = reality,
            )
        }
        // A spoke with both transports absent is rejected.
        if (masque == null && vless == null) fail(ProvisionError.CORRUPTED)
        return Spoke(name, masque, vless)
    }

    /** Validates `host:port` with port in 1..65535. */
    private fun validHostPort(hp: String): String {
        val colon = hp.lastIndexOf(':')
        // lastIndexOf splits "[::1]:443" at port 443; ":443" and "host:" are rejected.
        if (colon <= 0 || colon == hp.length - 1) fail(ProvisionError.CORRUPTED)
        val port = hp.substring(colon + 1).toIntOrNull() ?: fail(ProvisionError.CORRUPTED)
        if (port !in 1..65535) fail(ProvisionError.CORRUPTED)
        return hp
    }

    private fun reqString(obj: JSONObject, key: String): String =
        obj.optString(key, "").apply { if (isEmpty()) fail(ProvisionError.CORRUPTED) }

    /**
     * Returning Nothing lets fail be used after `?:` and as a try/catch value.
     */
    private fun fail(error: ProvisionError): Nothing = throw ProvisionException(error)
}
