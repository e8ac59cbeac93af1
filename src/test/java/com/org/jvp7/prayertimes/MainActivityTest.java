/*
 * Robolectric tests of the main screen's start-up paths: stored coordinates, none, a zero
 * coordinate, refused or partial permissions, and the compass and info icons. Each test first sets
 * up the device's part (permissions, stored preferences, providers, features, the geocoder's
 * place) and only then builds MainActivity, because the activity reads these while it is created.
 * Lookups are checked through the service intents that the shadow application records. Each
 * getNextStartedService call consumes one of them.
 */
package com.org.jvp7.prayertimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class MainActivityTest {
    /**
     * Coordinates shared with ScreensTest and StartExample.
     */
    static final double LATITUDE = 30.0444;
    static final double LONGITUDE = 31.2357;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this LocationManager is shared with the activity and the service, so providers
     * enabled and fixes simulated here reach them.
     */
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    private void grantAll() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Writes in the same long-bits form as LocationUpdatesService. commit returns only once the
     * values are stored, so an activity built right after reads them.
     */
    static void store(Context context, double latitude, double longitude) {
        context.getSharedPreferences("mypref", Context.MODE_PRIVATE).edit()
                .putLong("latitudekey", Double.doubleToLongBits(latitude))
                .putLong("longitudekey", Double.doubleToLongBits(longitude)).commit();
    }

    private static String prayers(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.prayers)).getText().toString();
    }

    /** The place name, which MainActivity looks up on a background thread and posts back. */
    static String awaitAddress(MainActivity activity) throws InterruptedException {
        TextView address = activity.findViewById(R.id.address);
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so
        // the posted result can run. It returns an empty string if no address arrived.
        for (int i = 0; i < 500 && address.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return address.getText().toString();
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // Turns the component's class name back into a class so assertEquals compares classes;
            // a name that does not load fails the test.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void showsTodaysTimesAndPlaceForStoredCoordinates() throws InterruptedException {
        grantAll();
        store(app, LATITUDE, LONGITUDE);
        GeocoderShadow.knowPlace(LATITUDE, LONGITUDE, "Cairo", "Egypt");

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(ExpectedTimes.text(activity, LATITUDE, LONGITUDE), prayers(activity));
        // Each address line is followed by a comma and a space, the last one included.
        assertEquals("Cairo, Egypt, ", awaitAddress(activity));
        // Stored coordinates mean no lookup is started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutStoredLocationLooksItUpAndShowsTimesAfterRecreate() {
        grantAll();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // With no stored location the activity shows a toast and leaves the times empty until a
        // fix arrives.
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals("", prayers(controller.get()));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationUpdatesService.class, classOf(started));
        // Robolectric does not run started services, so the test builds the service from the
        // recorded intent and delivers the start command itself.
        LocationUpdatesService service = Robolectric.buildService(LocationUpdatesService.class, started)
                .create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LATITUDE);
        fix.setLongitude(LONGITUDE);
        shadowOf(locationManager).simulateLocation(fix);
        // The service listens on the main looper, so idling it delivers the fix, which stores the
        // coordinates and stops the service.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(Double.doubleToLongBits(LATITUDE),
                app.getSharedPreferences("mypref", Context.MODE_PRIVATE).getLong("latitudekey", 0));

        // The test expects the activity the controller now holds to show the times for the new fix
        // within 14 seconds, without being set up again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(ExpectedTimes.text(app, LATITUDE, LONGITUDE), prayers(controller.get()));
    }

    @Test
    public void eitherCoordinateAtZeroOrTheRefreshButtonStartsTheLookup() {
        grantAll();
        store(app, LATITUDE, 0.0);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("", prayers(activity));
        // That intent is consumed here, so the check after the second setup sees only what that
        // activity starts.
        assertEquals(LocationUpdatesService.class, classOf(shadowOf(app).getNextStartedService()));

        store(app, LATITUDE, LONGITUDE);
        activity = Robolectric.setupActivity(MainActivity.class);
        assertNull(shadowOf(app).getNextStartedService());
        // The refresh button starts the lookup even though both coordinates are stored.
        activity.findViewById(R.id.refresh).performClick();
        assertEquals(LocationUpdatesService.class, classOf(shadowOf(app).getNextStartedService()));
    }

    @Test
    public void asksForLocationExplainsARefusalAndLooksUpOnGrant() {
        // No permissions are granted in this test, so the activity asks for them with request code
        // 101.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);

        // When both are refused, the activity shows an explaining dialog, and its positive button
        // asks again with the same code.
        activity.onRequestPermissionsResult(101, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(request, again);
        assertEquals(101, again.requestCode);

        // Newer Android lets the user grant approximate location alone, which is enough.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(101, again.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(LocationUpdatesService.class, classOf(shadowOf(app).getNextStartedService()));
        // The test expects the activity to be replaced between 14 and 15 seconds after the grant:
        // it is still the same instance at 14 seconds and a new one at 15.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertSame(activity, controller.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotSame(activity, controller.get());
    }

    @Test
    public void withLocationButNoNotificationPermissionAsksForItAndShowsTheTimes() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        store(app, LATITUDE, LONGITUDE);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Notifications are asked for separately, with request code 2, and the times are shown
        // without waiting for the answer.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(ExpectedTimes.text(activity, LATITUDE, LONGITUDE), prayers(activity));
    }

    @Test
    public void compassIconNeedsBothSensorsAndIsEnabledWithPermissionAndProvider() {
        // Approximate location alone is enough.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        store(app, LATITUDE, LONGITUDE);
        PackageManager packageManager = app.getPackageManager();
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        // With an accelerometer but no compass feature, the icon is hidden.
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.GONE, activity.findViewById(R.id.compassico).getVisibility());

        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        // With both sensors present but no enabled provider, the icon is shown yet disabled.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        activity = Robolectric.setupActivity(MainActivity.class);
        View icon = activity.findViewById(R.id.compassico);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertFalse(icon.isEnabled());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity = Robolectric.setupActivity(MainActivity.class);
        icon = activity.findViewById(R.id.compassico);
        assertTrue(icon.isEnabled());
        // Clicking starts CompassActivity and finishes the main screen.
        icon.performClick();
        assertEquals(CompassActivity.class, classOf(shadowOf(activity).getNextStartedActivity()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoIconOpensAboutAndBackReturnsToMain() {
        grantAll();
        store(app, LATITUDE, LONGITUDE);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // As with the compass icon, the main screen finishes when About opens.
        activity.findViewById(R.id.infobu).performClick();
        assertEquals(AboutApp.class, classOf(shadowOf(app).getNextStartedActivity()));
        assertTrue(activity.isFinishing());

        AboutApp about = Robolectric.setupActivity(AboutApp.class);
        about.onBackPressed();
        assertEquals(MainActivity.class, classOf(shadowOf(about).getNextStartedActivity()));
        assertTrue(about.isFinishing());
    }
}
