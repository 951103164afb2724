/*
 * Talks to the backend over HTTPS, authenticating the device with a hardware-backed P-256 key and
 * keeping the resulting profile, token and catalog in LocalArchive settings. Enrollment (team
 * invitation or solo account) sends the public key, signs the server's challenge and passes the
 * answer to acceptStatus, which stores the profile and bearer token in one database transaction.
 * Later calls go through ensureAuthenticated, which signs a new challenge when the token has
 * expired or the device has rebooted. Each request records the profile's device_id before it
 * starts and fails with STALE_PROFILE_RESPONSE if that id changed while the call ran.
 */
package app.teldara.core

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.net.URL
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import javax.net.ssl.HttpsURLConnection
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Relies on the archive's "profile" setting for its state, so several instances over one archive
 * see the same profile and token.
 */
class ApiClient(private val archive: LocalArchive) {
    /**
     * Recomputed on every access, and fails with SERVICE_NOT_CONFIGURED unless the URL is HTTPS
     * and carries no user info; the trailing slash is trimmed so base + "/api/..." has a single
     * slash.
     */
    private val base: String
        get() {
            val url = (System.getProperty("teldara.api.base") ?: app.teldara.teldara.BuildConfig.TELDARA_API_BASE).trimEnd('/')
            check(url.startsWith("https://") && URL(url).userInfo == null) { "SERVICE_NOT_CONFIGURED" }
            return url
        }

    // Device the stored profile belonged to when this client was created.
    private val boundDevice = JSONObject(archive.setting("profile") ?: "{}").optString("device_id")
    /**
     * The Android keystore must be loaded with a null parameter before aliases can be queried or
     * keys read.
     */
    private val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    private val alias = "teldara-device-p256-v1"

    /**
     * Creates the signing key only when no profile exists yet; once enrolled, a missing key is an
     * error, because a new key could not match the public key sent at enrollment.
     */
    private fun ensureKey() {
        if (keys.containsAlias(alias)) return
        if (archive.setting("profile") != null) {
            error("DEVICE_KEY_UNAVAILABLE")
        }
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            .apply {
                initialize(
                    KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build(),
                )
            }
            .generateKeyPair()
    }

    /**
     * Base64 of the X.509-encoded public key taken from the keystore certificate for the alias.
     */
    private fun publicKey(): String {
        ensureKey()
        return Base64.encodeToString(keys.getCertificate(alias).publicKey.encoded, Base64.NO_WRAP)
    }

    /**
     * The challenge message arrives Base64-encoded and its decoded bytes are signed; the result is
     * the DER ECDSA signature, Base64 without line breaks.
     */
    private fun sign(message: String): String {
        ensureKey()
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(keys.getKey(alias, null) as PrivateKey)
        signature.update(Base64.decode(message, Base64.NO_WRAP))
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }

