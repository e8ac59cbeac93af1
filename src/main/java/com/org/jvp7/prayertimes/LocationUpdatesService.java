package com.org.jvp7.prayertimes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

/**
 * Started by MainActivity when no location is stored, or on its refresh button. It runs in the
 * foreground, takes the first fix from the enabled providers, stores it in "mypref" as the long
 * bits of each coordinate, the form that every reader expects, and stops itself.
 */
public class LocationUpdatesService extends Service implements LocationListener {
    private LocationManager locationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel of UpdateDailyService; creating it again leaves an existing one as it is.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    UpdateDailyService.CHANNEL_ID, UpdateDailyService.CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, UpdateDailyService.CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        startForeground(2, builder.setContentTitle(getString(R.string.locating))
                .setSmallIcon(R.drawable.salah)
                .build());
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        locationManager.removeUpdates(this);
        getSharedPreferences("mypref", MODE_PRIVATE).edit()
                .putLong("latitudekey", Double.doubleToLongBits(location.getLatitude()))
                .putLong("longitudekey", Double.doubleToLongBits(location.getLongitude()))
                .apply();
        stopSelf();
    }

    // Abstract in LocationListener before API 30.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
