/*
 * Robolectric tests drive MapsActivity against a MockWebServer, covering launch, the camera's
 * start point, permission requests, the my-location button, sending and validating orders, and the
 * dial sheet. Each test builds the activity through start. start points the api.url system
 * property at the mock server before setup, so orders reach the local server. A permission grant
 * affects the next start, because the activity checks permissions while it is set up. After each
 * launch or click, the helpers idle the main looper so that posted work has run before anything is
 * asserted, such as map delivery and dialog changes.
 */
package kg.android.expresstaxi;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.FirebaseMessaging;
import kg.android.expresstaxi.utils.PreferencesManager;
import kg.android.expresstaxi.view.MapsActivity;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Robolectric's shadow of this manager lets a test set the last known location and switch
     * providers on or off.
     */
    private final LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    private MapsActivity activity;

    @Test
    public void launcherStartsMapsWithMapReadyAndTokenSaved() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("kg.android.expresstaxi");
        assertEquals(MapsActivity.class.getName(), launch.getComponent().getClassName());
        grant(ACCESS_COARSE_LOCATION);
        start();
        assertTrue(map().isMyLocationEnabled());
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(),
                new PreferencesManager(activity).getFCMToken());
    }

    @Test
    public void cameraStartsAtLastKnownLocationElseDefaultPoint() {
        Location location = new Location(GPS_PROVIDER);
        location.setLatitude(42.87);
        location.setLongitude(74.59);
        shadowOf(locations).setLastKnownLocation(GPS_PROVIDER, location);
        grant(ACCESS_COARSE_LOCATION);
        start();
        assertCamera(41.5019446, 71.7170329);
        // Grants add up, so the second start has both permissions.
        grant(ACCESS_FINE_LOCATION);
        start();
        assertCamera(42.87, 74.59);
    }

    @Test
    public void asksForLocationPermissionsOnlyWhenNoneIsGranted() {
        // With nothing granted, starting asks for fine and coarse together under request code 101,
        // and the my-location layer stays off.
        ShadowActivity.PermissionsRequest request = shadowOf(start()).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        assertFalse(map().isMyLocationEnabled());
        grant(ACCESS_COARSE_LOCATION);
        // One granted permission is enough to skip the request. The check reads the new activity's
        // shadow, so null means that this activity asked for nothing.
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void myLocationButtonOpensLocationSettingsOnlyWhenLocationIsOff() throws Exception {
        // With GPS off, the tap leads to a settings check that fails with a resolvable error. The
        // activity starts that resolution under request code 100, and sending it opens the system
        // location settings.
        shadowOf(locations).setProviderEnabled(GPS_PROVIDER, false);
        start();
        tapMyLocationButton();
        ShadowActivity.IntentSenderRequest resolution = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(100, resolution.requestCode);
        // send fires the pending intent, and the application shadow records the result as its next
        // started activity.
        resolution.send();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        // With GPS on, the check passes, so a fresh activity records no intent-sender request.
        shadowOf(locations).setProviderEnabled(GPS_PROVIDER, true);
        start();
        tapMyLocationButton();
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void orderReachesServerFromMapCentreAndIsRemembered() throws Exception {
        // 201 is a 2xx code, so the repository reports success.
        server.enqueue(new MockResponse().setResponseCode(201).setBody("{}"));
        start();
        // The order takes its coordinates from the map centre, so the camera is moved to 42.87,
        // 74.59 before ordering.
        map().moveCamera(CameraUpdateFactory.newCameraPosition(
                CameraPosition.builder().target(new LatLng(42.87, 74.59)).zoom(15f).build()));
        order("Ленина 1", "0555123456");

        // takeRequest waits for the app's POST, so the whole body can be compared. Latitude and
        // longitude are sent as strings, the token is the saved one, and the status is -1.
        RecordedRequest request = server.takeRequest();
        assertEquals("POST /orders {\"address\":\"Ленина 1\",\"phone\":\"0555123456\",\"latitude\":\"42.87\","
                + "\"longitude\":\"74.59\",\"token\":\"" + new PreferencesManager(activity).getFCMToken() + "\",\"status\":-1}",
                request.getMethod() + " " + request.getPath() + " " + request.getBody().readUtf8());
        assertEquals("Успешно!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(activity.dialog.isShowing());

        // Reopening the sheet shows the last address and phone, so the activity keeps the previous
        // order's input.
        Dialog next = openOrderSheet();
        assertEquals("Ленина 1", ((EditText) next.findViewById(R.id.new_order_address_edit)).getText().toString());
        assertEquals("0555123456", ((EditText) next.findViewById(R.id.new_order_phone_edit)).getText().toString());
    }

    @Test
    public void errorAnswerOrNoServerShowsSnackbar() throws Exception {
        // The first attempt gets a 500. The shutdown at the end of that loop pass leaves no server
        // for the second attempt, so it fails to connect. Both attempts must end with the same
        // snackbar and a closed sheet.
        server.enqueue(new MockResponse().setResponseCode(500));
        start();
        for (int attempt = 0; attempt < 2; attempt++) {
            order("Ленина 1", "0555123456");
            TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
            assertEquals("Ошибка отправления заказа. Попробуйте снова!", snackbar.getText().toString());
            assertFalse(activity.dialog.isShowing());
            server.shutdown();
        }
    }

    @Test
    public void invalidInputIsRefusedWithItsMessage() throws Exception {
        start();
        // Each row holds an address, a phone and the expected toast. A 9-digit phone is refused as
        // badly formed, and the 2-letter address ул as too short.
        String[][] cases = {
                {"Ленина 1", "", "Укажите ваш номер телефона!"},
                {"Ленина 1", "055512345", "Неправильный формат номера!"},
                {"", "0555123456", "Укажите ваш адрес!"},
                {"ул", "0555123456", "Адрес должен быть более 2 символов!"}};
        for (String[] input : cases) {
            order(input[0], input[1]);
            assertEquals(input[2], ShadowToast.getTextOfLatestToast());
        }
        // None of the refused inputs may reach the server.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void chosenNumberOpensTheDialer() {
        // The phone button opens a sheet of numbers. Tapping call_phone_2 must start ACTION_DIAL
        // with tel: plus that view's text, and must close the sheet.
        start().findViewById(R.id.phone_fab).performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        TextView number = sheet.findViewById(R.id.call_phone_2);
        number.performClick();
        idle();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + number.getText(), dial.getDataString());
        assertFalse(sheet.isShowing());
    }

    /**
     * Each call replaces activity, so the later helpers act on the newest one. setupActivity runs
     * the activity to its resumed, visible state, and idling then runs whatever setup posted.
     */
    private MapsActivity start() {
        System.setProperty("api.url", server.url("/").toString());
        activity = Robolectric.setupActivity(MapsActivity.class);
        idle();
        return activity;
    }

    /**
     * The grant goes to the application, so it holds for every activity started afterwards.
     */
    private static void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    /**
     * Runs every task queued on the main looper. Map delivery and dialog changes are posted there.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SupportMapFragment mapFragment() {
        return (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
    }

    /**
     * getMapAsync delivers through a posted task, so the looper is idled before the captured map
     * is read. The one-element array lets the lambda store the map.
     */
    private GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        mapFragment().getMapAsync(ready -> map[0] = ready);
        idle();
        return map[0];
    }

    /**
     * Coordinates must match within 1e-9 degrees, and the zoom must be exactly 15.
     */
    private void assertCamera(double latitude, double longitude) {
        CameraPosition camera = map().getCameraPosition();
        assertEquals(latitude, camera.target.latitude, 1e-9);
        assertEquals(longitude, camera.target.longitude, 1e-9);
        assertEquals(15f, camera.zoom, 0f);
    }

    private void tapMyLocationButton() {
        ((ViewGroup) mapFragment().getView()).getChildAt(0).performClick();
        idle();
    }

    /**
     * Returns the most recent dialog, which is the sheet that the order button has just shown.
     */
    private Dialog openOrderSheet() {
        activity.findViewById(R.id.order_taxi_button).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Fills in and submits the sheet. It then waits while the activity's dialog is showing, for up
     * to 500 rounds of 10 ms, about 5 seconds. The looper is idled each round, so a server reply
     * that arrives asynchronously can be handled before the caller asserts.
     */
    private void order(String address, String phone) throws InterruptedException {
        Dialog sheet = openOrderSheet();
        ((EditText) sheet.findViewById(R.id.new_order_address_edit)).setText(address);
        ((EditText) sheet.findViewById(R.id.new_order_phone_edit)).setText(phone);
        sheet.findViewById(R.id.new_order_button).performClick();
        for (int i = 0; i < 500 && activity.dialog.isShowing(); i++) {
            Thread.sleep(10);
            idle();
        }
    }
}
