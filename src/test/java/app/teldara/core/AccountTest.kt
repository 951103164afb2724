package app.teldara.core

import android.provider.Settings
import app.teldara.AppTest
import java.security.KeyStore
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class AccountTest : AppTest() {
    private fun profile() = JSONObject(host.ok("profile") as String)
    private fun catalogIds() = JSONObject(host.ok("catalog") as String).getJSONArray("entries").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }
    private fun entry(id: String) = host.server.addCatalogEntry(JSONObject().put("id", id).put("city", "Kazan"))

    // Solo login needs the account's TOTP; it proves the device key, stores a SOLO profile and loads the catalogue.
    @Test fun soloLoginWithTotpProvesDeviceKey() {
        val secret = "totp-secret-0123456789".toByteArray()
        host.server.addAccount("anna", "secret123", secret)
        entry("c1")
        fun login(totp: String?) = host.call("soloAccount", mapOf("login" to "anna", "password" to "secret123", "register" to false, "totp" to totp))
        assertEquals("HTTP_401_TOTP_REQUIRED", login(null).message)
        val code = host.server.totp(secret)
        assertEquals("HTTP_401_TOTP_INVALID", login("%06d".format((code.toInt() + 500_000) % 1_000_000)).message)
        assertEquals("SOLO", JSONObject(login(code).value as String).getString("role"))
        host.ok("pinCreate", "pin" to "123456")
        val stored = profile()
        assertEquals("SOLO", stored.getString("kind"))
        val key = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getCertificate("teldara-device-p256-v1").publicKey
        assertArrayEquals(key.encoded, host.server.devices.getValue(stored.getString("device_id")).key.encoded)
        assertEquals(listOf("c1"), catalogIds())
        assertEquals("ALREADY_ACTIVATED", host.call("soloAccount", mapOf("login" to "anna", "password" to "secret123", "register" to true)).message)
    }

    // Solo registration refuses a taken login, then creates the account and a SOLO device.
    @Test fun soloRegisterCreatesAccountAndDevice() {
        host.server.addAccount("anna", "secret123")
        fun register(login: String) = host.call("soloAccount", mapOf("login" to login, "password" to "pw-123456", "register" to true))
        assertEquals("HTTP_409_LOGIN_TAKEN", register("anna").message)
        assertEquals("bob", JSONObject(register("bob").value as String).getString("login"))
        host.ok("pinCreate", "pin" to "123456")
        assertEquals("SOLO", profile().getString("kind"))
        assertEquals(setOf(profile().getString("device_id")), host.server.devices.keys)
        assertEquals(0, catalogIds().size)
    }

    // Team enrolment by invitation, catalogue refresh and the team notice acknowledgement.
    @Test fun teamEnrolmentRefreshAndNotice() {
        entry("c1")
        assertEquals("HTTP_404_INVITATION_UNAVAILABLE", host.call("enrollTeam", mapOf("invitation" to "NOPE")).message)
        val enrolled = team()
        val stored = profile()
        assertEquals("TEAM", stored.getString("kind"))
        assertEquals("Crew one", stored.getString("display_name"))
        assertEquals(enrolled.getString("device_id"), stored.getString("device_id"))
        assertEquals(listOf("c1"), catalogIds())
        entry("c2")
        host.ok("refresh")
        assertEquals(listOf("c1", "c2"), catalogIds())
        assertEquals(false, host.ok("teamNoticeAcknowledged"))
        host.ok("teamNoticeAccept")
        assertEquals(true, host.ok("teamNoticeAcknowledged"))
    }

    // A revoked device is marked REVOKED and re-enrols, only when confirmed, as a new device.
    @Test fun reenrolAfterRevocation() {
        val old = team().getString("device_id")
        host.ok("teamNoticeAccept")
        host.server.revoke(old)
        assertEquals("HTTP_403_DEVICE_REVOKED", host.call("refresh").message)
        assertEquals("REVOKED", profile().getString("state"))
        host.server.addInvitation("CREW-2", "Crew two")
        assertEquals("PROFILE_RESET_CONFIRMATION_REQUIRED", host.call("reenrollTeam", mapOf("invitation" to "CREW-2")).message)
        val renewed = JSONObject(host.ok("reenrollTeam", "invitation" to "CREW-2", "confirmed" to true) as String)
        assertNotEquals(old, renewed.getString("device_id"))
        host.ok("pinCreate", "pin" to "654321")
        val stored = profile()
        assertEquals("ACTIVE", stored.getString("state"))
        assertEquals("Crew two", stored.getString("display_name"))
        assertEquals(false, host.ok("teamNoticeAcknowledged"))
        host.ok("refresh")
    }

    // The device token is renewed with a new signed challenge once its elapsed-time lifetime ends, and after a reboot.
    @Test fun tokenRenewedOnExpiryAndReboot() {
        team()
        fun token() = LocalArchive(host.context).use { it.setting("device_token") }
        val first = token()
        host.advance(3_400_000)
        host.ok("refresh")
        assertEquals(first, token())
        host.advance(100_001)
        host.ok("refresh")
        val second = token()
        assertNotEquals(first, second)
        Settings.Global.putInt(host.context.contentResolver, Settings.Global.BOOT_COUNT, 7)
        host.ok("refresh")
        assertNotEquals(second, token())
        assertEquals("ALREADY_ACTIVATED", host.call("enrollTeam", mapOf("invitation" to "CREW-1")).message)
    }
}
