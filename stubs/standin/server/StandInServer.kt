/*
 * Stand-in for the app's backend server, written from the calls of ApiClient, SyncWorker and
 * TestDiagnostics: an in-memory HTTPS server on 127.0.0.1 whose certificate keytool makes at
 * construction. It enrols devices by verifying their signed challenges, keeps solo accounts (with
 * RFC 6238 TOTP), issues bearer tokens, serves the catalogue and receives team deliveries, photos,
 * events and reports. Operator calls add invitations, accounts and catalogue entries, revoke
 * devices and rate-limit the next request.
 */
package standin.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

class StandInServer {
    class Failure(val status: Int, val detail: String) : Exception(detail)
    class Account(val password: String, val totpSecret: ByteArray?, val role: String)
    class Device(val key: PublicKey, val status: JSONObject, val team: Boolean)
    class Challenge(val message: ByteArray, val key: PublicKey, val deviceId: String?, val invitation: String?)
    class Delivery(val id: String, val deviceId: String, val body: JSONObject) {
        val photos = linkedMapOf<String, ByteArray>()
        var readyAt = 0L
        val manifest: JSONObject get() = body.getJSONObject("manifest")
    }

    private val invitations = mutableMapOf<String, JSONObject>()
    private val accounts = mutableMapOf<String, Account>()
    private val sessions = mutableMapOf<String, Pair<String, String>>()
    private val challenges = mutableMapOf<String, Challenge>()
    private val tokens = mutableMapOf<String, Pair<String, Long>>()
    private val catalog = linkedMapOf<String, Pair<Long, JSONObject>>()
    private var catalogVersion = 0L
    private var retryAfter = 0L
    val devices = mutableMapOf<String, Device>()
    val deliveries = linkedMapOf<String, Delivery>()
    val events = linkedMapOf<String, JSONObject>()
    val purged = mutableSetOf<String>()
    val syncReports = mutableListOf<JSONObject>()
    val testReports = mutableListOf<JSONObject>()
    var capture040 = true
    private lateinit var server: HttpsServer

