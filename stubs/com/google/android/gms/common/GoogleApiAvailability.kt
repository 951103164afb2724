/*
 * Stands in for Google Play services' availability check (com.google.android.gms.common), which
 * needs the Play services app on a device. Here the fused location stand-in is always present.
 */
package com.google.android.gms.common

import android.content.Context

class ConnectionResult {
    companion object {
        const val SUCCESS = 0
    }
}

class GoogleApiAvailability private constructor() {
    fun isGooglePlayServicesAvailable(context: Context) = ConnectionResult.SUCCESS

    companion object {
        private val instance = GoogleApiAvailability()
        @JvmStatic fun getInstance() = instance
    }
}
