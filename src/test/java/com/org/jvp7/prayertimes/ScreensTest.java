/*
 * Robolectric tests of CompassActivity, from the stored coordinates and fed sensor events through
 * to its arrow, pause and back. They also test TextViewWithArabicDigits, which shows Arabic-Indic
 * digits and the two AM/PM letters as Latin text.
 */
package com.org.jvp7.prayertimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Qibla;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void compassTurnsToTheQiblaLessTheHeadingAndShowsTheBearing() {
        MainActivityTest.store(app, MainActivityTest.LATITUDE, MainActivityTest.LONGITUDE);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Registered sensors are what getDefaultSensor returns, so onResume can subscribe to both.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        ActivityController<CompassActivity> controller = Robolectric.buildActivity(CompassActivity.class).setup();
        CompassActivity compass = controller.get();
        // The expected bearing comes from the adhan library directly, the same call the activity
        // makes.
        double qibla = new Qibla(new Coordinates(MainActivityTest.LATITUDE, MainActivityTest.LONGITUDE)).direction;
        assertEquals(app.getString(R.string.qibla) + Math.round(qibla) + "\u00b0",
                ((TextView) compass.findViewById(R.id.qibladegree)).getText().toString());

        // Lying flat with its top to the east: north is on its left.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f}).build(), accelerometer);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(magnetometer, new float[]{-22, 0, -42}).build(), magnetometer);
        // With that heading of 90 degrees, the arrow should sit at the qibla less 90, within half
        // a degree.
        assertEquals(qibla - 90, compass.findViewById(R.id.compassimage).getRotation(), 0.5);

        controller.pause();
        // Pausing must drop the listener, so no readings arrive while the screen is hidden.
        assertFalse(shadowOf(sensors).hasListener(compass));
        compass.onBackPressed();
        assertEquals(MainActivity.class.getName(),
                shadowOf(compass).getNextStartedActivity().getComponent().getClassName());
        assertTrue(compass.isFinishing());
    }

    @Test
    public void arabicDigitsShowAsLatinDigitsAlsoFromLayoutAttributes() {
        TextViewWithArabicDigits view = new TextViewWithArabicDigits(app);
        // The text read back differs from the text set: the Arabic-Indic digits and the letter
        // come back as Latin digits and PM.
        view.setText("\u0663:\u0664\u0665 \u0645");
        assertEquals("3:45 PM", view.getText().toString());

        // Text given as a layout attribute goes through the same conversion as text set in code.
        TextViewWithArabicDigits fromLayout = new TextViewWithArabicDigits(app, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "\u0661\u0660:\u0660\u0669 \u0635").build());
        assertEquals("10:09 AM", fromLayout.getText().toString());
    }
}
