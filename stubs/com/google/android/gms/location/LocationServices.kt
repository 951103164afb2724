/*
 * Stands in for Google Play services' fused location provider (com.google.android.gms.location),
 * which needs the Play services app on a device. It hands each request on to the platform
 * LocationManager's GPS provider, so fixes that reach the device reach the LocationCallback.
 */
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(val minUpdateIntervalMillis: Long, val minUpdateDistanceMeters: Float) {
    // Every priority goes to the GPS provider.
    class Builder(priority: Int, intervalMillis: Long) {
        private var minInterval = intervalMillis
        private var minDistance = 0f
        fun setMinUpdateIntervalMillis(value: Long) = apply { minInterval = value }
        fun setMinUpdateDistanceMeters(value: Float) = apply { minDistance = value }
        // The platform provider neither batches, nor hands out cached fixes, nor waits.
        fun setMaxUpdateDelayMillis(value: Long) = this
        fun setMaxUpdateAgeMillis(value: Long) = this
        fun setWaitForAccurateLocation(value: Boolean) = this
        fun build() = LocationRequest(minInterval, minDistance)
    }
}

class LocationResult(val locations: List<Location>)

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

private val listeners = HashMap<LocationCallback, LocationListener>()

class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> = complete {
        val listener = synchronized(listeners) {
            listeners.getOrPut(callback) { LocationListener { callback.onLocationResult(LocationResult(listOf(it))) } }
        }
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.minUpdateIntervalMillis, request.minUpdateDistanceMeters, listener, looper)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> = complete {
        synchronized(listeners) { listeners.remove(callback) }?.let(manager::removeUpdates)
    }

    private fun complete(work: () -> Unit): Task<Void> =
        try { work(); Task(null) } catch (exception: Exception) { Task(exception) }
}

object LocationServices {
    @JvmStatic fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}
