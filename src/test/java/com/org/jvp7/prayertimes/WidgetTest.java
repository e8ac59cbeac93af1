/*
 * Robolectric tests for the home-screen widget. Placing it schedules a repeating alarm for the
 * next local midnight and unique work named "taskread". The work and the daily service write the
 * computed times into each widget's text view. The widget's buttons change text size, background
 * colour and location, and removing it cancels both alarm and work. Setup stores a location and
 * then starts androidx.startup, which builds WorkManager. Teardown waits for WorkManager's pools
 * to go quiet and clears its statics so the next test starts fresh.
 */
package com.org.jvp7.prayertimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHostShadow.class)
public class WidgetTest {
    /**
     * A second location, stored only by some tests, so that a changed widget text shows the new
     * stored location was read.
     */
    private static final double MECCA_LATITUDE = 21.4225;
    private static final double MECCA_LONGITUDE = 39.8262;
    /**
     * JUnit builds a new instance for each test, so these fields always refer to that run's
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Before
    public void startWorkManager() {
        // The location is stored before WorkManager starts, so the first update already finds one
        // to compute times from.
        MainActivityTest.store(app, MainActivityTest.LATITUDE, MainActivityTest.LONGITUDE);
        // Starts the androidx.startup provider under the app's authority, which runs its
        // initializers and gives WorkManager its default instance.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.org.jvp7.prayertimes.androidx-startup");
    }

    /**
     * WorkManager, its constraint trackers and androidx.startup keep their instances in statics,
     * which would outlive this test's application.
     */
    @After
    public void forgetWorkManager() throws Exception {
        // Waiting first keeps running work from touching instances that are about to be cleared.
        awaitQuietWork();
        // Pairs of class name and static field name. Setting each to null by reflection makes the
        // next test build new instances for its own application.
        String[][] statics = {{"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"},
                {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"}, {"androidx.startup.AppInitializer", "sInstance"},
                {"androidx.work.impl.constraints.trackers.Trackers", "sInstance"}};
        for (String[] name : statics) {
            Field field = Class.forName(name[0]).getDeclaredField(name[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Waits until both of WorkManager's thread pools stay idle for 100 ms: no work is under way. */
    private void awaitQuietWork() throws InterruptedException {
        Configuration configuration = WorkManagerImpl.getInstance(app).getConfiguration();
        ThreadPoolExecutor[] pools = {(ThreadPoolExecutor) configuration.getExecutor(),
                (ThreadPoolExecutor) configuration.getTaskExecutor()};
        // quiet counts idle checks in a row, and 10 checks at 10 ms give the 100 ms. i caps the
        // loop at 1000 rounds, about 10 s, so pools that never settle end the wait instead of
        // hanging.
        for (int quiet = 0, i = 0; quiet < 10 && i < 1000; i++) {
            Thread.sleep(10);
            // Idling the main looper runs callbacks the work posted there, which may queue more
            // tasks, so the pools are checked after it.
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = Arrays.stream(pools).anyMatch(pool -> pool.getActiveCount() > 0 || !pool.getQueue().isEmpty());
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** A battery at 80 %, which meets the work's battery-not-low constraint. */
    static void chargeBattery(Context app) {
        // Sticky, so receivers registered later still get the last battery state: level 80 of
        // scale 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private TextView text(int id) {
        // Runs pending main-looper tasks so widget updates already posted are applied before the
        // view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(widgets).getViewFor(id).findViewById(R.id.tvWidget);
    }

    private String awaitText(int id, String expected) throws InterruptedException {
        // Polls every 10 ms for up to 1000 rounds, because the worker updates the widget from a
        // background pool. The last text is returned even on timeout, so the caller's assertEquals
        // shows what was actually displayed.
        for (int i = 0; i < 1000 && !text(id).getText().toString().equals(expected); i++) {
            Thread.sleep(10);
        }
        return text(id).getText().toString();
    }

    private List<WorkInfo> work() throws Exception {
        // get() blocks until the query's future completes.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("taskread").get();
    }

    private static boolean pending(List<WorkInfo> work) {
        // Pending means exactly one entry under the unique name, not yet finished, and tagged
        // "ReadTask".
        return work.size() == 1 && !work.get(0).getState().isFinished() && work.get(0).getTags().contains("ReadTask");
    }

    @Test
    public void placingTheWidgetArmsTheMidnightAlarmAndTheSixHourWork() throws Exception {
        shadowOf(widgets).createWidget(UpdatingWidget.class, R.layout.updating_widget);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // Start of tomorrow in the system zone, in epoch seconds. Dividing the trigger by 1000
        // drops milliseconds, e.g. 1000500 ms compares as 1000 s.
        long midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        assertEquals(midnight, alarm.getTriggerAtMs() / 1000);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(UpdateDailyService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(pending(work()));
    }

    @Test
    public void workerShowsTodaysTimesOnEveryWidget() throws Exception {
        // Charged before any widget exists, so the work's battery constraint already holds when it
        // is enqueued.
        chargeBattery(app);
        int[] ids = shadowOf(widgets).createWidgets(UpdatingWidget.class, R.layout.updating_widget, 2);
        String expected = ExpectedTimes.text(app, MainActivityTest.LATITUDE, MainActivityTest.LONGITUDE);
        // Only the first widget is awaited. The second is read at once, so the test checks that
        // one update covers every widget id.
        assertEquals(expected, awaitText(ids[0], expected));
        assertEquals(expected, text(ids[1]).getText().toString());
    }

    @Test
    public void dailyServiceShowsTimesInTheForegroundAndStopsAfter15Seconds() {
        int id = shadowOf(widgets).createWidget(UpdatingWidget.class, R.layout.updating_widget);
        // Stored after placement, so Mecca times on the widget show the service reads the location
        // when it starts.
        MainActivityTest.store(app, MECCA_LATITUDE, MECCA_LONGITUDE);
        // The intent saved in the alarm's PendingIntent, so the service starts exactly as the
        // alarm would start it.
        Intent alarmIntent = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        UpdateDailyService service = Robolectric.buildService(UpdateDailyService.class, alarmIntent)
                .create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Expected right after startCommand, with no polling: the service updates the widget
        // before returning to the main looper.
        assertEquals(ExpectedTimes.text(app, MECCA_LATITUDE, MECCA_LONGITUDE), text(id).getText().toString());

        // Fourteen seconds and then one more bracket the 15 s limit: still running at 14 s,
        // stopped by itself at 15 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void buttonsResizeRecolourAndRefresh() throws Exception {
        chargeBattery(app);
        int id = shadowOf(widgets).createWidget(UpdatingWidget.class, R.layout.updating_widget);
        String cairo = ExpectedTimes.text(app, MainActivityTest.LATITUDE, MainActivityTest.LONGITUDE);
        assertEquals(cairo, awaitText(id, cairo));
        // Lets the first work run finish, so a late worker update cannot overwrite what the clicks
        // change below.
        awaitQuietWork();
        View widget = shadowOf(widgets).getViewFor(id);
        // Pixels per 1 sp under the current display metrics. getTextSize reports pixels, so 18 *
        // sp means 18 sp.
        float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, app.getResources().getDisplayMetrics());

        widget.findViewById(R.id.plus).performClick();
        assertEquals(18 * sp, text(id).getTextSize(), 0.01);
        // The home screen rebuilds the widget from the views it keeps, here on a rotation: the
        // buttons change only their own part, so the times and the click intents stay.
        shadowOf(widgets).reconstructWidgetViewAsIfPhoneWasRotated(id);
        assertEquals(cairo, text(id).getText().toString());
        assertEquals(18 * sp, text(id).getTextSize(), 0.01);
        // Fetched again because reconstruction replaces the view tree.
        widget = shadowOf(widgets).getViewFor(id);
        widget.findViewById(R.id.minus).performClick();
        assertEquals(12 * sp, text(id).getTextSize(), 0.01);

        // The first click stores "transparent" under "colorb" in the "color" preferences. The idle
        // lets the click's handling finish.
        widget.findViewById(R.id.colorsb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("transparent", app.getSharedPreferences("color", Context.MODE_PRIVATE).getString("colorb", null));
        shadowOf(widgets).reconstructWidgetViewAsIfPhoneWasRotated(id);
        assertEquals(cairo, text(id).getText().toString());
        widget = shadowOf(widgets).getViewFor(id);
        View background = widget.findViewById(R.id.widgetcont);
        // The cast expects a plain colour background and throws if the drawable is anything else.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) background.getBackground()).getColor());
        widget.findViewById(R.id.colorsb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A second click returns the same background view to the layout's centre colour.
        assertEquals(app.getColor(R.color.centerColor), ((ColorDrawable) background.getBackground()).getColor());

        // Cancelled first, so a scheduled alarm after the refresh can only come from the refresh
        // itself.
        alarms.cancel(shadowOf(alarms).peekNextScheduledAlarm().operation);
        UUID before = work().get(0).getId();
        MainActivityTest.store(app, MECCA_LATITUDE, MECCA_LONGITUDE);
        widget.findViewById(R.id.refr).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertTrue(pending(work()));
        // A different id shows the refresh replaced the unique work instead of keeping the old
        // one.
        assertNotEquals(before, work().get(0).getId());
        String mecca = ExpectedTimes.text(app, MECCA_LATITUDE, MECCA_LONGITUDE);
        assertEquals(mecca, awaitText(id, mecca));
    }

    @Test
    public void removingTheWidgetCancelsTheAlarmAndTheWork() throws Exception {
        int id = shadowOf(widgets).createWidget(UpdatingWidget.class, R.layout.updating_widget);
        // A deletion for the one id, then the disabled broadcast, as a host sends them when the
        // last widget goes.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(app, UpdatingWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, UpdatingWidget.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // allMatch is also true when no work info remains.
        assertTrue(work().stream().allMatch(info -> info.getState() == WorkInfo.State.CANCELLED));
    }
}
