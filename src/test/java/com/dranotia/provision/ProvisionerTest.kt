/*
 * Tests Provisioner.parse on fresh and altered codes, and tests the ProvisioningStore save, load
 * and clear round trip. Each altered code starts from one good payload and changes a single field,
 * then re-encodes through SetupCodes, so only the targeted check can fail. The expected error
 * category records how parse classifies each kind of fault.
 */
package com.dranotia.provision

import androidx.test.core.app.ApplicationProvider
import com.dranotia.SetupCodes
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProvisionerTest {
    /**
     * Two spokes: a masque spoke from SetupCodes, and a vless spoke whose reality block has no
     * fingerprint.
     */
    private val spokes = SetupCodes.spokes("127.0.0.1:4433")
        .put(JSONObject().put("name", "spoke-v").put("vless", JSONObject()
            .put("server", "[::1]:443").put("uuid", "u-1").put("reality", JSONObject().put("public_key", "pk"))))

    @Test
    fun freshCodeParsesWithItsSpokes() {
        val r = Provisioner.parse(SetupCodes.code(SetupCodes.payload(spokes)), SetupCodes.now())
        val p = (r as ProvisionResult.Success).provisioning
        assertEquals("home-1", p.id)
        assertEquals("Home office", p.sub)
        assertEquals(listOf("spoke-0", "spoke-v"), p.spokes.map { it.name })
        // The reality block had no fingerprint, so chrome is the value parse fills in.
        assertEquals("chrome", p.spokes[1].vless!!.reality!!.fingerprint)
    }

    @Test
    fun errorCategories() {
        // The cast throws ClassCastException, failing the test, if parse succeeds.
        fun error(raw: String) = (Provisioner.parse(raw, SetupCodes.now()) as ProvisionResult.Failure).error
        val good = SetupCodes.payload(spokes)
        assertEquals(ProvisionError.NOT_LESHA, error("https://example.org/setup"))
        assertEquals(ProvisionError.BAD_VERSION, error("lt-provision://v2/abc"))
        // The payload is copied through toString, so the edit leaves good untouched for the later
        // cases.
        assertEquals(ProvisionError.BAD_VERSION, error(SetupCodes.code(JSONObject(good.toString()).put("v", 2))))
        assertEquals(ProvisionError.CORRUPTED, error("lt-provision://v1/not*base64"))
        // A code cut short by 8 characters is also classified as corrupted.
        assertEquals(ProvisionError.CORRUPTED, error(SetupCodes.code(good).dropLast(8)))
        // The certificate must name the id: another id is damage, not a new identity.
        assertEquals(ProvisionError.CORRUPTED, error(SetupCodes.code(JSONObject(good.toString()).put("id", "other"))))
        // A key from another pair fails the proof of possession.
        val otherKey = SetupCodes.payload(spokes).getString("key")
        assertEquals(ProvisionError.CORRUPTED, error(SetupCodes.code(JSONObject(good.toString()).put("key", otherKey))))
        // A server with no port is reported as corruption, not as a separate category.
        assertEquals(ProvisionError.CORRUPTED, error(SetupCodes.code(JSONObject(good.toString())
            .put("spokes", SetupCodes.spokes("host-without-port")))))
        // An exp already past: the code made expired on purpose.
        assertEquals(ProvisionError.EXPIRED, error(SetupCodes.code(SetupCodes.payload(spokes, expIn = -1))))
    }

    @Test
    fun storeRoundTrip() {
        val store = ProvisioningStore(ApplicationProvider.getApplicationContext<android.content.Context>())
        val p = (Provisioner.parse(SetupCodes.code(SetupCodes.payload(spokes)), SetupCodes.now())
            as ProvisionResult.Success).provisioning
        // A fresh Robolectric application has nothing stored, so load returns null.
        assertNull(store.load())
        store.save(p)
        // equals holds after the round trip, so the stored form keeps every field.
        assertEquals(p, store.load())
        // A second save replaces the first, because the store holds a single setup.
        store.save(p.copy(id = "home-2"))
        assertEquals("home-2", store.load()!!.id)
        store.clear()
        assertFalse(store.isProvisioned())
    }
}
