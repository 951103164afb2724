/*
 * Keeps one numeric PIN in a single JSON settings entry under "pin". The entry holds a salted
 * PBKDF2-HMAC-SHA256 hash, a SHA-256 digest of a recovery code, the PIN length, a failure counter
 * and a lockout deadline. create writes the entry once. verify checks a guess and rewrites the
 * counter and deadline. recover replaces the entry when given a matching recovery code.
 */
package app.teldara.core

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject

class LocalPin(private val archive: LocalArchive) {
    /**
     * Returns null when no PIN exists or the stored length falls outside 6..12; a missing "length"
     * reads as 0 and so also gives null.
     */
    fun length(): Int? = archive.setting("pin")?.let { JSONObject(it).optInt("length", 0).takeIf { length -> length in 6..12 } }
    fun configured(): Boolean = archive.setting("pin") != null
    private fun hash(value: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(value.toCharArray(), salt, 600_000, 256)
        // Uses 600,000 iterations and a 256-bit output; the password characters are cleared in
        // finally even if the key factory throws.
        try { return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded } finally { spec.clearPassword() }
    }
    // Stores the PIN hash and returns a one-time recovery code; only its SHA-256 digest is kept.
    fun create(pin: String): String {
        // Accepts only 6 to 12 ASCII digits; anything else throws IllegalArgumentException before
        // any state is read.
        require(pin.matches(Regex("[0-9]{6,12}")))
        if (configured()) throw IllegalStateException("PIN_ALREADY_CONFIGURED")
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // 24 random bytes encode to exactly 32 URL-safe characters, so dropping padding loses
        // nothing.
        val key = ByteArray(24).also { SecureRandom().nextBytes(it) }
        val recovery = Base64.encodeToString(key, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        archive.setSetting("pin", JSONObject().put("salt", Base64.encodeToString(salt, Base64.NO_WRAP)).put("hash", Base64.encodeToString(hash(pin, salt), Base64.NO_WRAP)).put("recovery", Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(recovery.toByteArray()), Base64.NO_WRAP)).put("length", pin.length).put("failures", 0).put("blockedUntil", 0).toString())
        return recovery
    }
    fun verify(pin: String): Boolean {
        val value = JSONObject(archive.setting("pin") ?: return false); val now = archive.sample().wallMs
        // The lockout check runs before hashing, so a guess made while blocked neither counts as a
        // failure nor resets the counter.
        if (now < value.getLong("blockedUntil")) throw IllegalStateException("PIN_RETRY_LATER")
        val ok = MessageDigest.isEqual(hash(pin, Base64.decode(value.getString("salt"), Base64.NO_WRAP)), Base64.decode(value.getString("hash"), Base64.NO_WRAP))
        if (ok) value.put("length", pin.length)
        // A success resets the count to 0. Failures 5 to 9 block for 1, 2, 4, 8 and 16 minutes; at
        // 10 and beyond the shift stays at 5, giving 32 minutes, which the cap cuts to 30.
        val failures = if (ok) 0 else value.optInt("failures") + 1
        // From the fifth failure on, lock out for an exponentially growing time capped at 30 minutes.
        value.put("failures", failures); value.put("blockedUntil", if (failures < 5) 0L else now + minOf(30 * 60_000L, 60_000L * (1L shl minOf(failures - 5, 5))))
        archive.setSetting("pin", value.toString()); return ok
    }
    fun recover(code: String, newPin: String): String {
        val value = JSONObject(archive.setting("pin") ?: throw IllegalStateException("PIN_NOT_CONFIGURED"))
        // A wrong code throws before the new PIN is even checked, and no failure counter applies
        // to recovery attempts.
        if (!MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(code.toByteArray()), Base64.decode(value.getString("recovery"), Base64.NO_WRAP))) throw IllegalStateException("INVALID_RECOVERY")
        require(newPin.matches(Regex("[0-9]{6,12}")))
        // The delete and recreate share one transaction so that a throwing create leaves the old
        // entry in place. Removing the row first lets create pass its already-configured check,
        // and the returned code replaces the old one along with any lockout.
        archive.db.beginTransaction()
        try {
            archive.db.execSQL("DELETE FROM settings WHERE key='pin'")
            val next = create(newPin)
            archive.db.setTransactionSuccessful(); return next
        } finally { archive.db.endTransaction() }
    }
}
