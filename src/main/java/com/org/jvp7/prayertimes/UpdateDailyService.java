/*
 * Runs as a short-lived foreground service that recomputes today's prayer times and pushes them to
 * the UpdatingWidget home-screen widget. Each start posts a notification and calls
 * startForeground, then reads the saved coordinates from the mypref preferences. It computes the
 * times with fixed parameters and builds a seven-line text of the date and six times, with digits
 * converted by replaceArabicNumbers. It then rebuilds the widget's RemoteViews with that text,
 * four icons and their broadcast click intents, hands them to AppWidgetManager, and schedules
 * stopSelf 15 seconds later.
 */
package com.org.jvp7.prayertimes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RemoteViews;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.data.DateComponents;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class UpdateDailyService extends Service {
    /**
     * Serves as both the id and the user-visible name of the channel created below, and is given
     * to the API 26+ notification builder.
     */
    public static final String CHANNEL_ID = "ForegroundServiceChannel";

    /**
     * Binding is not supported; the service is only used through start requests.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String input = intent.getStringExtra("inputExtra");
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists only from API 23, hence the split; in both branches FLAG_ONE_SHOT
        // lets the tap that opens MainActivity fire once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this,
                    0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE );
        }else {
            pendingIntent = PendingIntent.getActivity(this,
                    0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        }
        Notification notification;
        // Notification channels and the builder that takes a channel id exist only from API 26,
        // and the channel has to exist before the notification is posted, so it is created first;
        // older versions use the builder without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            notification = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle("\u062c\u0627\u0631\u064a \u062a\u062c\u062f\u064a\u062f \u0627\u0644\u062a\u0627\u0631\u064a\u062e \u0648\u0627\u0644\u0645\u0648\u0627\u0642\u064a\u062a")
                    .setContentText(input)
                    .setSmallIcon(R.drawable.salah)
                    .setContentIntent(pendingIntent)
                    .build();
        }else {
            notification = new Notification.Builder(this)
                    .setContentTitle("\u062c\u0627\u0631\u064a \u062a\u062c\u062f\u064a\u062f \u0627\u0644\u062a\u0627\u0631\u064a\u062e \u0648\u0627\u0644\u0645\u0648\u0627\u0642\u064a\u062a")
                    .setContentText(input)
                    .setSmallIcon(R.drawable.salah)
                    .setContentIntent(pendingIntent)
                    .build();
        }
        // Notification id 1 marks this foreground notification, which stays up until the service
        // stops.
        startForeground(1, notification);
        SharedPreferences prefs = getSharedPreferences("mypref", MODE_PRIVATE);
        // Coordinates are kept as the raw long bits of each double, so they are turned back with
        // longBitsToDouble; a missing key yields 0.0.
        double latitude = Double.longBitsToDouble(prefs.getLong("latitudekey", Double.doubleToLongBits(0.0)));
        double longitude = Double.longBitsToDouble(prefs.getLong("longitudekey", Double.doubleToLongBits(0.0)));
        Coordinates coordinates = new Coordinates(latitude, longitude);
        DateComponents dateComponents = DateComponents.from(new Date());
        // Starts from the EGYPTIAN method, then overrides madhab and the fajr and isha angles, so
        // these three values rather than the method's own shape the result.
        CalculationParameters parameters = CalculationMethod.EGYPTIAN.getParameters();
        parameters.madhab = Madhab.SHAFI;
        parameters.fajrAngle = 19.5;
        parameters.ishaAngle = 17.5;
        DateFormat timeFormat;
        // Times use the device's default locale and time zone in SHORT style; replaceArabicNumbers
        // later changes only ASCII digits, AM, PM and the listed month abbreviations, so other
        // locale output passes through as is.
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        TimeZone timezone = TimeZone.getDefault();
        timeFormat.setTimeZone(timezone);
        PrayerTimes prayerTimes1 = new PrayerTimes(coordinates, dateComponents, parameters);
        Locale loc_ar= new Locale( "ar", "SA" );
        // The date alone is formatted in SHORT style for the ar-SA locale.
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, loc_ar);
        Date today = new Date();
        String todayDateString = df.format(today);
        // Builds seven lines: the date, then a string-resource label plus the formatted time for
        // each of the six PrayerTimes fields from fajr to isha, with each label-and-time pair
        // converted separately.
        String transmissionText = replaceArabicNumbers(todayDateString)+"\n"+
                replaceArabicNumbers(getResources().getString(R.string.fagr)+
                        timeFormat.format(prayerTimes1.fajr))+"\n"+
                replaceArabicNumbers(getResources().getString(R.string.shrouq)+
                        timeFormat.format(prayerTimes1.sunrise))+"\n"+
                replaceArabicNumbers(getResources().getString(R.string.dhohr)+
                        timeFormat.format(prayerTimes1.dhuhr))+"\n"+
                replaceArabicNumbers(getResources().getString(R.string.asr)+
                        timeFormat.format(prayerTimes1.asr))+"\n"+
                replaceArabicNumbers(getResources().getString(R.string.maghreb)+
                        timeFormat.format(prayerTimes1.maghrib))+"\n"+
                replaceArabicNumbers(getResources().getString(R.string.ishaa)+
                        timeFormat.format(prayerTimes1.isha));
        // A fresh RemoteViews is filled with text, icons and click handlers on every run, since
        // updateAppWidget below replaces the widget's whole view set with it.
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.updating_widget);

        rv.setTextViewText(R.id.tvWidget, transmissionText);
        rv.setImageViewResource(R.id.refr, R.drawable.mag);
        rv.setImageViewResource(R.id.plus, R.drawable.magzoomin);
        rv.setImageViewResource(R.id.minus, R.drawable.magzoomout);
        rv.setImageViewResource(R.id.colorsb, R.drawable.magcolors);

        ComponentName watchWidget;
        watchWidget = new ComponentName(getApplicationContext(), UpdatingWidget.class);
        AppWidgetManager mgr = AppWidgetManager.getInstance(getApplicationContext());

        // The four broadcasts to UpdatingWidget differ only by action. PendingIntent matching
        // compares actions but not extras, so even with the shared request code 0 they yield four
        // separate PendingIntents. Equal actions would collapse them into one, and
        // FLAG_UPDATE_CURRENT would overwrite its extras.
        Intent intent_refresh = new Intent(getApplicationContext(), UpdatingWidget.class);
        intent_refresh.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent_refresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, watchWidget);
        Intent intent_add = new Intent(getApplicationContext(), UpdatingWidget.class);
        intent_add.setAction("OnbbClick");
        intent_add.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, watchWidget);
        Intent intent_min = new Intent(getApplicationContext(), UpdatingWidget.class);
        intent_min.setAction("OnmmClick");
        intent_min.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, watchWidget);
        Intent intent_colors = new Intent(getApplicationContext(), UpdatingWidget.class);
        intent_colors.setAction("OncccClick");
        intent_colors.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, watchWidget);
        PendingIntent pendingIntentRefresh;
        PendingIntent pendingIntentZoomIn;
        PendingIntent pendingIntentZoomOut;
        PendingIntent pendingIntentColors;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentRefresh = PendingIntent.getBroadcast(getApplicationContext(), 0,
                    intent_refresh, PendingIntent.FLAG_UPDATE_CURRENT |
                    PendingIntent.FLAG_IMMUTABLE);
            pendingIntentZoomIn = PendingIntent.getBroadcast(getApplicationContext(), 0,
                    intent_add, PendingIntent.FLAG_UPDATE_CURRENT |
                            PendingIntent.FLAG_IMMUTABLE);
            pendingIntentZoomOut = PendingIntent.getBroadcast(getApplicationContext(), 0,
                    intent_min, PendingIntent.FLAG_UPDATE_CURRENT |
                            PendingIntent.FLAG_IMMUTABLE);
            pendingIntentColors = PendingIntent.getBroadcast(getApplicationContext(), 0,
                    intent_colors, PendingIntent.FLAG_UPDATE_CURRENT |
                            PendingIntent.FLAG_IMMUTABLE);
        }else {
            pendingIntentRefresh = PendingIntent.getBroadcast(getApplicationContext(), 0,
                    intent_refresh, PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntentZoomIn = PendingIntent.getBroadcast(getApplicationContext(), 0,
                    intent_add, PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntentZoomOut = PendingIntent.getBroadcast(getApplicationContext(), 0,
                    intent_min, PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntentColors = PendingIntent.getBroadcast(getApplicationContext(), 0,
                    intent_colors, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Each button id is tied to its own broadcast: refresh, zoom in, zoom out and colours.
        rv.setOnClickPendingIntent(R.id.refr, pendingIntentRefresh);
        rv.setOnClickPendingIntent(R.id.plus, pendingIntentZoomIn);
        rv.setOnClickPendingIntent(R.id.minus, pendingIntentZoomOut);
        rv.setOnClickPendingIntent(R.id.colorsb, pendingIntentColors);

        // Addressing by ComponentName applies these views to every placed instance of
        // UpdatingWidget.
        mgr.updateAppWidget(watchWidget, rv);



        // After 15000 ms the main-thread handler calls stopSelf, which also removes the foreground
        // notification. START_NOT_STICKY keeps the system from recreating the service if it is
        // killed before then.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this::stopSelf, 15000);

        return START_NOT_STICKY;
    }

    /**
     * Called only from the API 26 branch yet guarded again; an existing channel with this id is
     * left untouched, so settings already applied to it are kept.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_ID,
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            serviceChannel.setDescription("pr_sr");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                if (manager.getNotificationChannel(CHANNEL_ID) == null){
                    manager.createNotificationChannel(serviceChannel);
                }
            }
        }
    }
    /**
     * Maps ASCII digits to the Arabic-Indic digits U+0660 to U+0669 by value, so 5 becomes U+0665,
     * and AM and PM to single letters, the inverse of the mapping in TextViewWithArabicDigits. The
     * patterns have no regex metacharacters, so each replaceAll is literal, and causeStr must not
     * be null.
     */
    private String replaceArabicNumbers(String causeStr){

        String str = causeStr.replaceAll("0", "\u0660");
        str = str.replaceAll("1", "\u0661");
        str = str.replaceAll("2", "\u0662");
        str = str.replaceAll("3", "\u0663");
        str = str.replaceAll("4", "\u0664");
        str = str.replaceAll("5", "\u0665");
        str = str.replaceAll("6", "\u0666");
        str = str.replaceAll("7", "\u0667");
        str = str.replaceAll("8", "\u0668");
        str = str.replaceAll("9", "\u0669");
        str = str.replaceAll("AM", "\u0635");
        str = str.replaceAll("PM", "\u0645");

        // Three-letter English month abbreviations, where the formatted text contains any, are
        // replaced with fixed Arabic-script strings.
        str = str.replaceAll("Jan", "\u064a\u0646\u0627\u064a\u0631");
        str = str.replaceAll("Feb", "\u0641\u0628\u0631\u0627\u064a\u0631");
        str = str.replaceAll("Mar", "\u0645\u0627\u0631\u0633");
        str = str.replaceAll("Apr", "\u0627\u0628\u0631\u064a\u0644");
        str = str.replaceAll("May", "\u0645\u0627\u064a\u0648");
        str = str.replaceAll("Jun", "\u064a\u0648\u0646\u064a\u0648");
        str = str.replaceAll("Jul", "\u064a\u0648\u0644\u064a\u0648");
        str = str.replaceAll("Aug", "\u0627\u063a\u0633\u0637\u0633");
        str = str.replaceAll("Sep", "\u0633\u0628\u062a\u0645\u0628\u0631");
        str = str.replaceAll("Oct", "\u0627\u0643\u062a\u0648\u0628\u0631");
        str = str.replaceAll("Nov", "\u0646\u0648\u06a8\u0645\u0628\u0631");
        str = str.replaceAll("Dec", "\u062f\u064a\u0633\u0645\u0628\u0631");
        // Drops the literal text null, which string concatenation produces for a null value.
        str = str.replaceAll("null", "");
        str = str.replaceAll(":00", "");
        return str;
    }

}
