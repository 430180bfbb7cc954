// Stand-in for Google Play services' location settings API (com.google.android.gms.location), which
// asks Google Play services: here the device's own location providers answer the check.
package com.google.android.gms.location

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class LocationRequest private constructor() {
    // The provider that the request's accuracy needs.
    internal var provider = LocationManager.NETWORK_PROVIDER

    fun setPriority(priority: Int) = apply {
        provider = if (priority == PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
    }
    /**
     * The interval arguments are ignored in this stub, unlike Google Play services'
     * LocationRequest, which keeps them for location updates.
     */
    fun setInterval(millis: Long) = this
    fun setFastestInterval(millis: Long) = this

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        @JvmStatic fun create() = LocationRequest()
    }
}

class LocationSettingsRequest private constructor(internal val providers: List<String>) {
    class Builder {
        private val providers = mutableListOf<String>()
        fun addLocationRequest(request: LocationRequest) = apply { providers += request.provider }
        /**
         * The flag is dropped here, whereas the real builder keeps it for showing the settings
         * dialog.
         */
        fun setAlwaysShow(show: Boolean) = this
        fun build() = LocationSettingsRequest(providers.toList())
    }
}

object LocationSettingsStatusCodes {
    const val RESOLUTION_REQUIRED = CommonStatusCodes.RESOLUTION_REQUIRED
}

object LocationServices {
    @JvmStatic fun getSettingsClient(activity: Activity) = SettingsClient(activity)
}

class SettingsClient internal constructor(private val activity: Activity) {
    // Succeeds when the providers are on; else the resolution opens the system's location settings.
    fun checkLocationSettings(request: LocationSettingsRequest): Task<Void?> {
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (request.providers.all(locationManager::isProviderEnabled)) return Tasks.forResult(null)
        val settings = PendingIntent.getActivity(activity, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE)
        return Tasks.forException(ResolvableApiException(Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, settings)))
    }
}
