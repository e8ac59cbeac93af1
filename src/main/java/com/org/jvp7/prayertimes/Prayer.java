/*
 * Declares NONE, then fajr, sunrise and the later prayers.
 */
package com.org.jvp7.prayertimes;

public enum Prayer {
   NONE, FAJR, SUNRISE, DHUHR, ASR, MAGHRIB, ISHA;
}
