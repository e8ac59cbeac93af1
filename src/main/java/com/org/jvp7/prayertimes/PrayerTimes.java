package com.org.jvp7.prayertimes;

import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.data.DateComponents;

import java.util.Date;

/**
 * The day's six times from the adhan library, with the inputs they were computed from, which
 * SunnahTimes reads to work out the next day's fajr.
 */
public class PrayerTimes {
    public final Date fajr;
    public final Date sunrise;
    public final Date dhuhr;
    public final Date asr;
    public final Date maghrib;
    public final Date isha;

    final Coordinates coordinates;
    final DateComponents dateComponents;
    final CalculationParameters calculationParameters;

    public PrayerTimes(Coordinates coordinates, DateComponents date, CalculationParameters params) {
        com.batoulapps.adhan.PrayerTimes times =
                new com.batoulapps.adhan.PrayerTimes(coordinates, date, params);
        this.fajr = times.fajr;
        this.sunrise = times.sunrise;
        this.dhuhr = times.dhuhr;
        this.asr = times.asr;
        this.maghrib = times.maghrib;
        this.isha = times.isha;
        this.coordinates = coordinates;
        this.dateComponents = date;
        this.calculationParameters = params;
    }
}
