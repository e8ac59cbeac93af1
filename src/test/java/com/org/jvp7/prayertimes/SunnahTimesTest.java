package com.org.jvp7.prayertimes;

import static org.junit.Assert.assertEquals;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.data.DateComponents;

import org.junit.Test;

public class SunnahTimesTest {
    @Test
    public void splitsTheNightFromMaghribToTomorrowsFajrToTheMinute() {
        // Damascus: a night of 746 minutes, whose half and two thirds fall clear of the half
        // minute, where rounding would turn on the clock's milliseconds.
        Coordinates damascus = new Coordinates(33.5138, 36.2765);
        DateComponents date = new DateComponents(2026, 12, 31);
        CalculationParameters params = CalculationMethod.EGYPTIAN.getParameters();
        PrayerTimes today = new PrayerTimes(damascus, date, params);
        SunnahTimes sunnah = new SunnahTimes(today);

        // The night is counted from today's maghrib to the fajr of 1 January, in the next year.
        PrayerTimes tomorrow = new PrayerTimes(damascus, new DateComponents(2027, 1, 1), params);
        long night = tomorrow.fajr.getTime() - today.maghrib.getTime();
        assertRoundedMinuteOf(today.maghrib.getTime() + night / 2, sunnah.middleOfTheNight.getTime());
        assertRoundedMinuteOf(today.maghrib.getTime() + night * 2 / 3, sunnah.lastThirdOfTheNight.getTime());

        com.batoulapps.adhan.SunnahTimes adhan = new com.batoulapps.adhan.SunnahTimes(
                new com.batoulapps.adhan.PrayerTimes(damascus, date, params));
        assertEquals(adhan.middleOfTheNight.getTime() / 1000, sunnah.middleOfTheNight.getTime() / 1000);
        assertEquals(adhan.lastThirdOfTheNight.getTime() / 1000, sunnah.lastThirdOfTheNight.getTime() / 1000);
    }

    /** adhan's times keep the milliseconds of the clock; the seconds are what is rounded. */
    private static void assertRoundedMinuteOf(long exact, long rounded) {
        assertEquals(0, rounded / 1000 % 60);
        assertEquals(exact / 1000.0, rounded / 1000, 30);
    }
}
