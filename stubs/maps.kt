// Stand-in for the Google Maps SDK (com.google.android.gms.maps), which draws the map only through
// Google Play services: a plain view stands for the map and the camera is kept here.
package com.google.android.gms.maps

import android.content.Context
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.*
import kotlin.math.pow

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class SupportMapFragment : Fragment() {
    private var map: GoogleMap? = null
    private val callbacks = mutableListOf<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).also { map = GoogleMap(it); it.post(::deliver) }

    fun getMapAsync(callback: OnMapReadyCallback) {
        callbacks += callback
        view?.post(::deliver)
    }

    private fun deliver() {
        val map = map ?: return
        callbacks.toList().also { callbacks.clear() }.forEach { it.onMapReady(map) }
    }
}

class GoogleMap internal constructor(view: FrameLayout) {
    fun interface OnCameraMoveListener { fun onCameraMove() }
    fun interface OnMyLocationButtonClickListener { fun onMyLocationButtonClick(): Boolean }

    private var onCameraMove: OnCameraMoveListener? = null
    private var onMyLocationButtonClick: OnMyLocationButtonClickListener? = null
    private val myLocationButton = ImageButton(view.context).also {
        view.addView(it, -2, -2)
        it.visibility = View.GONE
        it.setImageResource(android.R.drawable.ic_menu_mylocation)
        it.setOnClickListener { myLocationButtonClicked() }
    }

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set
    val uiSettings = UiSettings(this)
    /**
     * There is no permission check here, unlike the Maps SDK, where enabling the my-location layer
     * without location permission throws SecurityException.
     */
    var isMyLocationEnabled = false
        set(value) { field = value; updateMyLocationButton() }

    // The visible region spans 360 degrees of longitude at zoom 0, half of that at each zoom level more.
    val projection get() = Projection(cameraPosition.target.let {
        // The span ignores the view's size and the Mercator stretching, which both shape the real
        // visible region.
        val span = 180.0 / 2.0.pow(cameraPosition.zoom.toDouble())
        VisibleRegion(LatLngBounds(LatLng(it.latitude - span / 2, it.longitude - span), LatLng(it.latitude + span / 2, it.longitude + span)))
    })

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.position
        onCameraMove?.onCameraMove()
    }

    fun setOnCameraMoveListener(listener: OnCameraMoveListener?) { onCameraMove = listener }

    fun setOnMyLocationButtonClickListener(listener: OnMyLocationButtonClickListener?) { onMyLocationButtonClick = listener }

    internal fun updateMyLocationButton() {
        myLocationButton.visibility = if (isMyLocationEnabled && uiSettings.isMyLocationButtonEnabled) View.VISIBLE else View.GONE
    }

    // As on the real map: unless the listener consumes the tap, the camera centres on the device.
    private fun myLocationButtonClicked() {
        if (onMyLocationButtonClick?.onMyLocationButtonClick() == true) return
        val locationManager = myLocationButton.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only the GPS provider's last fix is read here, while the real button follows the
        // position of the my-location layer.
        val location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: return
        moveCamera(CameraUpdate(CameraPosition(LatLng(location.latitude, location.longitude), cameraPosition.zoom)))
    }
}

class UiSettings internal constructor(private val map: GoogleMap) {
    var isMyLocationButtonEnabled = true
        set(value) { field = value; map.updateMyLocationButton() }
}

class Projection internal constructor(val visibleRegion: VisibleRegion)

class CameraUpdate internal constructor(internal val position: CameraPosition)

object CameraUpdateFactory {
    @JvmStatic fun newCameraPosition(position: CameraPosition) = CameraUpdate(position)
}
