/*
 * Reads the stored coordinates once in onCreate, decoding the long bits that
 * LocationUpdatesService writes, with 0.0 when a key is missing. From them it fixes the qibla
 * bearing and shows it rounded. Sensor listening runs only between onResume and onPause. Each
 * reading updates one of two saved vectors, and the arrow is turned only after both sensors have
 * reported at least once.
 */
package com.org.jvp7.prayertimes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Qibla;

/**
 * Qibla compass, opened from the main screen's compass icon. The device's heading comes from the
 * accelerometer and the magnetometer; the arrow is turned so that it points to the qibla of the
 * stored coordinates.
 */
public class CompassActivity extends AppCompatActivity implements SensorEventListener {
    private SensorManager sensorManager;
    private ImageView compass;
    /**
     * Latest reading of each sensor, copied out of its event. The matching flag stays false until
     * that sensor's first event, so the rotation matrix is never built from an unfilled vector.
     */
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private boolean hasGravity;
    private boolean hasGeomagnetic;
    private double qibla;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compass);
        compass = findViewById(R.id.compassimage);
        SharedPreferences prefs = getSharedPreferences("mypref", MODE_PRIVATE);
        double latitude = Double.longBitsToDouble(prefs.getLong("latitudekey", Double.doubleToLongBits(0.0)));
        double longitude = Double.longBitsToDouble(prefs.getLong("longitudekey", Double.doubleToLongBits(0.0)));
        qibla = new Qibla(new Coordinates(latitude, longitude)).direction;
        TextView degree = findViewById(R.id.qibladegree);
        // The label rounds to whole degrees: a bearing of 135.6 shows as 136.
        degree.setText(getString(R.string.qibla) + Math.round(qibla) + "\u00b0");
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // One call removes this listener from both sensors.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, gravity, 0, 3);
            hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagnetic, 0, 3);
            hasGeomagnetic = true;
        }
        float[] rotation = new float[9];
        // getRotationMatrix returns false when the two vectors give no usable matrix, for instance
        // in free fall; the arrow then keeps its last angle.
        if (hasGravity && hasGeomagnetic && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            float[] orientation = new float[3];
            // The arrow's angle is the qibla bearing less the heading, and a positive view
            // rotation is clockwise. With a qibla of 136 and the top of the device to the east
            // (heading 90), the arrow turns 46 degrees.
            SensorManager.getOrientation(rotation, orientation);
            // orientation[0] is the azimuth: the heading from magnetic north, in radians.
            compass.setRotation((float) (qibla - Math.toDegrees(orientation[0])));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * MainActivity finished when it opened this screen, so back starts it again.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
