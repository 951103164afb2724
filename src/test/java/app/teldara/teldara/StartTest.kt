/*
 * Checks the app's start through the channel. Bootstrap reports an unconfigured, locked app before
 * solo() and a configured, unlocked one with pinLength 6 after it, and the archive cleanup work is
 * enqueued exactly once.
 */
package app.teldara.teldara

import androidx.work.WorkManager
import app.teldara.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    // The start builds the archive, schedules the cleanup worker and registers the camera
    // view and the channel; bootstrap reports the app's state before and after setup.
    @Test fun startsAndBootstraps() {
        val fresh = json("bootstrap")
        assertFalse(fresh.getBoolean("configured"))
        assertFalse(fresh.getBoolean("pinConfigured"))
        assertFalse(fresh.getBoolean("unlocked"))
        assertFalse(fresh.has("pinLength"))
        val cleanup = WorkManager.getInstance(host.context).getWorkInfosForUniqueWork("teldara-archive-cleanup").get()
        assertEquals(1, cleanup.size)
        // Flutter's registry returns false when a factory with that id already exists, so false
        // here shows the start already registered "teldara/camera".
        assertTrue(host.activity.flutterEngine.platformViewsController.registry.registerViewFactory("teldara/camera", PreviewViewFactory(host.activity, io.flutter.plugin.common.StandardMessageCodec.INSTANCE)).not())
        // Before setup even an unknown method answers LOCKED, so the lock is checked before the
        // name is looked up; afterwards the same name reaches dispatch and gets
        // METHOD_UNAVAILABLE.
        assertEquals("LOCKED", host.call("noSuchMethod").message)
        solo()
        assertEquals("METHOD_UNAVAILABLE", host.call("noSuchMethod").message)
        val ready = json("bootstrap")
        assertTrue(ready.getBoolean("configured"))
        assertTrue(ready.getBoolean("pinConfigured"))
        assertEquals(6, ready.getInt("pinLength"))
        assertTrue(ready.getBoolean("unlocked"))
    }
}