    /**
     * Sends a GET, or a POST when a body is given; account adds the stored session cookie and CSRF
     * token, and mobile first ensures a fresh device token and sends it as a bearer header.
     */
    fun request(path: String, body: JSONObject? = null, account: Boolean = false, confirmRevocation: Boolean = false, mobile: Boolean = confirmRevocation): JSONObject {
        require(path.startsWith("/api/v1/"))
        if (mobile) ensureAuthenticated()
        // Snapshot of the device id, compared with the stored profile by checkProfile once the
        // response is read.
        val device = JSONObject(archive.setting("profile") ?: "{}").optString("device_id")
        val connection = (URL(base + path).openConnection() as HttpsURLConnection).apply {
            // With redirects off, a 3xx answer reaches the non-2xx branch and raises ApiFailure
            // rather than being followed.
            instanceFollowRedirects = false
            connectTimeout = 15_000
            readTimeout = 30_000
            requestMethod = if (body == null) "GET" else "POST"
            setRequestProperty("X-TeldaRa-Protocol", "3")
            setRequestProperty("Accept", "application/json")
            val origin = URL(base)
            setRequestProperty("Origin", "${origin.protocol}://${origin.authority}")
            if (account) {
                archive.setting("account_cookie")?.let { setRequestProperty("Cookie", it) }
                archive.setting("account_csrf")?.let { setRequestProperty("X-CSRF-Token", it) }
            }
            if (mobile) {
                val token = archive.setting("device_token") ?: error("ACTIVATION_REQUIRED")
                setRequestProperty("Authorization", "Bearer $token")
            }
        }
        try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            // A missing error stream yields "{}", and an unparseable or blank body becomes an
            // empty object, so callers always get a JSONObject.
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: "{}"
            val payload = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrDefault(JSONObject())
            checkProfile(device)
            if (status !in 200..299) {
                // A revocation is confirmed only on mobile paths and only when a device id was
                // known before the call.
                if (status in listOf(401, 403) && path.startsWith("/api/v1/mobile/") &&
                    payload.optString("detail") == "DEVICE_REVOKED" && device.isNotBlank()
                ) {
                    archive.confirmRevocation(device)
                } else if (status == 401 && mobile) {
                    archive.setSetting("token_until", "0")
                }
                val detail = safeDetail(payload)
                // Only an integer seconds value is read; a missing or date-form Retry-After gives
                // 0.
                val retry = connection.getHeaderField("Retry-After")?.toLongOrNull() ?: 0L
                throw ApiFailure(status, detail, retry)
            }
            if (account) {
                // Keeps only the name=value part before the first ';', and only for the
                // __Host-teldara_session cookie.
                connection.getHeaderField("Set-Cookie")?.substringBefore(';')?.let {
                    if (it.startsWith("__Host-teldara_session=")) archive.setSetting("account_cookie", it)
                }
                if (payload.has("csrf_token")) {
                    archive.setSetting("account_csrf", payload.getString("csrf_token"))
                }
            }
            return payload
        } finally {
            connection.disconnect()
        }
    }

    private fun checkProfile(device: String) {
        val current = JSONObject(archive.setting("profile") ?: "{}").optString("device_id")
        if (current != device) error("STALE_PROFILE_RESPONSE")
    }

    /**
     * Fails when no profile exists, when the stored device differs from the one seen at
     * construction, or when the profile is revoked; otherwise returns the device id.
     */
    private fun requireActiveProfile(): String {
        val profile = JSONObject(archive.setting("profile") ?: error("ACTIVATION_REQUIRED"))
        if (boundDevice.isNotBlank() && profile.optString("device_id") != boundDevice) error("STALE_PROFILE_RESPONSE")
        if (profile.optString("state") == "REVOKED") error("DEVICE_REVOKED")
        return profile.getString("device_id")
    }

    /**
     * Codes of 2 to 72 uppercase letters, digits or underscores pass through; a few fixed server
     * messages map to codes, and any other detail becomes REQUEST_REJECTED.
     */
    private fun safeDetail(response: JSONObject): String {
        val detail = response.optString("detail")
        if (Regex("[A-Z][A-Z0-9_]{1,70}").matches(detail)) return detail
        return when (detail) {
            "Слишком много попыток. Попробуйте позже" -> "RATE_LIMIT"
            "Подтверждение устройства недействительно" -> "DEVICE_PROOF_INVALID"
            "Приглашение недоступно" -> "INVITATION_UNAVAILABLE"
            "Требуется подтверждение устройства" -> "DEVICE_AUTH_REQUIRED"
            else -> "REQUEST_REJECTED"
        }
    }

    /**
     * Streams a JPEG with a PUT in fixed-length mode, so exactly bytes.size bytes must be written;
     * attemptId is sent as X-Delivery-ID.
     */
    fun uploadPhoto(id: String, bytes: ByteArray, attemptId: String, onProgress: (Int, Int) -> Unit = { _, _ -> }): JSONObject {
        ensureAuthenticated()
        val device = requireActiveProfile()
        val connection = (URL(base + "/api/v1/mobile/team/photos/$id/file").openConnection() as HttpsURLConnection).apply {
            instanceFollowRedirects = false
            connectTimeout = 15_000
            readTimeout = 60_000
            requestMethod = "PUT"
            doOutput = true
            setFixedLengthStreamingMode(bytes.size)
            setRequestProperty("X-TeldaRa-Protocol", "3")
            setRequestProperty("X-Delivery-ID", attemptId)
            setRequestProperty("Content-Type", "image/jpeg")
            val token = archive.setting("device_token") ?: error("ACTIVATION_REQUIRED")
            setRequestProperty("Authorization", "Bearer $token")
        }
        try {
            // onProgress receives (sent, total), starting at (0, total) and ending at (total,
            // total).
            onProgress(0, bytes.size)
            connection.outputStream.use { stream ->
                var sent = 0
                while (sent < bytes.size) {
                    // Checked before every chunk, so a profile change or revocation stops the
                    // upload part-way with an error.
                    checkProfile(device)
                    requireActiveProfile()
                    // Writes at most 64 KiB at a time; 150,000 bytes go out as 65,536, 65,536 and
                    // 18,928.
                    val next = min(65_536, bytes.size - sent)
                    stream.write(bytes, sent, next)
                    sent += next
                    onProgress(sent, bytes.size)
                }
                stream.flush()
            }
            val status = connection.responseCode
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: "{}"
            val payload = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            checkProfile(device)
            if (status !in 200..299) {
                // Unlike request, a revocation here is confirmed without checking the path, as
                // this URL is always a mobile path.
                if (status in listOf(401, 403) && payload.optString("detail") == "DEVICE_REVOKED") {
                    archive.confirmRevocation(device)
                } else if (status == 401) {
                    archive.setSetting("token_until", "0")
                }
                val detail = safeDetail(payload)
                val retry = connection.getHeaderField("Retry-After")?.toLongOrNull() ?: 0L
                throw ApiFailure(status, detail, retry)
            }
            requireActiveProfile()
            return payload
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Signs the challenge message and posts it with its id; request is called without mobile, so
     * proving never calls ensureAuthenticated again.
     */
    private fun prove(challenge: JSONObject): JSONObject =
        request(
            "/api/v1/mobile/prove",
            JSONObject()
                .put("challenge_id", challenge.getString("challenge_id"))
                .put("signature", sign(challenge.getString("message"))),
        )

    /**
     * Merges a server status into the stored profile, and saves the token and timestamps, inside
     * one transaction so they are committed together or not at all.
     */
    private fun acceptStatus(response: JSONObject, kind: String) {
        archive.db.beginTransaction()
        try {
            val profile = archive.setting("profile")?.let(::JSONObject) ?: JSONObject()
            if (profile.optString("state") == "REVOKED") error("DEVICE_REVOKED")
            if (profile.has("device_id") && response.has("device_id") &&
                profile.getString("device_id") != response.getString("device_id")
            ) error("STALE_PROFILE_RESPONSE")
            // Wall time, elapsed time and boot id are taken once, so every value stored below uses
            // the same sample.
            val clock = archive.sample()
            // Response keys that are not copied into the stored profile.
            val skip = info@{ key: String ->
                if (key == "access_token") return@info true
                // For solo profiles the stored gps_accuracy_m and distance_enabled are kept rather
                // than overwritten; the access token never enters the profile.
                if (kind != "SOLO") return@info false
                key in listOf("gps_accuracy_m", "distance_enabled")
            }
            response.keys().forEach { key ->
                if (!skip(key)) profile.put(key, response.get(key))
            }
            profile.put("kind", kind).put("lease_wall", clock.wallMs).put("lease_elapsed", clock.elapsedMs).put("lease_boot", clock.bootId)
            if (response.has("access_token")) {
                archive.setSetting("device_token", response.getString("access_token"))
                // The token counts as valid for 3,500,000 ms of elapsed time; a token taken at
                // elapsed 10,000 expires at 3,510,000, and token_boot voids it after a reboot,
                // when elapsed time restarts.
                archive.setSetting("token_until", (clock.elapsedMs + 3_500_000L).toString())
                archive.setSetting("token_boot", clock.bootId)
            }
            archive.setSetting("status_checked", clock.elapsedMs.toString())
            archive.setSetting("profile", profile.toString())
            archive.setSetting("clock_high_water", clock.wallMs.toString())
            archive.db.setTransactionSuccessful()
        } finally {
            archive.db.endTransaction()
        }
        // Runs after the transaction has ended, whether the status was stored or not.
        archive.resumeRevocationCleanup()
    }

    /**
     * Only a revoked team profile may be replaced, and only with explicit confirmation; the new
     * status is stored through replaceRevokedProfile.
     */
    fun reenrollTeam(invitation: String, confirmed: Boolean): JSONObject {
        if (!confirmed) error("PROFILE_RESET_CONFIRMATION_REQUIRED")
        val profile = JSONObject(archive.setting("profile") ?: error("ACTIVATION_REQUIRED"))
        if (profile.optString("kind") != "TEAM" || profile.optString("state") != "REVOKED") {
            error("PROFILE_NOT_REVOKED")
        }
        val response = prove(
            request(
                "/api/v1/mobile/enroll/challenge",
                JSONObject().put("invitation", invitation).put("public_key", publicKey()),
            ),
        )
        // Both the device id and a token must be present before the revoked profile is replaced.
        if (!response.has("device_id") || !response.has("access_token")) {
            error("DEVICE_PROOF_INVALID")
        }
        archive.replaceRevokedProfile { acceptStatus(response, "TEAM") }
        return response
    }

    /**
     * Fails with ALREADY_ACTIVATED when any profile exists; otherwise enrolls with the invitation,
     * stores the status and loads the catalog.
     */
    fun enrollTeam(invitation: String): JSONObject {
        if (archive.setting("profile") != null) error("ALREADY_ACTIVATED")
        val response = prove(
            request(
                "/api/v1/mobile/enroll/challenge",
                JSONObject().put("invitation", invitation).put("public_key", publicKey()),
            ),
        )
        acceptStatus(response, "TEAM")
        syncCatalog()
        return response
    }

    /**
     * Logs in, or registers when register is true (the TOTP code is sent only for login), checks
     * the account is SOLO, registers the public key for a device id, then proves that device.
     */
    fun solo(login: String, password: String, register: Boolean, totp: String?): JSONObject {
        if (archive.setting("profile") != null) error("ALREADY_ACTIVATED")
        val account = JSONObject().put("login", login).put("password", password)
        if (!totp.isNullOrBlank() && !register) account.put("totp_code", totp)
        val user = request(if (register) "/api/v1/auth/solo" else "/api/v1/auth/login", account, account = true)
        if (user.getString("role") != "SOLO") error("SOLO_ACCOUNT_REQUIRED")
        val deviceId = request(
            "/api/v1/auth/solo/device",
            JSONObject().put("public_key", publicKey()),
            account = true,
        ).getString("device_id")
        val response = prove(request("/api/v1/mobile/devices/$deviceId/challenge", JSONObject()))
        acceptStatus(response, "SOLO")
        syncCatalog()
        return user
    }

    /**
     * Signs a new challenge when forced, after a reboot (boot id differs), or when elapsed time
     * has reached token_until; with token_until 3,510,000 and elapsed 3,600,000 a new token is
     * fetched.
     */
    fun ensureAuthenticated(force: Boolean = false) {
        requireActiveProfile()
        val clock = archive.sample()
        if (force || archive.setting("token_boot") != clock.bootId || (archive.setting("token_until")?.toLongOrNull() ?: 0L) <= clock.elapsedMs) {
            val profile = JSONObject(archive.setting("profile") ?: error("ACTIVATION_REQUIRED"))
            val response = prove(request("/api/v1/mobile/devices/${profile.getString("device_id")}/challenge", JSONObject()))
            acceptStatus(response, profile.getString("kind"))
        }
    }

    fun refresh(force: Boolean = true) {
        ensureAuthenticated()
        val profile = JSONObject(archive.setting("profile")!!)
        // Capabilities are fetched for team profiles when forced, or until capture_040 has been
        // stored as true.
        if (profile.optString("kind") == "TEAM" && (force || archive.setting("capture_040") != "true")) {
            try {
                val capabilities = request("/api/v1/mobile/team/capabilities", mobile = true)
                archive.setSetting("capture_040", capabilities.optBoolean("capture_040").toString())
            } catch (error: ApiFailure) {
                // A 404 means the capabilities endpoint is absent and is stored as false; any
                // other failure propagates.
                if (error.status != 404) throw error
                archive.setSetting("capture_040", "false")
            }
        }
        val now = archive.sample().elapsedMs
        // The heartbeat runs when forced or when more than 300,000 ms (five minutes) of elapsed
        // time have passed since the last stored status.
        val shouldRefreshStatus = force || now - (archive.setting("status_checked")?.toLongOrNull() ?: 0L) > 300_000L
        if (shouldRefreshStatus) {
            val current = JSONObject(archive.setting("profile")!!)
            acceptStatus(request("/api/v1/mobile/heartbeat", mobile = true), current.getString("kind"))
        }
        // The catalog reloads when forced, after a reboot, after five minutes, or when none is
        // stored.
        val shouldRefreshCatalog = force || archive.setting("catalog_boot") != archive.sample().bootId ||
            now - (archive.setting("catalog_checked")?.toLongOrNull() ?: 0L) > 300_000L ||
            archive.setting("catalog") == null
        if (shouldRefreshCatalog) syncCatalog()
    }

    /**
     * Fetches changes since the stored cursor and merges them by id into the stored entries; the
     * response, carrying its own cursor, is then saved with the merged list.
     */
    fun syncCatalog() {
        val stored = archive.setting("catalog")?.let(::JSONObject)
        val cursor = stored?.optLong("cursor", 0L) ?: 0L
        val response = request("/api/v1/mobile/catalog?cursor=$cursor", mobile = true)
        // Insertion order is kept, so with stored a, b and incoming b', c the result is a, b', c;
        // entries absent from a response are never removed here.
        val entries = mutableMapOf<String, JSONObject>()
        stored?.optJSONArray("entries")?.let { existing ->
            for (i in 0 until existing.length()) {
                val entry = existing.getJSONObject(i)
                entries[entry.getString("id")] = entry
            }
        }
        val incoming = response.getJSONArray("entries")
        for (i in 0 until incoming.length()) {
            val entry = incoming.getJSONObject(i)
            entries[entry.getString("id")] = entry
        }
        val array = JSONArray(entries.values.toList())
        response.put("entries", array)
        archive.setSetting("catalog", response.toString())
        archive.setSetting("catalog_checked", archive.sample().elapsedMs.toString())
        archive.setSetting("catalog_boot", archive.sample().bootId)
    }
}
