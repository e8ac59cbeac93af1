/*
 * Walks the first run in order: the main screen with no stored location, the lookup service
 * started by hand, and a simulated GPS fix. It then allows 14 seconds of main-looper time so the
 * screen shows the times, and awaits the geocoder's answer. A widget is then placed on the home
 * screen and its text awaited. Each result is printed rather than asserted.
 */
package com.org.jvp7.prayertimes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The README's start: runs the app on Robolectric, doing only the device's part (permissions, a
 * GPS fix, the geocoder's answer, the battery, the home screen), and prints what the main screen
 * and the widget show. Not part of the test run: `mvn -B -q test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GeocoderShadow.class, WidgetHostShadow.class})
public class StartExample {
    @Test
    public void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Runs the androidx.startup initializers registered under this authority, as a process
        // start would.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.org.jvp7.prayertimes.androidx-startup");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GeocoderShadow.knowPlace(MainActivityTest.LATITUDE, MainActivityTest.LONGITUDE, "Cairo", "Egypt");

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The intent the main screen started for the missing location; the service is run from it
        // by hand, since Robolectric runs no started service.
        Intent lookup = shadowOf(app).getNextStartedService();
        Robolectric.buildService(LocationUpdatesService.class, lookup).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(MainActivityTest.LATITUDE);
        fix.setLongitude(MainActivityTest.LONGITUDE);
        shadowOf(locationManager).simulateLocation(fix);
        // The same 14 seconds that MainActivityTest waits, after which the main screen shows the
        // times for the fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        String address = MainActivityTest.awaitAddress(main.get());
        System.out.println("Main screen for the fix " + MainActivityTest.LATITUDE + ", " + MainActivityTest.LONGITUDE + ":");
        System.out.println(((TextView) main.get().findViewById(R.id.prayers)).getText());
        System.out.println(address);

        WidgetTest.chargeBattery(app);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Creating the widget runs the provider's update. WidgetHostShadow posts the views to the
        // main thread, so the text appears only as the looper is idled.
        int widget = shadowOf(widgets).createWidget(UpdatingWidget.class, R.layout.updating_widget);
        TextView widgetText = shadowOf(widgets).getViewFor(widget).findViewById(R.id.tvWidget);
        // Up to 1000 polls at 10 ms, about ten seconds, before printing whatever text the widget
        // has.
        for (int i = 0; i < 1000 && widgetText.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Widget:");
        System.out.println(widgetText.getText());
    }
}
