/*
 * Shows a Google Map on which the user pans to a pickup point, then fills a bottom sheet with
 * address and phone and sends an Order through the presenter. The camera listeners keep mLatitude
 * and mLongitude set to the map centre, and these are read when the order is built. onCreate
 * builds the progress dialog and the presenter before any button can be pressed. The dialog is
 * shown on submit and hidden when the presenter calls setOrderCreated or setOrderCreateFailed. The
 * messaging token is fetched in the background at startup and saved in preferences, where the
 * order builder reads it.
 */
package kg.android.expresstaxi.view

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.view.Window
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.messaging.FirebaseMessaging

import kg.android.expresstaxi.R
import kg.android.expresstaxi.model.Order
import kg.android.expresstaxi.presenter.MVPContract
import kg.android.expresstaxi.presenter.MapsPresenter
import kg.android.expresstaxi.utils.PreferencesManager

import kotlinx.android.synthetic.main.activity_maps.*
import kotlinx.android.synthetic.main.call_bottomsheet.view.*
import kotlinx.android.synthetic.main.order_bottomsheet.view.*

class MapsActivity : AppCompatActivity(), OnMapReadyCallback, MVPContract.MapsView {

    // Built by initProgressDialog in onCreate; it is shown when an order is sent and closed by
    // either presenter callback.
    lateinit var dialog : Dialog
    lateinit var mapsPresenter : MVPContract.MapsPresenter
    // Starts as a placeholder order and is replaced by each order the user submits.
    var createdOrder: Order = Order("","","0","0","", null,-1)

