/*
 * Builds a date line and then one line per time, each label directly followed by its time. Every
 * part goes through arabic(), so the text has the same form as what the screens display.
 */
package com.org.jvp7.prayertimes;

import android.content.Context;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.data.DateComponents;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Today's date and six times for a place, straight from the adhan library (Egyptian method, Fajr
 * 19.5, Isha 17.5, Shafi), in Arabic-Indic digits: what the main screen and the widget must show.
 */
final class ExpectedTimes {
    static String text(Context context, double latitude, double longitude) {
        CalculationParameters params = CalculationMethod.EGYPTIAN.getParameters();
        params.madhab = Madhab.SHAFI;
        params.fajrAngle = 19.5;
        params.ishaAngle = 17.5;
        com.batoulapps.adhan.PrayerTimes times = new com.batoulapps.adhan.PrayerTimes(
                new Coordinates(latitude, longitude), DateComponents.from(new Date()), params);
        // Labels and times are paired by index, so both arrays must keep the same order.
        int[] names = {R.string.fagr, R.string.shrouq, R.string.dhohr, R.string.asr, R.string.maghreb, R.string.ishaa};
        Date[] dates = {times.fajr, times.sunrise, times.dhuhr, times.asr, times.maghrib, times.isha};
        // The date uses the Saudi Arabic locale; any digits it gives outside ASCII pass through
        // arabic() unchanged, since only '0' to '9' are mapped.
        StringBuilder text = new StringBuilder(arabic(
                DateFormat.getDateInstance(DateFormat.SHORT, new Locale("ar", "SA")).format(new Date())));
        for (int i = 0; i < names.length; i++) {
            // Times are formatted in the JVM's default locale, so the expected text depends on it;
            // only ASCII digits and AM/PM are rewritten afterwards.
            text.append('\n').append(context.getString(names[i]))
                    .append(arabic(DateFormat.getTimeInstance(DateFormat.SHORT).format(dates[i])));
        }
        return text.toString();
    }

    private static String arabic(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Each ASCII digit moves to the Arabic-Indic block by offset, so '7' becomes U+0667.
            // AM and PM then become single letters, the pair that TextViewWithArabicDigits turns
            // back, as ScreensTest shows.
            out.append(c >= '0' && c <= '9' ? (char) (c - '0' + '\u0660') : c);
        }
        return out.toString().replace("AM", "\u0635").replace("PM", "\u0645");
    }
}
