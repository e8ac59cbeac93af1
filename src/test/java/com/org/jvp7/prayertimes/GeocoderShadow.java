package com.org.jvp7.prayertimes;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoder for the tests: it knows the one place that a test gives it and answers
 * for that place's coordinates only. Robolectric's own geocoder answers per instance, and
 * MainActivity makes its own.
 */
@Implements(Geocoder.class)
public class GeocoderShadow {
    private static Address known;

    /** Makes the place with these address lines known at these coordinates. */
    static void knowPlace(double latitude, double longitude, String... lines) {
        known = new Address(Locale.US);
        known.setLatitude(latitude);
        known.setLongitude(longitude);
        for (int i = 0; i < lines.length; i++) {
            known.setAddressLine(i, lines[i]);
        }
    }

    @Resetter
    public static void reset() {
        known = null;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        if (known != null && known.getLatitude() == latitude && known.getLongitude() == longitude) {
            found.add(known);
        }
        return found;
    }
}
