// Stand-in for the Google Maps SDK's model classes (com.google.android.gms.maps.model).
package com.google.android.gms.maps.model

/**
 * Coordinates are stored as given here, while the Maps SDK's LatLng clamps latitude and wraps
 * longitude.
 */
class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)

class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float) {
    class Builder {
        private var target = LatLng(0.0, 0.0)
        private var zoom = 0f
        fun target(target: LatLng) = apply { this.target = target }
        fun zoom(zoom: Float) = apply { this.zoom = zoom }
        fun build() = CameraPosition(target, zoom)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

class LatLngBounds(@JvmField val southwest: LatLng, @JvmField val northeast: LatLng) {
    val center get() = LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2)
}

class VisibleRegion(@JvmField val latLngBounds: LatLngBounds)