    /** Trusts the server's certificate; the client side installs its socketFactory. */
    val sslContext: SSLContext = run {
        val file = File.createTempFile("standin", ".p12").apply { delete() }
        val password = token().toCharArray()
        ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", file.path,
            "-storetype", "PKCS12", "-storepass", String(password), "-keyalg", "EC", "-groupname", "secp256r1",
            "-alias", "server", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
        ).inheritIO().start().waitFor()
        val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
        file.delete()
        SSLContext.getInstance("TLS").apply {
            init(
                KeyManagerFactory.getInstance("SunX509").apply { init(store, password) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(store) }.trustManagers,
                null,
            )
        }
    }

    fun start(): String {
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(sslContext)
        server.createContext("/") { handle(it) }
        server.start()
        return "https://127.0.0.1:${server.address.port}"
    }

    fun stop() = server.stop(0)

    @Synchronized fun addInvitation(code: String, displayName: String, gpsAccuracyM: Double = 8.0, distanceEnabled: Boolean = true, policyVersion: Int = 1) {
        invitations[code] = JSONObject().put("display_name", displayName).put("gps_accuracy_m", gpsAccuracyM)
            .put("distance_enabled", distanceEnabled).put("policy_version", policyVersion)
    }

    @Synchronized fun addAccount(login: String, password: String, totpSecret: ByteArray? = null, role: String = "SOLO") {
        accounts[login] = Account(password, totpSecret, role)
    }

    /** A later entry with the same id replaces the earlier one and is served as a change. */
    @Synchronized fun addCatalogEntry(entry: JSONObject) {
        catalog.remove(entry.getString("id"))
        catalog[entry.getString("id")] = ++catalogVersion to entry
    }

    @Synchronized fun revoke(deviceId: String) { devices.getValue(deviceId).status.put("state", "REVOKED") }

    /** The next request is answered with 429 and this Retry-After. */
    @Synchronized fun limit(seconds: Long) { retryAfter = seconds }

    /** RFC 6238 code (HmacSHA1, 30 s step, 6 digits) for the given time. */
    fun totp(secret: ByteArray, atMs: Long = System.currentTimeMillis()): String {
        val hash = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "HmacSHA1")) }
            .doFinal(ByteBuffer.allocate(8).putLong(atMs / 30_000).array())
        val offset = hash[19].toInt() and 15
        return "%06d".format((ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff) % 1_000_000)
    }

    private fun token() = UUID.randomUUID().toString()

    @Synchronized private fun handle(exchange: HttpExchange) {
        val raw = exchange.requestBody.readBytes()
        val (status, reply) = try {
            if (retryAfter > 0) {
                exchange.responseHeaders.add("Retry-After", retryAfter.toString())
                retryAfter = 0
                throw Failure(429, "RATE_LIMIT")
            }
            200 to route(exchange, raw)
        } catch (failure: Failure) {
            failure.status to JSONObject().put("detail", failure.detail)
        } catch (error: Exception) {
            400 to JSONObject().put("detail", "INVALID_REQUEST")
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange, raw: ByteArray): JSONObject {
        val body = if (exchange.requestMethod == "POST") JSONObject(String(raw)) else JSONObject()
        // Paths with an id in them are matched with the id replaced by '*'.
        val match = Regex("(/api/v1/mobile/(?:devices|team/photos|team/sessions)/)([^/]+)(/(?:challenge|file|delivery))").matchEntire(exchange.requestURI.path)
        val id = match?.groupValues?.get(2) ?: ""
        return when (val path = match?.let { it.groupValues[1] + "*" + it.groupValues[3] } ?: exchange.requestURI.path) {
            "/api/v1/health/ready" -> JSONObject().put("status", "READY")
            "/api/v1/mobile/enroll/challenge" -> {
                if (body.getString("invitation") !in invitations) throw Failure(404, "INVITATION_UNAVAILABLE")
                challenge(Challenge(random(), publicKey(body), null, body.getString("invitation")))
            }
            "/api/v1/mobile/devices/*/challenge" -> challenge(Challenge(random(), active(id).key, id, null))
            "/api/v1/mobile/prove" -> prove(body)
            "/api/v1/auth/solo" -> {
                val login = body.getString("login")
                if (login.isBlank() || body.getString("password").isBlank()) throw Failure(422, "INVALID_CREDENTIALS")
                if (login in accounts) throw Failure(409, "LOGIN_TAKEN")
                accounts[login] = Account(body.getString("password"), null, "SOLO")
                signIn(exchange, login)
            }
            "/api/v1/auth/login" -> {
                val login = body.getString("login")
                val account = accounts[login]?.takeIf { it.password == body.getString("password") }
                    ?: throw Failure(401, "INVALID_CREDENTIALS")
                account.totpSecret?.let { secret ->
                    val code = body.optString("totp_code")
                    if ((-1..1).none { totp(secret, System.currentTimeMillis() + it * 30_000L) == code }) {
                        throw Failure(401, if (code.isEmpty()) "TOTP_REQUIRED" else "TOTP_INVALID")
                    }
                }
                signIn(exchange, login)
            }
            "/api/v1/auth/solo/device" -> {
                val cookie = exchange.requestHeaders.getFirst("Cookie")?.substringAfter("__Host-teldara_session=")?.substringBefore(';')
                val (login, csrf) = sessions[cookie] ?: throw Failure(401, "SESSION_REQUIRED")
                if (exchange.requestHeaders.getFirst("X-CSRF-Token") != csrf) throw Failure(403, "CSRF_INVALID")
                if (accounts.getValue(login).role != "SOLO") throw Failure(403, "SOLO_ACCOUNT_REQUIRED")
                val status = JSONObject().put("display_name", login).put("gps_accuracy_m", 8.0).put("distance_enabled", true).put("policy_version", 1)
                JSONObject().put("device_id", newDevice(publicKey(body), status, false))
            }
            else -> mobile(exchange, path, id, body, raw)
        }
    }

    /** Calls that carry the device's bearer token. */
    private fun mobile(exchange: HttpExchange, path: String, id: String, body: JSONObject, raw: ByteArray): JSONObject {
        val (deviceId, until) = tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: throw Failure(401, "DEVICE_AUTH_REQUIRED")
        if (until < System.currentTimeMillis()) throw Failure(401, "TOKEN_EXPIRED")
        val device = active(deviceId)
        if (path.startsWith("/api/v1/mobile/team/") && !device.team) throw Failure(403, "TEAM_ONLY")
        return when (path) {
            "/api/v1/mobile/heartbeat" -> JSONObject(device.status.toString())
            "/api/v1/mobile/team/capabilities" -> JSONObject().put("capture_040", capture040)
            "/api/v1/mobile/catalog" -> {
                val cursor = exchange.requestURI.query?.substringAfter("cursor=")?.substringBefore('&')?.toLong() ?: 0L
                JSONObject().put("cursor", catalogVersion)
                    .put("entries", JSONArray(catalog.values.filter { it.first > cursor }.map { it.second }))
            }
            "/api/v1/mobile/team/deliveries" -> {
                val delivery = deliveries.getOrPut(body.getString("commandId")) { Delivery(body.getString("commandId"), deviceId, body) }
                if (delivery.deviceId != deviceId) throw Failure(409, "DELIVERY_CONFLICT")
                delivery.manifest.getJSONArray("photos").length().takeIf { it > 0 } ?: throw Failure(422, "EMPTY_DELIVERY")
                deliveryState(delivery)
            }
            "/api/v1/mobile/team/sessions/*/delivery" -> deliveryState(
                deliveries.values.lastOrNull { it.deviceId == deviceId && it.manifest.getString("sessionId") == id }
                    ?: throw Failure(404, "DELIVERY_NOT_FOUND"),
            )
            "/api/v1/mobile/team/photos/*/file" -> {
                val delivery = deliveries[exchange.requestHeaders.getFirst("X-Delivery-ID")]?.takeIf { it.deviceId == deviceId }
                    ?: throw Failure(404, "DELIVERY_NOT_FOUND")
                val photos = delivery.manifest.getJSONArray("photos")
                val photo = (0 until photos.length()).map(photos::getJSONObject).firstOrNull { it.getString("photoId") == id }
                    ?: throw Failure(404, "PHOTO_NOT_IN_DELIVERY")
                if (raw.size != photo.getInt("byte_length") || sha256(raw) != photo.getString("sha256")) {
                    throw Failure(422, "PHOTO_CHECKSUM_MISMATCH")
                }
                delivery.photos[id] = raw
                if (delivery.readyAt == 0L && delivery.photos.size == photos.length()) delivery.readyAt = System.currentTimeMillis()
                JSONObject().put("id", id).put("state", "RECEIVED")
            }
            "/api/v1/mobile/team/events" -> {
                if (body.getString("kind") != "POINT_PURGED") throw Failure(422, "UNKNOWN_EVENT")
                events.getOrPut(body.getString("id")) { body.put("device_id", deviceId) }
                // The purge removes the point's photos from every delivery at once.
                val point = body.getJSONObject("payload").getString("id")
                for (delivery in deliveries.values.filter { it.deviceId == deviceId }) {
                    val photos = delivery.manifest.getJSONArray("photos")
                    for (i in 0 until photos.length()) {
                        if (photos.getJSONObject(i).getString("pointId") == point) delivery.photos.remove(photos.getJSONObject(i).getString("photoId"))
                    }
                }
                purged += point
                JSONObject().put("id", body.getString("id")).put("state", "ACCEPTED")
            }
            "/api/v1/mobile/team/purge-status" -> {
                val ids = body.getJSONArray("ids")
                JSONObject().put("points", JSONArray((0 until ids.length()).map { JSONObject().put("id", ids.getString(it)).put("complete", ids.getString(it) in purged) }))
            }
            "/api/v1/mobile/sync-report" -> JSONObject().also { syncReports += body.put("device_id", deviceId) }
            "/api/v1/mobile/test-report" -> JSONObject().also { testReports += body.put("device_id", deviceId) }
            else -> throw Failure(404, "NOT_FOUND")
        }
    }

    private fun random() = ByteArray(32).also(SecureRandom()::nextBytes)

    private fun publicKey(body: JSONObject): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(body.getString("public_key"))))

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun active(deviceId: String): Device {
        val device = devices[deviceId] ?: throw Failure(404, "DEVICE_NOT_FOUND")
        if (device.status.getString("state") == "REVOKED") throw Failure(403, "DEVICE_REVOKED")
        return device
    }

    private fun newDevice(key: PublicKey, settings: JSONObject, team: Boolean): String {
        val id = token()
        devices[id] = Device(key, JSONObject(settings.toString()).put("device_id", id).put("state", "ACTIVE"), team)
        return id
    }

    private fun challenge(challenge: Challenge): JSONObject {
        val id = token()
        challenges[id] = challenge
        return JSONObject().put("challenge_id", id).put("message", Base64.getEncoder().encodeToString(challenge.message))
    }

    /** Each challenge is answered once; an invitation becomes a new team device when proven. */
    private fun prove(body: JSONObject): JSONObject {
        val challenge = challenges.remove(body.getString("challenge_id")) ?: throw Failure(401, "DEVICE_PROOF_INVALID")
        val valid = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(challenge.key)
                update(challenge.message)
                verify(Base64.getDecoder().decode(body.getString("signature")))
            }
        }.getOrDefault(false)
        if (!valid) throw Failure(401, "DEVICE_PROOF_INVALID")
        val deviceId = challenge.deviceId ?: newDevice(
            challenge.key,
            invitations.remove(challenge.invitation) ?: throw Failure(404, "INVITATION_UNAVAILABLE"),
            true,
        )
        val token = token()
        tokens[token] = deviceId to System.currentTimeMillis() + 3_600_000
        return JSONObject(active(deviceId).status.toString()).put("access_token", token)
    }

    private fun signIn(exchange: HttpExchange, login: String): JSONObject {
        val cookie = token()
        val csrf = token()
        sessions[cookie] = login to csrf
        exchange.responseHeaders.add("Set-Cookie", "__Host-teldara_session=$cookie; Path=/; Secure; HttpOnly; SameSite=Strict")
        return JSONObject().put("login", login).put("role", accounts.getValue(login).role).put("csrf_token", csrf)
    }

    private fun deliveryState(delivery: Delivery): JSONObject {
        val reply = JSONObject().put("attemptId", delivery.id).put("sessionId", delivery.manifest.getString("sessionId"))
        if (delivery.readyAt == 0L) return reply.put("state", "RECEIVING")
        return reply.put("state", "READY").put(
            "receipt",
            JSONObject().put("attemptId", delivery.id).put("readyAt", delivery.readyAt)
                .put("expectedPhotos", delivery.manifest.getJSONArray("photos").length()),
        )
    }
}