    private lateinit var mMap: GoogleMap
    // Both stay 0 until onMapReady sets them, so an order sent before the map loads carries 0 and
    // 0 as its coordinates.
    private var mLatitude: Float = 0F
    private var mLongitude: Float = 0F

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)
        getDeviceToken()

        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        initProgressDialog()
        mapsPresenter = MapsPresenter(this)

        this.order_taxi_button.setOnClickListener {
           initNewOrderBottomSheet()
        }

        this.phone_fab.setOnClickListener {
            initPhoneBottomSheet()
        }
    }

    @SuppressLint("MissingPermission")
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // GPS needs fine location; the my-location layer either one.
        val fineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        googleMap.isMyLocationEnabled = fineLocation
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        mMap.uiSettings.isMyLocationButtonEnabled = true
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // This asks for permission only when both are denied, and the request runs after the layer
        // setting above, so a grant made now does not change that setting.
        checkLocationPermission()

        // getLastKnownLocation returns null when GPS has no stored fix, which sends the camera to
        // the fallback point.
        val loc: Location? = if (fineLocation) locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) else null

        if (loc != null) {
            val locAddress = LatLng(loc.latitude, loc.longitude)
            val cameraPosition = CameraPosition.builder()
                .target(locAddress)
                .zoom(15f)
                .build()
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        }
        else {
            // No last known location: fall back to a default point
            val defaultLocation = LatLng(41.5019446,71.7170329)
            val cameraPosition = CameraPosition.builder()
                .target(defaultLocation)
                .zoom(15f)
                .build()
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        }

        // Seeds the order position with the starting camera target, because the move listener
        // fires only after the camera moves.
        mLatitude = mMap.cameraPosition.target.latitude.toFloat()
        mLongitude = mMap.cameraPosition.target.longitude.toFloat()

        mMap.setOnMyLocationButtonClickListener {
            checkLocation()
            // Returning false lets the map keep its default action of centring on the user after
            // the settings check starts.
            false
        }

        // The order is placed at the centre of the visible map
        mMap.setOnCameraMoveListener {
            // Runs on every step of a pan, so the values always follow the centre of the visible
            // bounds.
            mLatitude = mMap.projection.visibleRegion.latLngBounds.center.latitude.toFloat()
            mLongitude = mMap.projection.visibleRegion.latLngBounds.center.longitude.toFloat()
        }
    }

    private fun initNewOrderBottomSheet(){
        val view = layoutInflater.inflate(R.layout.order_bottomsheet, null)
        val bottomDialog  = BottomSheetDialog(this)
        bottomDialog.setContentView(view)

        val prefs = PreferencesManager(this)
        view.new_order_address_edit.setText(prefs.getAddress())
        view.new_order_phone_edit.setText(prefs.getPhone())

        view.new_order_button.setOnClickListener {
            // The checks run in order, and the first failure shows a toast and leaves the sheet
            // open.
            if (view.new_order_phone_edit.text.isNullOrEmpty()) {
                Toast.makeText(this, "Укажите ваш номер телефона!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The phone must be exactly 10 characters, so "0555123456" passes while a 12-character
            // number with a country code is rejected.
            if (view.new_order_phone_edit.text.toString().length != 10) {
                Toast.makeText(this, "Неправильный формат номера!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (view.new_order_address_edit.text.isNullOrEmpty()) {
                Toast.makeText(this, "Укажите ваш адрес!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The address needs at least 3 characters, so a 2-letter entry fails this check.
            if (view.new_order_address_edit.text.toString().length <= 2) {
                Toast.makeText(this, "Адрес должен быть более 2 символов!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The coordinates are Float values turned into text, so they keep only float
            // precision, about 7 significant digits.
            val newOrder = Order(view.new_order_address_edit.text.toString(),
                view.new_order_phone_edit.text.toString(),
                mLatitude.toString(),
                mLongitude.toString(),
                prefs.getFCMToken().toString(),
                null,
                -1)
            createdOrder = newOrder
            // The phone and address are saved only after they pass the checks, so the next sheet
            // opens with them filled in.
            prefs.setPhone(view.new_order_phone_edit.text.toString())
            prefs.setAddress(view.new_order_address_edit.text.toString())

            mapsPresenter.createNewOrder(newOrder)
            // The progress dialog cannot be cancelled, so it blocks the screen until the presenter
            // reports success or failure.
            dialog.show()
            bottomDialog.dismiss()
        }
        bottomDialog.show()
    }

    private fun initPhoneBottomSheet(){
        val view = layoutInflater.inflate(R.layout.call_bottomsheet, null)
        val bottomDialog = BottomSheetDialog(this)
        bottomDialog.setContentView(view)

        // Each button dials the text it displays, so changing a number in the layout changes the
        // number that is called.
        view.call_phone_1.setOnClickListener {
            val number = view.call_phone_1.text.toString()
            callPhone(number)
            bottomDialog.dismiss()
        }
        view.call_phone_2.setOnClickListener {
            val number = view.call_phone_2.text.toString()
            callPhone(number)
            bottomDialog.dismiss()
        }
        view.call_phone_3.setOnClickListener {
            val number = view.call_phone_3.text.toString()
            callPhone(number)
            bottomDialog.dismiss()
        }

        bottomDialog.show()
    }

    private fun checkLocationPermission() {
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
            && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)) {
            // Request code 101. Both permissions are asked for together so the user can grant
            // either level.
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),101)
        }
    }

    private fun checkLocation() {
        // High accuracy with a 10-second interval and a 1-second fastest interval defines the
        // settings that must be satisfied.
        val locationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(10L*1000)
            .setFastestInterval(1000)
        val buildLocationRequest = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
        // Shows the enable-location dialog without offering a "never" choice.
        buildLocationRequest.setAlwaysShow(true)

        val task = LocationServices.getSettingsClient(this)
            .checkLocationSettings(buildLocationRequest.build())

        task.addOnCompleteListener { task ->
            try {
                // getResult throws ApiException when the device settings do not meet the request,
                // and returns normally when nothing needs to change.
                task.getResult(ApiException::class.java)
            } catch (exception: ApiException) {
                // Only RESOLUTION_REQUIRED is handled. Other status codes leave the settings as
                // they are and show nothing.
                when (exception.statusCode) {
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                        try {
                            (exception as ResolvableApiException).startResolutionForResult(this, 100)
                        } catch (ignored: IntentSender.SendIntentException) {
                        }
                    }
                }
            }
        }
    }

    private fun callPhone(number:String){
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call, so
        // no call permission is needed.
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
        startActivity(intent)
    }

    private fun initProgressDialog(){
        dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        // The transparent window background lets only the layout's own content show over the map.
        dialog.setContentView(R.layout.progress_dialog)
        val window: Window? = dialog.window
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    override fun setOrderCreated() {
        // The button lambda's dialog parameter is the alert itself and hides the field of the same
        // name, which is closed separately below.
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle("Успешно!")
            .setMessage("Ваш заказ успешно отправлен. Ожидайте звонка от водителя!")
            .setPositiveButton("OK"){ dialog, _ ->
                dialog.dismiss()
            }
            .show()
            dialog.dismiss()
    }

    // map_layout is the root the snackbar is attached to, and the sheet fields stay saved in
    // preferences for a retry.
    override fun setOrderCreateFailed(){
        Snackbar.make(map_layout, "Ошибка отправления заказа. Попробуйте снова!", Snackbar.LENGTH_SHORT)
            .show()
        dialog.dismiss()
    }

    private fun getDeviceToken(){
        // The token arrives after startup. If an order is built before it is saved, getFCMToken
        // returns whatever was stored earlier.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                // A failed fetch leaves any previously saved token in place.
                return@OnCompleteListener
            }
            val token = task.result
            val preferencesManager = PreferencesManager(this)
            preferencesManager.setFCMToken(token.toString())
        })
    }
}
