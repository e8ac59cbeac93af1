/*
 * Computes the day's prayer times for the saved location and redraws the widget with them, run by
 * WorkManager as the periodic job that UpdatingWidget enqueues. doWork reads the coordinates and
 * computes the six times with fixed angle settings. It builds a label-plus-time line for each,
 * converts digits and English markers with replaceArabicNumbers, and sets the text. It also wires
 * the refresh, plus, minus and color buttons to broadcasts back to UpdatingWidget, whose onReceive
 * handles them, then pushes one full update to every instance of the provider.
 */
package com.org.jvp7.prayertimes;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.data.DateComponents;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WorkerforQ extends Worker {

    /**
     * Key of the single output value; it only reports completion.
     */
    private static final String WORK_RESULT = "work_result";
    private final Context mcontext;


    public WorkerforQ(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mcontext=context;
    }

    @NonNull
    @Override
    public Result doWork() {
        SharedPreferences mysharedp = mcontext.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        // Coordinates are stored as the raw long bits of a double, so they are decoded with
        // longBitsToDouble; when a key is missing, the default decodes to 0.0.
        double latitude =  Double.longBitsToDouble(mysharedp.getLong("latitudekey",Double.doubleToLongBits(0)));
        double longitude =Double.longBitsToDouble(mysharedp.getLong("longitudekey",Double.doubleToLongBits(0)));

        Coordinates coordinates = new Coordinates(latitude, longitude);
        DateComponents dateComponents = DateComponents.from(new Date());
        // Starts from the Egyptian method's parameters, then overrides the madhab and both
        // twilight angles: 19.5 degrees for Fajr and 17.5 for Isha.
        CalculationParameters params = CalculationMethod.EGYPTIAN.getParameters();

        params.madhab = Madhab.SHAFI;
        params.fajrAngle = 19.5;
        params.ishaAngle = 17.5;
        // SHORT time style in the device's default locale and time zone, for example "5:30 PM" in
        // an English locale; replaceArabicNumbers then rewrites it.
        DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT);
        formatter.setTimeZone(TimeZone.getDefault());
        PrayerTimes prayerTimes = new PrayerTimes(coordinates, dateComponents, params);
        String widgetText;
        String strFajr;
        String strSunrise;
        String strDuhr;
        String strAsr;
        String strMaghreb;
        String strIsha;
        // Only the date line uses the ar-SA locale; the six times use the default-locale
        // formatter.
        Locale locale = new Locale("ar", "SA");
        Date date = new Date();
        // Each line is a label from resources followed directly by the formatted time; for
        // example, label + "5:30 PM" becomes label + "٥:٣٠ م" after conversion.
        strFajr = mcontext.getResources().getString(R.string.fagr)+ formatter.format(prayerTimes.fajr);
        strFajr=replaceArabicNumbers(strFajr);
        strSunrise = mcontext.getResources().getString(R.string.shrouq)+formatter.format(prayerTimes.sunrise);
        strSunrise=replaceArabicNumbers(strSunrise);
        strDuhr = mcontext.getResources().getString(R.string.dhohr)+ formatter.format(prayerTimes.dhuhr);
        strDuhr=replaceArabicNumbers(strDuhr);
        strAsr = mcontext.getResources().getString(R.string.asr)+ formatter.format(prayerTimes.asr);
        strAsr=replaceArabicNumbers(strAsr);
        strMaghreb = mcontext.getResources().getString(R.string.maghreb)+formatter.format(prayerTimes.maghrib);
        strMaghreb=replaceArabicNumbers(strMaghreb);
        strIsha = mcontext.getResources().getString(R.string.ishaa)+formatter.format(prayerTimes.isha);
        strIsha=replaceArabicNumbers(strIsha);

        // Seven newline-separated lines: the date, then Fajr, sunrise, Dhuhr, Asr, Maghrib and
        // Isha.
        widgetText=replaceArabicNumbers(DateFormat.getDateInstance(DateFormat.SHORT,locale).format(date))+"\n"+strFajr+"\n"+strSunrise+"\n"+strDuhr+"\n"+strAsr+"\n"+strMaghreb+"\n"+strIsha;
        // The full update at the end replaces the widget's views, so a size or background set by
        // UpdatingWidget's partial updates is not carried into it.
        RemoteViews remoteViews = new RemoteViews(mcontext.getPackageName(), R.layout.updating_widget);

            remoteViews.setTextViewText(R.id.tvWidget, widgetText);

            remoteViews.setImageViewResource(R.id.refr, R.drawable.mag);


                final ComponentName thisWidget = new ComponentName(getApplicationContext(),
                        UpdatingWidget.class);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

                // The refresh button broadcasts ACTION_APPWIDGET_UPDATE to
                // UpdatingWidget.onReceive, which re-arms the alarm and re-enqueues this work.
                Intent intent = new Intent(getApplicationContext(), UpdatingWidget.class);
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, thisWidget);


            // The plus, minus and color intents carry custom actions that UpdatingWidget.onReceive
            // matches by string, so renaming one means changing both sides.
            Intent intent1 = new Intent(getApplicationContext(), UpdatingWidget.class);
                intent1.setAction("OnbbClick");
              intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, thisWidget);


            Intent intent2 = new Intent(getApplicationContext(), UpdatingWidget.class);
                intent2.setAction("OnmmClick");
                intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, thisWidget);

                Intent intent3 = new Intent(getApplicationContext(), UpdatingWidget.class);
                intent3.setAction("OncccClick");
                intent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, thisWidget);

            // All four PendingIntents use request code 0 and the same target. They stay distinct
            // only because their actions differ: PendingIntent identity compares intents with
            // filterEquals, which ignores extras.
            PendingIntent pendingIntent;

            // FLAG_IMMUTABLE exists from API 23 (M), so earlier devices get FLAG_UPDATE_CURRENT
            // alone, which refreshes the extras of a matching PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            }

            PendingIntent bbPendingIntent;


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                bbPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT |PendingIntent.FLAG_IMMUTABLE);
            }else {
                bbPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

            }

            PendingIntent mmPendingIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                mmPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT |PendingIntent.FLAG_IMMUTABLE);
            }else {
                mmPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

            }

            PendingIntent cccPendingIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                cccPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent3, PendingIntent.FLAG_UPDATE_CURRENT |PendingIntent.FLAG_IMMUTABLE);
            }else {
                cccPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent3, PendingIntent.FLAG_UPDATE_CURRENT);

            }


                // The click intents are attached on every run because the full update below
                // replaces any the widget held before.
                remoteViews.setOnClickPendingIntent(R.id.refr, pendingIntent);
                remoteViews.setOnClickPendingIntent(R.id.plus, bbPendingIntent);
                remoteViews.setOnClickPendingIntent(R.id.minus, mmPendingIntent);
                remoteViews.setOnClickPendingIntent(R.id.colorsb, cccPendingIntent);
            appWidgetManager.updateAppWidget(thisWidget, remoteViews);



        // The only return reports success, so WorkManager keeps the normal six-hour period and
        // applies no retry backoff.
        return Result.success(
                new Data.Builder()
                        .putString(WORK_RESULT, "Jobs Finished")
                        .build());

        }




    /**
     * Applies the replacements in order with replaceAll; no pattern contains a regex
     * metacharacter, so each acts as a literal swap. Digits go first, then AM/PM, then English
     * month abbreviations become the given strings. For example, "10:05 AM" becomes "١٠:٠٥ ص".
     */
    private String replaceArabicNumbers(String string){

        return string.replaceAll("0","٠")
                .replaceAll("1","١")
                .replaceAll("2","٢")
                .replaceAll("3","٣")
                .replaceAll("4","٤")
                .replaceAll("5","٥")
                .replaceAll("6","٦")
                .replaceAll("7","٧")
                .replaceAll("8","٨")
                .replaceAll("9","٩")
                .replaceAll("AM","ص")
                .replaceAll("PM","م")
                .replaceAll("Jan","يناير")
                .replaceAll("Feb","فبراير")
                .replaceAll("Mar","مارس")
                .replaceAll("Apr","ابريل")
                .replaceAll("May","مايو")
                .replaceAll("Jun","يونيو")
                .replaceAll("Jul","يوليو")
                .replaceAll("Aug","اغسطس")
                .replaceAll("Sep","سبتمبر")
                .replaceAll("Oct","اكتوبر")
                .replaceAll("Nov","\u0646\u0648\u06a8\u0645\u0628\u0631")
                .replaceAll("Dec","ديسمبر")
                .replaceAll("null","")
                .replaceAll(":00","");
    }

}
