/*
 * Adapts Android GNSS measurement callbacks to FullGnssTracking.Backend, requesting full tracking
 * and reporting whether each event says it is active. register installs one callback at a time,
 * and unregister must run before the next register, because state lives in the callback field.
 */
package app.teldara.core

import android.location.GnssMeasurementRequest
import android.location.GnssMeasurementsEvent
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import teldara.offline.FullGnssTracking
import java.util.concurrent.Executor

class SessionGnssBackend(
    private val locations: LocationManager,
    handler: Handler,
) : FullGnssTracking.Backend {
    /**
     * Each callback is posted to the given handler's thread, so observed runs there.
     */
    private val executor = Executor(handler::post)
    private var callback: GnssMeasurementsEvent.Callback? = null

    override val supported: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    override fun register(observed: (Boolean?) -> Unit): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        // A previous callback must be unregistered before a new one is set.
        check(callback == null) { "GNSS_CLEANUP_PENDING" }
        val next = object : GnssMeasurementsEvent.Callback() {
            override fun onGnssMeasurementsReceived(eventArgs: GnssMeasurementsEvent) {
                // On API 31–33, or when an event lacks the field, observed receives null rather
                // than false.
                val value = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && eventArgs.hasIsFullTracking()) {
                    eventArgs.isFullTracking
                } else {
                    null
                }
                observed(value)
            }
        }
        // The callback is stored before registering, so even a false return requires unregister
        // before registering again.
        callback = next
        return locations.registerGnssMeasurementsCallback(
            GnssMeasurementRequest.Builder().setFullTracking(true).build(),
            executor,
            next,
        )
    }

    override fun unregister() {
        // Resetting callback to null is what lets register's check pass next time.
        callback?.let(locations::unregisterGnssMeasurementsCallback)
        callback = null
    }
}
