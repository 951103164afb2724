/*
 * Tests the theme setting, the system bars and the PIN lock through bridge calls. unlocked reads
 * the lock state from bootstrap. verify returns the pinVerify value when the call succeeds and the
 * error message when it doesn't, so a wrong PIN (false), a right one (true) and PIN_RETRY_LATER
 * compare in one assert. Time moves only through host.advance, which makes the lockout and
 * background delays exact to the millisecond.
 */
package app.teldara.teldara

import android.view.WindowInsets
import app.teldara.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AppearanceAndLockTest : AppTest() {
    private fun unlocked() = json("bootstrap").getBoolean("unlocked")
    private fun verify(pin: String) = host.call("pinVerify", mapOf("pin" to pin)).let { if (it.ok) it.value else it.message }

    // The theme is stored and read back, a bad mode is refused, the status bar follows fullscreen.
    @Test fun themeAndSystemBars() {
        // The theme starts as dark.
        assertEquals("dark", host.ok("themeGet"))
        host.ok("themeSet", "mode" to "light")
        // An unknown mode is refused and leaves the stored light theme.
        assertEquals("INVALID_THEME", host.call("themeSet", mapOf("mode" to "blue")).code)
        assertEquals("light", host.ok("themeGet"))
        val bars = host.activity.window.insetsController!!
        host.ok("systemBars", "fullscreen" to true)
        // Fullscreen hides the status bar in the requested insets; leaving fullscreen shows it
        // again, while the navigation bar stays hidden.
        assertEquals(0, bars.requestedVisibleTypes and WindowInsets.Type.statusBars())
        host.ok("systemBars", "fullscreen" to false)
        assertNotEquals(0, bars.requestedVisibleTypes and WindowInsets.Type.statusBars())
        assertEquals(0, bars.requestedVisibleTypes and WindowInsets.Type.navigationBars())
    }

    // A PIN opens the window and gives a recovery code; lock closes it; verify and recover open it again.
    @Test fun pinCreateVerifyRecoverAndLock() {
        // solo returns the recovery code: 32 characters of letters, digits, underscore and dash.
        val code = solo()
        assertTrue(code.matches(Regex("[A-Za-z0-9_-]{32}")))
        assertTrue(unlocked())
        assertEquals("PIN_ALREADY_CONFIGURED", host.call("pinCreate", mapOf("pin" to "654321")).message)
        host.ok("lock")
        assertFalse(unlocked())
        // While locked, snapshot fails with code ACTION_FAILED and message LOCKED, and capture
        // fails with code LOCKED.
        assertEquals("ACTION_FAILED" to "LOCKED", host.call("snapshot").let { it.code to it.message })
        assertEquals("LOCKED", host.call("capture").code)
        assertEquals(false, verify("111111"))
        assertFalse(unlocked())
        assertEquals(true, verify("123456"))
        assertTrue(unlocked())
        host.ok("lock")
        // A wrong recovery code fails; the right one sets the new 8-digit PIN, unlocks and returns
        // a different code.
        assertEquals("INVALID_RECOVERY", host.call("pinRecover", mapOf("code" to "A".repeat(32), "pin" to "24681357")).message)
        val next = host.ok("pinRecover", "code" to code, "pin" to "24681357") as String
        assertNotEquals(code, next)
        assertTrue(unlocked())
        assertEquals(8, json("bootstrap").getInt("pinLength"))
        assertEquals(false, verify("123456"))
        // The used recovery code no longer works.
        assertEquals("INVALID_RECOVERY", host.call("pinRecover", mapOf("code" to code, "pin" to "123456")).message)
    }

    // PIN lockout: from the fifth failure 1 min, doubling per failure up to 30 min; blocked guesses don't count.
    @Test fun pinLockoutDoublesUpToThirtyMinutes() {
        solo()
        host.ok("lock")
        // Five wrong guesses start the lockout at 1 min.
        repeat(5) { assertEquals(false, verify("000000")) }
        // Each step waits 1 ms short of the delay, where even the right PIN is refused, then 1 ms
        // more, and a wrong guess doubles the delay: 1, 2, 4, 8, 16, then 30 instead of 32. At 30
        // min no wrong guess is made, so the right PIN opens.
        for (minutes in listOf(1L, 2, 4, 8, 16, 30)) {
            host.advance(minutes * 60_000 - 1)
            assertEquals("PIN_RETRY_LATER", verify("123456"))
            host.advance(1)
            if (minutes < 30) assertEquals(false, verify("000000"))
        }
        assertEquals(true, verify("123456"))
        // After a success one wrong guess brings no delay, so the failure count starts over.
        assertEquals(false, verify("000000"))
        assertEquals(true, verify("123456"))
    }

    // The window closes on screen-off, on the keyguard (a PIN behind it opens nothing) and after 3 min in the background.
    @Test fun screenOffKeyguardAndBackgroundCloseTheWindow() {
        solo()
        host.screenOff()
        assertFalse(unlocked())
        assertEquals(true, verify("123456"))
        assertTrue(unlocked())
        // Behind the keyguard a right PIN is accepted but opens nothing; after the keyguard goes
        // away, a fresh verify opens the window.
        host.keyguard(true)
        assertFalse(unlocked())
        assertEquals(true, verify("123456"))
        host.keyguard(false)
        assertFalse(unlocked())
        verify("123456")
        assertTrue(unlocked())
        // The background limit is inclusive: 179 999 ms keeps the window open, and 180 000 ms
        // closes it.
        host.background(); host.advance(179_999); host.foreground()
        assertTrue(unlocked())
        host.background(); host.advance(180_000); host.foreground()
        assertFalse(unlocked())
        // Bridge calls are then refused with LOCKED.
        assertEquals("LOCKED", host.call("gpsPause").code)
    }
}
