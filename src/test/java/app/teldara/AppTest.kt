/*
 * Base of the app tests: each test starts the app as Android would (AppHost), with a fresh stand-in
 * server, and plays the Dart side over the "teldara/native" channel.
 */
package app.teldara

import android.Manifest
import app.teldara.start.AppHost
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var host: AppHost

    @Before fun launch() { host = AppHost().launch() }
    @After fun close() { host.close() }

    fun json(method: String, vararg arguments: Pair<String, Any?>) = JSONObject(host.ok(method, *arguments) as String)

    /** A solo account logged in on the server, with a PIN set (so the app is unlocked). */
    fun solo(): String {
        host.server.addAccount("anna", "secret123")
        host.ok("soloAccount", "login" to "anna", "password" to "secret123", "register" to false)
        return host.ok("pinCreate", "pin" to "123456") as String
    }

    /** A device enrolled in a team with an invitation, with a PIN set. */
    fun team(): JSONObject {
        host.server.addInvitation("CREW-1", "Crew one")
        val enrolled = json("enrollTeam", "invitation" to "CREW-1")
        host.ok("pinCreate", "pin" to "123456")
        return enrolled
    }

    fun streetParams() = JSONObject().put("mode", "STREET").put("maxPhotos", 2).put("city", "Kazan")
        .put("refinement", "Center").put("material", "Leaflet").put("weight", 2.5).put("crosshair", 1)

    fun startSession(params: JSONObject = streetParams()) = host.ok("sessionStart", "params" to params.toString()) as String

    /** Camera and location granted, the preview shown and GPS running for the active session. */
    fun cameraReady() {
        host.grant(Manifest.permission.CAMERA, *AppHost.LOCATION)
        host.showCamera()
        host.ok("gpsEnsure")
    }

    /** A fresh fix, then a capture on STREET; returns the capture's answer. */
    fun captureAt(latitude: Double, longitude: Double, vararg arguments: Pair<String, Any?>): AppHost.Reply {
        host.fix(latitude, longitude, 4f)
        return host.call("capture", mapOf(*arguments))
    }
}
