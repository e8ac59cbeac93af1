/*
 * Derives two night-time marks from a day's prayer times, measuring the night from that day's
 * maghrib to the next day's fajr, which is recomputed with the same coordinates and calculation
 * parameters.
 */
package com.org.jvp7.prayertimes;

import com.batoulapps.adhan.data.CalendarUtil;
import com.batoulapps.adhan.data.DateComponents;

import java.util.Calendar;
import java.util.Date;

public class SunnahTimes {

    public final Date middleOfTheNight;
    public final Date lastThirdOfTheNight;

    public SunnahTimes(PrayerTimes prayerTimes) {
        Date tomorrow = CalendarUtil.add(CalendarUtil.resolveTime(prayerTimes.dateComponents), 1,
                Calendar.DAY_OF_MONTH);
        PrayerTimes tomorrowPrayerTimes = new PrayerTimes(prayerTimes.coordinates,
                DateComponents.from(tomorrow), prayerTimes.calculationParameters);

        // The night runs from today's maghrib to tomorrow's fajr
        int nightDurationInSeconds = (int) ((tomorrowPrayerTimes.fajr.getTime()
                - prayerTimes.maghrib.getTime()) / 1000L);
        // Example: maghrib 18:00 and next fajr 04:30 give 37800 seconds; half is 18900 s, giving
        // 23:15, and two thirds is 25200 s, giving 01:00, each passed through
        // CalendarUtil.roundedMinute.
        this.middleOfTheNight = CalendarUtil.roundedMinute(CalendarUtil.add(prayerTimes.maghrib,
                (int) (nightDurationInSeconds / 2.0), Calendar.SECOND));
        this.lastThirdOfTheNight = CalendarUtil.roundedMinute(CalendarUtil.add(prayerTimes.maghrib,
                (int) (nightDurationInSeconds * (2.0 / 3.0)), Calendar.SECOND));
    }
}
