/*
 * Shows today's prayer times and a place name for coordinates stored in shared preferences; when
 * permission or coordinates are missing, it asks for location permission or starts
 * LocationUpdatesService instead. onCreate sets up the window and buttons, reads the stored
 * coordinates, then computes the times if both are non-zero and permission is held, or else
 * requests permission or starts the service. After starting the service,
 * onRequestPermissionsResult and the refresh button post a delayed recreate so that onCreate runs
 * again and rereads the preferences. calculatetimes builds the text on the calling thread, looks
 * up the address on a Needle background thread, and posts both results to the UI with
 * runOnUiThread, after replaceArabicNumbers and replaceNull rewrite the text.
 */
package com.org.jvp7.prayertimes;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.data.DateComponents;

import needle.Needle;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MainActivity extends AppCompatActivity {
    ImageView  Refresh , Compasicon, Info ;
    TextView locationText , Prayers  ;
    /**
     * Current coordinates. A value of exactly 0.0 in either one counts as no saved location, which
     * sends onCreate to the service instead of calculatetimes.
     */
    double lati=0.0;
    double longi=0.0;
    protected LocationManager locationManager;
    SharedPreferences sharedpreferences;

    /**
     * Preference file and keys. Each coordinate is stored as the long bits of a double, so
     * anything writing them must use Double.doubleToLongBits under these same keys, or the reads
     * in onCreate decode the wrong value.
     */
    final String mypreference = "mypref";
    final String latitude = "latitudekey";
    final String longitude = "longitudekey";
    /**
     * Carries the delayed recreate calls, which onDestroy drops with the activity.
     */
    final Handler handler = new Handler(Looper.getMainLooper());


    @Override

    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView below, or the framework throws.
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        Window window = this.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        // Lets the layout extend under the status and navigation bars.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS , WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // The check is strictly greater than Q (29), so the bar colours are set only on API 30 and
        // above.
        if (Build.VERSION.SDK_INT >Build.VERSION_CODES.Q ){
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.navstat));
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.navstat));
        }
        setContentView(R.layout.activity_main);
        locationText = findViewById(R.id.address);
        Refresh = findViewById(R.id.refresh);

        Prayers = findViewById(R.id.prayers);
        Info = findViewById(R.id.infobu);
        Compasicon = findViewById(R.id.compassico);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        PackageManager packageManager = getPackageManager();
        boolean gpsFeatureAvailable = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        boolean networkLocationFeatureAvailable = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);

        boolean gpsServiceEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkLocationServiceEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        boolean sensoraccelerometer = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        boolean sensormagnetic = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);

        // The compass needs both an accelerometer and a compass feature. Missing either one hides
        // the icon entirely instead of showing it disabled.
        if (!sensoraccelerometer || !sensormagnetic){
            Compasicon.setVisibility(View.GONE);
        }else {
          Compasicon.setVisibility(View.VISIBLE);
          boolean fineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
          boolean coarseLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            // The compass is enabled only when fine or coarse location is granted and a location
            // provider is present and switched on.
            boolean locationPermission = fineLocationPermission || coarseLocationPermission;
            boolean locationServiceEnabled =  locationManager !=null && (gpsFeatureAvailable || networkLocationFeatureAvailable) && (gpsServiceEnabled || networkLocationServiceEnabled);

            Compasicon.setEnabled(locationPermission && locationServiceEnabled);
        }
        sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
        // Missing keys default to the bits of 0.0, so a first launch reads 0.0 for both
        // coordinates.
        lati = Double.longBitsToDouble(sharedpreferences.getLong(latitude, Double.doubleToLongBits(0.0)));
        longi = Double.longBitsToDouble(sharedpreferences.getLong(longitude, Double.doubleToLongBits(0.0)));

        // When neither location permission is held, a rationale dialog is shown if the system asks
        // for one; otherwise both permissions are requested under code 101, whose result
        // onRequestPermissionsResult handles.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)){
                showDialog();

            }else {
                ActivityCompat.requestPermissions(this,  new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION
                }, 101);
            }
        }else{
            // On API 33 and up, missing notification permission is asked for; the times below are
            // shown, or the location service started, either way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS ) != PackageManager.PERMISSION_GRANTED) {
                // Additional rationale should be displayed
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                         // Request code 2 gets no handling in onRequestPermissionsResult beyond
                         // the super call, so whether notifications are granted does not change
                         // what this screen shows.
                         runOnUiThread(() -> {

                             AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                             builder.setCancelable(true);
                             builder.setMessage("\u0625\u0638\u0647\u0627\u0631 \u0627\u0644\u0625\u0639\u0644\u0627\u0645\u0627\u062a \u0636\u0631\u0648\u0631\u0649 \u0645\u0646 \u0623\u0646\u062f\u0631\u0648\u064a\u062f \u0644\u0625\u062e\u0628\u0627\u0631\u0643 \u0628\u0623\u0646 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u064a\u064f\u062d\u062f\u062b \u0627\u0644\u0645\u0648\u0627\u0642\u064a\u062a, \u064a\u0638\u0647\u0631 \u0627\u0644\u0625\u0639\u0644\u0627\u0645 \u0645\u0631\u0629 \u0648\u0627\u062d\u062f\u0629 \u0628\u0639\u062f \u0627\u0644\u0633\u0627\u0639\u0629 12 \u0635\u0628\u0627\u062d\u0627 \u062b\u0645 \u064a\u062e\u062a\u0641\u064a \u062a\u0644\u0642\u0627\u0626\u064a\u0627 \u0628\u0639\u062f \u0627\u0644\u062a\u062d\u062f\u064a\u062b.");
                             // The dialog's only button sends the request. Because the dialog is
                             // cancelable, dismissing it skips the request.
                             builder.setPositiveButton("\u062e\u0631\u0648\u062c", (dialogInterface, i) ->
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2));
                             AlertDialog dialog = builder.create();
                             dialog.show();
                            });
                  }    else {
                             runOnUiThread(() -> ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2) );
                         }
            }
                // Example: a stored latitude of 30.0 with a longitude of 0.0 still takes this
                // branch, since either zero counts as unset.
                if (lati == 0.0 || longi == 0.0) {
                    Toast.makeText(this, "\u062c\u0627\u0631\u064a \u062a\u062d\u062f\u064a\u062f \u0627\u0644\u0645\u0648\u0642\u0639 \u0644\u062d\u0633\u0627\u0628 \u0623\u0648\u0642\u0627\u062a \u0627\u0644\u0635\u0644\u0627\u0629, \u062a\u0623\u0643\u062f \u0627\u0646 \u062e\u062f\u0645\u0629 \u062a\u062d\u062f\u064a\u062f \u0627\u0644\u0645\u0648\u0642\u0639 \u0645\u0641\u0639\u0644\u0629 \u0639\u0644\u0649 \u062c\u0647\u0627\u0632\u0643.", Toast.LENGTH_LONG).show();
                    // After the service starts, a recreate is posted 14 seconds later so that
                    // onCreate rereads the preferences. If both coordinates are still unset then,
                    // this branch runs again and schedules another recreate.
                    Intent intent = new Intent(this, LocationUpdatesService.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        startForegroundService(intent);
                    }else
                        startService(intent);
                    // Restart the activity after 14 seconds
                    handler.postDelayed(() -> recreate(), 14000);
                }else {
                    lati = Double.longBitsToDouble(sharedpreferences.getLong(latitude, Double.doubleToLongBits(0.0)));
                    longi = Double.longBitsToDouble(sharedpreferences.getLong(longitude, Double.doubleToLongBits(0.0)));
                    // Reached only when location permission is held and both coordinates are
                    // non-zero.
                    calculatetimes(lati, longi);
                }
        }

         // Both the compass and info buttons start the next screen and then call finish(), which
         // removes this activity instead of leaving it beneath.
         Compasicon.setOnClickListener(view -> {
             startActivity(new Intent(this, CompassActivity.class));
             finish();
         });
         Info.setOnClickListener(view -> {
             startActivity(new Intent(getApplicationContext(), AboutApp.class));
             finish();
         });
        // Refresh repeats the permission check. With permission held, it always restarts the
        // service and the recreate cycle, even when coordinates are already stored.
        Refresh.setOnClickListener(view -> {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showDialog();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION
                    }, 101);
                }
            } else {
                Toast.makeText(this, "\u062c\u0627\u0631\u064a \u062a\u062d\u062f\u064a\u062f \u0627\u0644\u0645\u0648\u0642\u0639 \u0644\u062d\u0633\u0627\u0628 \u0623\u0648\u0642\u0627\u062a \u0627\u0644\u0635\u0644\u0627\u0629, \u062a\u0623\u0643\u062f \u0627\u0646 \u062e\u062f\u0645\u0629 \u062a\u062d\u062f\u064a\u062f \u0627\u0644\u0645\u0648\u0642\u0639 \u0645\u0641\u0639\u0644\u0629 \u0639\u0644\u0649 \u062c\u0647\u0627\u0632\u0643.", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(this, LocationUpdatesService.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    startForegroundService(intent);
                }else
                    startService(intent);
                 // Restart the activity after 14 seconds
                    handler.postDelayed(() -> recreate(), 14000);
            }
        });
        // On API 33 and above, back navigation is routed to onBackPressed through the back
        // dispatcher at default priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::onBackPressed
            );
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending recreate posts so that none runs after this activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location request is handled here; the notification request (code 2) passes only
        // to super.
        if (requestCode == 101) {
         // Fine location comes first and coarse second in every code-101 request here; newer
         // Android lets the user grant approximate (coarse) location alone, which is enough.
         if (grantResults.length <= 0 || (grantResults[0] != PackageManager.PERMISSION_GRANTED && (grantResults.length < 2 || grantResults[1] != PackageManager.PERMISSION_GRANTED))) {
            showDialog();
          }else {
             runOnUiThread(() -> Toast.makeText(this, "\u062c\u0627\u0631\u064a \u062a\u062d\u062f\u064a\u062f \u0627\u0644\u0645\u0648\u0642\u0639 \u0644\u062d\u0633\u0627\u0628 \u0623\u0648\u0642\u0627\u062a \u0627\u0644\u0635\u0644\u0627\u0629, \u062a\u0623\u0643\u062f \u0627\u0646 \u062e\u062f\u0645\u0629 \u062a\u062d\u062f\u064a\u062f \u0627\u0644\u0645\u0648\u0642\u0639 \u0645\u0641\u0639\u0644\u0629 \u0639\u0644\u0649 \u062c\u0647\u0627\u0632\u0643.", Toast.LENGTH_SHORT).show());
             // Permission is checked again before the service starts. With neither permission
             // held, it returns without starting the service or scheduling a recreate.
             if (ActivityCompat.checkSelfPermission(this , android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this , android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                 return;
             }
                 // Same start-and-recreate sequence as in onCreate, but with a 15-second delay.
                 Intent intent = new Intent(this, LocationUpdatesService.class);
                 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                     startForegroundService(intent);
                 }else
                     startService(intent);

             // Restart the activity after 15 seconds
             handler.postDelayed(() -> recreate(), 15000);
         }
        }
    }
    /**
     * The button re-requests both location permissions under code 101, so a grant flows back
     * through onRequestPermissionsResult. Cancelling leaves the screen without times until refresh
     * or the next launch.
     */
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setCancelable(true);
        builder.setTitle("\u0627\u0644\u0633\u0645\u0627\u062d \u0644\u0644\u062a\u0637\u0628\u064a\u0642 \u0628\u062a\u062d\u062f\u064a\u062f \u0627\u0644\u0645\u0648\u0642\u0639.");
        builder.setMessage("\u064a\u062d\u062a\u0627\u062c \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0627\u0644\u0627\u0630\u0646 \u0628\u062a\u062d\u062f\u064a\u062f \u0645\u0648\u0642\u0639 \u062c\u0647\u0627\u0632\u0643 \u0644\u0643\u064a \u064a\u0633\u062a\u0637\u064a\u0639 \u062d\u0633\u0627\u0628 \u0627\u0648\u0642\u0627\u062a \u0627\u0644\u0635\u0644\u0627\u0629 \u0644\u0645\u0643\u0627\u0646 \u0627\u0644\u062c\u0647\u0627\u0632 \u0627\u0644\u062d\u0627\u0644\u064a.") ;
        builder.setPositiveButton(getResources().getString(R.string.agree), (dialog, which) ->
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION
                }, 101));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Produces seven lines: the date, then fajr, sunrise, dhuhr, asr, maghrib and isha for today
     * at the given coordinates. The place name is resolved separately in the background.
     */
    private void calculatetimes(double latitudeValue, double longitudeValue) {
        Coordinates coordinates = new Coordinates(latitudeValue, longitudeValue);

        DateComponents date = DateComponents.from(new Date());

        // Starts from the EGYPTIAN preset, then overrides the madhab to SHAFI and sets the fajr
        // and isha angles to 19.5 and 17.5 degrees.
        CalculationParameters params = CalculationMethod.EGYPTIAN.getParameters();
        params.madhab = Madhab.SHAFI;
        params.fajrAngle = 19.5;
        params.ishaAngle = 17.5;
        // Times use the device's default time zone in short time style, while the date line uses
        // the ar-SA locale's short date style.
        DateFormat outputFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        outputFormat.setTimeZone(TimeZone.getDefault());
        PrayerTimes prayerTimes = new PrayerTimes(coordinates, date, params);
        Locale locale = new Locale("ar", "SA");

        Date date1= new Date();
        // Each label-and-time pair passes through replaceArabicNumbers. For example, a time of
        // "5:07 AM" has 5, 0 and 7 each swapped for its mapped character, and "AM" replaced by its
        // single mapped character.
        String timesText=replaceArabicNumbers(DateFormat.getDateInstance(DateFormat.SHORT, locale).format(date1)) + "\n" + replaceArabicNumbers(getResources().getString(R.string.fagr) + outputFormat.format(prayerTimes.fajr)) + "\n" +
                replaceArabicNumbers(getResources().getString(R.string.shrouq) + outputFormat.format(prayerTimes.sunrise)) + "\n" +
                replaceArabicNumbers(getResources().getString(R.string.dhohr) + outputFormat.format(prayerTimes.dhuhr)) + "\n" +
                replaceArabicNumbers(getResources().getString(R.string.asr) + outputFormat.format(prayerTimes.asr)) + "\n" +
                replaceArabicNumbers(getResources().getString(R.string.maghreb) + outputFormat.format(prayerTimes.maghrib)) + "\n" +
                replaceArabicNumbers(getResources().getString(R.string.ishaa) + outputFormat.format(prayerTimes.isha));
        // When already on the UI thread, as when called from onCreate, runOnUiThread runs the
        // update immediately.
        runOnUiThread(() -> Prayers.setText(timesText));

        // The geocoder call can block, so it runs on a Needle background thread. It reads the
        // fields lati and longi, which hold the same values onCreate passed in.
        Needle.onBackgroundThread().execute(() -> {
            // If the device has no geocoder, the address text stays unchanged.
            if (Geocoder.isPresent()) {
                try {
                    Geocoder geocoder = new Geocoder(MainActivity.this, Locale.getDefault());
                    List<Address> addresses = null;
                    try {
                        // An IOException leaves addresses null, which skips the update. The outer
                        // catch absorbs any other exception from the lookup or from reading the
                        // first address.
                        addresses = geocoder.getFromLocation(lati, longi, 1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (addresses != null) {
                        // Joins the first three lines of the first address. A missing line is
                        // concatenated as the text "null", which replaceNull strips out.
                        String concatenate = addresses.get(0).getAddressLine(0) + ", " + addresses.get(0).getAddressLine(1) + ", "
                                + addresses.get(0).getAddressLine(2);

                        runOnUiThread(() ->
                                locationText.setText(replaceNull(concatenate))
                        );
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Each replaceAll call takes a regex, but every pattern here is plain text, so each match is
     * literal. The digits are replaced first, then AM/PM and the three-letter English month
     * abbreviations, and finally the text "null" and ":00" are removed.
     */
    public String replaceArabicNumbers(String splitter){
        return splitter.replaceAll("0", "\u0660")
                .replaceAll("1", "\u0661")
                .replaceAll("2", "\u0662")
                .replaceAll("3", "\u0663")
                .replaceAll("4", "\u0664")
                .replaceAll("5", "\u0665")
                .replaceAll("6", "\u0666")
                .replaceAll("7", "\u0667")
                .replaceAll("8", "\u0668")
                .replaceAll("9", "\u0669")
                .replaceAll("AM","\u0635")
                .replaceAll("PM","\u0645")
                .replaceAll("Jan","\u064a\u0646\u0627\u064a\u0631")
                .replaceAll("Feb","\u0641\u0628\u0631\u0627\u064a\u0631")
                .replaceAll("Mar","\u0645\u0627\u0631\u0633")
                .replaceAll("Apr","\u0627\u0628\u0631\u064a\u0644")
                .replaceAll("May","\u0645\u0627\u064a\u0648")
                .replaceAll("Jun","\u064a\u0648\u0646\u064a\u0648")
                .replaceAll("Jul","\u064a\u0648\u0644\u064a\u0648")
                .replaceAll("Aug","\u0627\u063a\u0633\u0637\u0633")
                .replaceAll("Sep","\u0633\u0628\u062a\u0645\u0628\u0631")
                .replaceAll("Oct","\u0627\u0643\u062a\u0648\u0628\u0631")
                .replaceAll("Nov","\u0646\u0648\u06a8\u0645\u0628\u0631")
                .replaceAll("Dec","\u062f\u064a\u0633\u0645\u0628\u0631")
                .replaceAll("null","")
                .replaceAll(":00","");
    }
    /**
     * Removes the text "null", then turns the comma runs this leaves behind into a period. For
     * example, "Street, null, null" becomes "Street, , " and then "Street. ".
     */
    public String replaceNull(String concatenate){
        return   concatenate.replaceAll("null","")
                .replaceAll(", ,",".")
                .replaceAll(",,",".")
                .replaceAll(", ,",".")
                .replaceAll("\u060c\u060c"," .");
    }
}
