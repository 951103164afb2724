/*
 * Exercises the GPS layer end to end through the test host. Each test calls bridge methods by name
 * with host.ok or host.send, and drives the Robolectric shadows for permissions, notifications and
 * the LocationManager. Fixes and time come from host.fix and host.advance. Tests start from solo()
 * or a team enrollment, then usually startSession(), because service state and fix quality are
 * read against an active session. Order matters: every status read reflects the grants, pauses,
 * fixes and clock moves made before it.
 */
package app.teldara.core

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.location.LocationManager
import app.teldara.AppTest
import app.teldara.start.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GpsTest : AppTest() {
    /**
     * Calls a GPS bridge method, the status call by default, and casts the reply to a map; any
     * method used through it must reply with a map or the cast throws ClassCastException.
     */
    private fun gps(method: String = "gpsStatus", vararg arguments: Pair<String, Any?>) = host.ok(method, *arguments) as Map<*, *>
    /**
     * Shadow of the system NotificationManager, so tests can read which notifications the GPS
     * service has posted.
     */
    private fun notifications() = shadowOf(host.context.getSystemService(NotificationManager::class.java))

    // Permissions are requested and their status follows grant and deny; the notification prompt is asked once.
    @Test fun permissionsAndNotificationPrompt() {
        solo()
        // Asking with gps=true requests the camera and every LOCATION permission together in one
        // dialog, as the requested list below shows.
        host.ok("permissions", "gps" to true)
        val asked = shadowOf(host.activity).lastRequestedPermission
        // Request code 21 marks the combined camera and location request; the notification prompt
        // below uses 22.
        assertEquals(21, asked.requestCode)
        assertEquals(listOf(Manifest.permission.CAMERA, *AppHost.LOCATION), asked.requestedPermissions.toList())
        // With gps=false the status follows only the camera grant; with gps=true it also needs
        // every LOCATION permission, so denying fine location alone turns it false again.
        assertEquals(false, host.ok("permissionStatus", "gps" to false))
        host.grant(Manifest.permission.CAMERA)
        assertEquals(true, host.ok("permissionStatus", "gps" to false))
        assertEquals(false, host.ok("permissionStatus", "gps" to true))
        host.grant(*AppHost.LOCATION)
        assertEquals(true, host.ok("permissionStatus", "gps" to true))
        host.deny(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(false, host.ok("permissionStatus", "gps" to true))
        // host.send returns the reply as a function, read only after the notification dialog has
        // been answered.
        val prompt = host.send("prepareGpsNotifications")
        val dialog = shadowOf(host.activity).lastRequestedPermission
        assertEquals(22, dialog.requestCode)
        host.deny(Manifest.permission.POST_NOTIFICATIONS)
        // Even a denial completes the call successfully, because the prompt counts as asked.
        assertEquals(AppHost.Reply(true, true), prompt())
        assertEquals(true, host.ok("prepareGpsNotifications"))
        // The second prepare call raises no new request: lastRequestedPermission is still the same
        // object.
        assertSame(dialog, shadowOf(host.activity).lastRequestedPermission)
    }

    // Over the fused backend the service runs with its notification and gives the location; it pauses
    // from the notification or the call, resumes, and prepares without a session.
    @Test fun fusedServiceNotificationPauseResumeAndPrepare() {
        solo()
        host.grant(*AppHost.LOCATION)
        // With location granted and no test profile set, starting a session runs the service over
        // the fused backend.
        startSession()
        val running = gps()
        assertEquals(true, running["serviceRunning"])
        assertEquals("FUSED", running["requestedSource"])
        assertEquals("ACTIVE", (running["fused"] as Map<*, *>)["state"])
        val shown = notifications().allNotifications.single()
        assertEquals("TeldaRa · GPS активен", shown.extras.getString(Notification.EXTRA_TITLE))
        // The service runs but no location is reported until a fix arrives.
        assertNull(host.ok("location"))
        host.fix(55.0, 37.0, 4f)
        assertEquals(55.0, (host.ok("location") as Map<*, *>)["latitude"])
        // The notification's pause action stops the service, removes its notification, sets
        // userPaused and clears the reported location.
        host.tapGpsPause()
        assertEquals(listOf(false, true), gps().let { listOf(it["serviceRunning"], it["userPaused"]) })
        assertTrue(notifications().allNotifications.isEmpty())
        assertNull(host.ok("location"))
        // gpsEnsure leaves a user pause in place; only gpsResume starts the service again.
        gps("gpsEnsure")
        assertEquals(false, gps()["serviceRunning"])
        gps("gpsResume")
        assertEquals(true, gps()["serviceRunning"])
        assertEquals(1, notifications().allNotifications.size)
        assertEquals("USER_PAUSED", gps("gpsPause")["pauseReason"])
        // With no session left, gpsPrepare alone keeps the service running, and gpsEndPreparation
        // stops it again.
        host.ok("sessionFinish")
        assertEquals(true, gps("gpsPrepare")["preparing"])
        assertEquals(true, gps()["serviceRunning"])
        assertEquals(false, gps("gpsEndPreparation")["preparing"])
        assertEquals(false, gps()["serviceRunning"])
    }

    // A pause and a resume of the same session keep a fix that is still fresh, usable for a capture.
    @Test fun resumingTheSameSessionKeepsAFreshFix() {
        solo()
        startSession()
        cameraReady()
        host.fix(55.0, 37.0, 4f)
        gps("gpsPause")
        host.advance(1_000)
        gps("gpsResume")
        // The fix from before the pause is aged by the 1 000 ms advance: it keeps 4.0 m accuracy,
        // reports ageMs 1000 and stays usable, so the capture needs no new fix.
        assertEquals(listOf(4.0, 1_000L, true), gps().let { listOf(it["accuracy"], it["ageMs"], it["usable"]) })
        assertTrue(host.call("capture", emptyMap()).ok)
    }

    // Test profiles pick the platform GPS provider (1 s, full GNSS tracking) or the fused backend; a change needs a pause.
    @Test fun testProfilesPickTheProvider() {
        solo()
        host.grant(*AppHost.LOCATION)
        // The profile is set before the session starts, so no pause is needed; 1000_FULL asks
        // GPS_PROVIDER for 1000 ms updates with full GNSS tracking, as the asserts below show.
        assertEquals("1000_FULL", gps("gpsTestProfile", "profile" to "1000_FULL")["testProfile"])
        startSession()
        val full = gps()
        assertEquals(listOf("GPS_PROVIDER", 1000L, true), listOf(full["requestedSource"], full["requestedIntervalMs"], full["fullGnssRequested"]))
        assertEquals("ACCEPTED", (full["fullGnss"] as Map<*, *>)["result"])
        val locations = shadowOf(host.context.getSystemService(LocationManager::class.java))
        // The shadow LocationManager holds exactly one GPS_PROVIDER request, at the 1000 ms
        // interval.
        assertEquals(1000L, locations.getLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis)
        host.fix(55.0, 37.0, 4f)
        assertEquals("GPS_PROVIDER", (gps()["lastSampleMetadata"] as Map<*, *>)["source"])
        // While the service runs, a profile change is refused with GPS_PROFILE_REQUIRES_PAUSE.
        assertEquals("GPS_PROFILE_REQUIRES_PAUSE", host.call("gpsTestProfile", mapOf("profile" to "300_NORMAL")).message)
        gps("gpsPause")
        // An unknown profile name is refused with IllegalArgumentException.
        assertEquals("IllegalArgumentException", host.call("gpsTestProfile", mapOf("profile" to "500_FAST")).message)
        gps("gpsTestProfile", "profile" to "300_NORMAL")
        gps("gpsResume")
        val normal = gps()
        // 300_NORMAL asks for 300 ms updates without full GNSS tracking.
        assertEquals(listOf(300L, false), listOf(normal["requestedIntervalMs"], (normal["fullGnss"] as Map<*, *>)["active"]))
        gps("gpsPause")
        gps("gpsTestProfile", "profile" to "300_FUSED")
        gps("gpsResume")
        assertEquals("ACTIVE", (gps()["fused"] as Map<*, *>)["state"])
    }

    // SessionGps.status: PERMISSION and OFF come first; READY within the profile's threshold, REFINING above it,
    // SEARCHING once the fix is over 15 s old; the watchdog stops the service when the permission goes.
    @Test fun statusFollowsPermissionProviderAndFix() {
        // The invitation's gpsAccuracyM of 12.0 sets the 12 m READY threshold used below.
        host.server.addInvitation("CREW-1", "Crew one", gpsAccuracyM = 12.0)
        host.ok("enrollTeam", "invitation" to "CREW-1")
        host.ok("pinCreate", "pin" to "123456")
        startSession()
        // Without location permission the state is PERMISSION before anything else, and the error
        // is GPS_PERMISSION.
        assertEquals(listOf("PERMISSION", "SEARCHING", "GPS_PERMISSION"), gps().let { listOf(it["state"], it["quality"], it["error"]) })
        host.grant(*AppHost.LOCATION)
        // gpsEnsure starts the service once permission has been granted.
        gps("gpsEnsure")
        assertEquals("SEARCHING", gps()["state"])
        // 12 m equals the 12 m threshold and gives READY, so the bound is inclusive.
        host.fix(55.0, 37.0, 12f)
        assertEquals(listOf("FIX", "READY", true), gps().let { listOf(it["state"], it["quality"], it["usable"]) })
        host.advance(1_000)
        // 12.5 m is above the threshold, so quality drops to REFINING.
        host.fix(55.0, 37.0, 12.5f)
        assertEquals("REFINING", gps()["quality"])
        // The age limit is inclusive: at 15 000 ms the fix still counts, and 1 ms more makes it
        // STALE and unusable.
        host.advance(15_000)
        assertEquals("REFINING", gps()["quality"])
        host.advance(1)
        assertEquals(listOf("STALE", "SEARCHING", false), gps().let { listOf(it["state"], it["quality"], it["usable"]) })
        val locations = shadowOf(host.context.getSystemService(LocationManager::class.java))
        // Turning location off in the shadow makes the state OFF, whatever the last fix was.
        locations.setLocationEnabled(false)
        assertEquals("OFF", gps()["state"])
        locations.setLocationEnabled(true)
        // Permission is gone for 3 s; the watchdog stops the service in that window, and granting
        // again doesn't restart it.
        host.deny(Manifest.permission.ACCESS_FINE_LOCATION)
        host.advance(3_000)
        host.grant(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(listOf(false, "GPS_PERMISSION"), gps().let { listOf(it["serviceRunning"], it["error"]) })
    }
}
