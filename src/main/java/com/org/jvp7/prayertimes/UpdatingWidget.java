/*
 * Drives a home-screen widget: its system callbacks keep a daily alarm and a six-hourly
 * WorkManager job in place, and its broadcast handler reacts to the widget's own buttons. The
 * periodic job runs WorkerforQ, which draws the text and attaches the click intents whose actions
 * onReceive handles. onEnabled, onRestored and APPWIDGET_UPDATE broadcasts arm an alarm for the
 * next local midnight that repeats daily and starts UpdateDailyService, then re-enqueue the work
 * under one unique name; onUpdate re-enqueues the work only. onDeleted and onDisabled cancel the
 * alarm and the work. The fields mWorkManager, service and workRequest hold whatever the last
 * callback on this object set.
 */
package com.org.jvp7.prayertimes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class UpdatingWidget extends AppWidgetProvider {

    /**
     * Reassigned from WorkManager.getInstance at the start of each callback that uses it; the
     * cancel calls fetch the instance again rather than reading this field.
     */
    private WorkManager mWorkManager;
    /**
     * Alarm target for UpdateDailyService with request code 0. The arming callbacks build it only
     * while it is null and otherwise reuse it; onDeleted and onDisabled always rebuild it before
     * cancelling the alarm.
     */
    private PendingIntent service;
    /**
     * Last periodic request built on this object, whose id is one of the targets of the cancel
     * paths. It stays null until onUpdate, onEnabled, onRestored or an update broadcast builds
     * one.
     */
    PeriodicWorkRequest workRequest;
    /**
     * isWorkScheduled queries by the tag, while enqueueUniquePeriodicWork and cancelUniqueWork use
     * the unique name.
     */
    final String workTag="ReadTask";
    /**
     * With REPLACE, enqueuing under this name first cancels any pending or running work already
     * registered under it, then adds the new request.
     */
    final String uniqueWorkName="taskread";
    /**
     * Text size in sp applied by the plus and minus buttons; it starts at 12 on each new object
     * and lives only in this field, not in preferences.
     */
    int textSize=12;
    /**
     * Reached through super.onReceive for update broadcasts; it re-enqueues the periodic work but
     * leaves the alarm alone.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        mWorkManager = WorkManager.getInstance(context);
        Constraints constraints1;
        // setRequiresDeviceIdle is only available from API 23 (M), so older devices get the
        // battery constraint alone; both branches require the battery not to be low.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            constraints1=new Constraints.Builder()
                .setRequiresDeviceIdle(false)
                .setRequiresBatteryNotLow(true)
                .build();
        } else {
            constraints1 = new Constraints.Builder()
                    .setRequiresBatteryNotLow(true)
                    .build();
        }

        // WorkManager runs WorkerforQ at most once per 6-hour period and only while the battery is
        // not low; each call builds a fresh request, and so a fresh id.
        workRequest =
                new PeriodicWorkRequest.Builder(WorkerforQ.class, 6, TimeUnit.HOURS)
                        .setConstraints(constraints1)
                        .addTag(workTag)
                        .build();

        // isWorkScheduled blocks on the tag query; when nothing under the tag is enqueued or
        // running, the new request is enqueued directly.
        if(!isWorkScheduled(context))
        {
            mWorkManager.enqueueUniquePeriodicWork(uniqueWorkName, ExistingPeriodicWorkPolicy.REPLACE, workRequest);
        }else if(isWorkScheduled(context) && workRequest != null){

            // Clears earlier work four ways before re-enqueuing: by unique name, by the new
            // request's id, by tag, and then cancelAllWork, which cancels all unfinished work the
            // app has enqueued, not only this widget's.
            WorkManager.getInstance(context).cancelUniqueWork(uniqueWorkName);
            WorkManager.getInstance(context).cancelWorkById(workRequest.getId());
            WorkManager.getInstance(context).cancelAllWorkByTag(workTag);
            WorkManager.getInstance(context).cancelAllWork();
            mWorkManager.enqueueUniquePeriodicWork(uniqueWorkName, ExistingPeriodicWorkPolicy.REPLACE, workRequest);

        }else {

            // Reached when the second isWorkScheduled query no longer reports active work;
            // cancelling by name and tag before the REPLACE enqueue leaves only the new request.
            WorkManager.getInstance(context).cancelUniqueWork(uniqueWorkName);
            WorkManager.getInstance(context).cancelAllWorkByTag(workTag);
            mWorkManager.enqueueUniquePeriodicWork(uniqueWorkName, ExistingPeriodicWorkPolicy.REPLACE, workRequest);

        }
    }
    /**
     * Handles the three button actions itself and passes every other action to AppWidgetProvider.
     * The plus, minus and color branches end without touching the alarm or the work.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The "color" file keeps, under "colorb", whether the background was last made
        // transparent, so the toggle state outlasts this broadcast.
        SharedPreferences colorPreferences = context.getSharedPreferences("color", Context.MODE_PRIVATE);
        mWorkManager = WorkManager.getInstance(context);
        // These three actions come from the plus, minus and color buttons whose click intents
        // WorkerforQ sets. Each is a partial update, which keeps the shown text and click intents.
        if ("OnbbClick".equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, UpdatingWidget.class);

            // The loop raises textSize to 18 from any smaller value, and a value above 18 stays as it
            // is. The result is applied as the text size in sp.
            while(textSize<18){
                textSize=textSize+1;
            }

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.updating_widget);
            remoteViews.setTextViewTextSize(R.id.tvWidget, TypedValue.COMPLEX_UNIT_SP,textSize);
            // Sent to every widget instance of this provider, not only the one that was tapped.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);

        } else if ("OnmmClick".equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, UpdatingWidget.class);

            // The loop lowers textSize to 12 from any larger value, and a value below 12 stays as it
            // is.
            while(textSize>12){
                textSize=textSize-1;
            }

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.updating_widget);
            remoteViews.setTextViewTextSize(R.id.tvWidget, TypedValue.COMPLEX_UNIT_SP,textSize);
            // Same fan-out to all instances as the plus branch.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);

        } else if ("OncccClick".equals(intent.getAction())) {

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, UpdatingWidget.class);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.updating_widget);

            // A missing key reads as "nottransparent", so the first press makes the background
            // transparent. For example, a stored "transparent" is rewritten as "nottransparent"
            // and the background is painted with centerColor.
            if ("transparent".equals(colorPreferences.getString("colorb", "nottransparent"))) {
                // apply() writes to disk in the background, but the in-memory value changes at
                // once, so a quick second tap already reads the new state.
                colorPreferences.edit().putString("colorb", "nottransparent").apply();
                remoteViews.setInt(R.id.widgetcont, "setBackgroundColor", context.getResources().getColor(R.color.centerColor));
            } else {
                colorPreferences.edit().putString("colorb", "transparent").apply();
                remoteViews.setInt(R.id.widgetcont, "setBackgroundColor", Color.TRANSPARENT);
            }



            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);


        }
             else {
                 // The system's widget broadcasts reach their callbacks; of those, only
                 // APPWIDGET_UPDATE, which the refresh button sends too, re-arms here.
                 super.onReceive(context, intent);
                 if (!AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) return;

                 Intent intent1 = new Intent(context, UpdateDailyService.class);
                 intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                 if(service == null){

                     // From API 26 (O) a background app cannot start a plain service, so the alarm
                     // target is wrapped with getForegroundService; older devices use getService.
                     if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                         service = PendingIntent.getForegroundService(context, 0, intent1,PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);

                     }else {
                         service = PendingIntent.getService(context, 0,intent1, PendingIntent.FLAG_CANCEL_CURRENT);

                     }
                 }

                 // Builds the next local midnight: HOUR 0 with AM_PM AM sets the time of day to
                 // 00:00:00, then one day is added. For example, 15:42:10.123 on the 5th becomes
                 // 00:00:00.123 on the 6th, because the milliseconds are not reset.
                 Calendar calendar = Calendar.getInstance();
                 calendar.setTimeInMillis(System.currentTimeMillis());
                 calendar.set(Calendar.SECOND, 0);
                 calendar.set(Calendar.MINUTE, 0);
                 calendar.set(Calendar.HOUR, 0);
                 calendar.set(Calendar.AM_PM, Calendar.AM);
                 calendar.add(Calendar.DAY_OF_MONTH, 1);

                 AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                 // RTC_WAKEUP wakes the device at wall-clock time, and INTERVAL_DAY repeats every
                 // 24 hours from that first trigger; being inexact, each delivery may be shifted
                 // by the system to batch alarms.
                 if(alarmManager != null)
                     alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY,service);




          // Same constraints and request as onUpdate. This pass runs after super.onReceive, which
          // may already have called onUpdate for this action.
          Constraints constraints1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            constraints1=new Constraints.Builder()
                    .setRequiresDeviceIdle(false)
                    .setRequiresBatteryNotLow(true)
                    .build();
        } else {
            constraints1 = new Constraints.Builder()
                    .setRequiresBatteryNotLow(true)
                    .build();
        }

        workRequest =
                new PeriodicWorkRequest.Builder(WorkerforQ.class, 6, TimeUnit.HOURS)
                        .setConstraints(constraints1)
                        .addTag(workTag)
                        .build();

        // There is no separate not-scheduled branch here: when no work is active, the else branch
        // cancels by name and tag, finds nothing, and enqueues.
        if(isWorkScheduled(context) && workRequest != null)
        {
            WorkManager.getInstance(context).cancelUniqueWork(uniqueWorkName);
            WorkManager.getInstance(context).cancelWorkById(workRequest.getId());
            WorkManager.getInstance(context).cancelAllWorkByTag(workTag);
            WorkManager.getInstance(context).cancelAllWork();
            mWorkManager.enqueueUniquePeriodicWork(uniqueWorkName, ExistingPeriodicWorkPolicy.REPLACE, workRequest);

        }else {

            WorkManager.getInstance(context).cancelUniqueWork(uniqueWorkName);
            WorkManager.getInstance(context).cancelAllWorkByTag(workTag);
            mWorkManager.enqueueUniquePeriodicWork(uniqueWorkName, ExistingPeriodicWorkPolicy.REPLACE, workRequest);

        }

            }
    }



    /**
     * Only the default handling runs; a resize neither redraws the widget nor reschedules
     * anything.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Cancels the daily alarm and the periodic work when widgets are removed; the removed ids are
     * only passed to super.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        mWorkManager = WorkManager.getInstance(context);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // AlarmManager.cancel removes any alarm whose Intent matches by filterEquals, which
        // ignores flags. This intent therefore matches the armed one even though it lacks
        // FLAG_ACTIVITY_NEW_TASK.
        Intent intent1 = new Intent(context, UpdateDailyService.class);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            service = PendingIntent.getForegroundService(context, 0, intent1,PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        }else {
            service = PendingIntent.getService(context, 0,intent1, PendingIntent.FLAG_CANCEL_CURRENT);

        }


        if(alarmManager != null){

            // An exception from the cancel is printed and swallowed, so the work cancellation
            // below still runs.
            try {
                alarmManager.cancel(service);
            }catch (Exception e){
                e.printStackTrace();
            }

        }



        // When this object never built a request, workRequest is null and the else branch cancels
        // by unique name and tag alone. Nothing is re-enqueued on either path.
        if(isWorkScheduled(context) && workRequest != null)
        {
            WorkManager.getInstance(context).cancelUniqueWork(uniqueWorkName);
            WorkManager.getInstance(context).cancelWorkById(workRequest.getId());
            WorkManager.getInstance(context).cancelAllWorkByTag(workTag);
            WorkManager.getInstance(context).cancelAllWork();

        }else {

            WorkManager.getInstance(context).cancelUniqueWork(uniqueWorkName);
            WorkManager.getInstance(context).cancelAllWorkByTag(workTag);

        }




    }

    /**
     * Runs when the first widget instance is added. It arms the midnight alarm, then enqueues the
     * work, with the same steps as the update-broadcast path.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        mWorkManager = WorkManager.getInstance(context);
        Intent intent1 = new Intent(context, UpdateDailyService.class);
        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if(service == null){

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                service = PendingIntent.getForegroundService(context, 0, intent1,PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);

            }else {
                service = PendingIntent.getService(context, 0,intent1, PendingIntent.FLAG_CANCEL_CURRENT);

            }
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.AM_PM, Calendar.AM);
        calendar.add(Calendar.DAY_OF_MONTH, 1);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if(alarmManager != null)
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY,service);






        Constraints constraints1;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                constraints1=new Constraints.Builder()
                    .setRequiresDeviceIdle(false)
                    .setRequiresBatteryNotLow(true)
                    .build();
            } else {
                constraints1 = new Constraints.Builder()
                        .setRequiresBatteryNotLow(true)
                        .build();
            }
            workRequest =
                new PeriodicWorkRequest.Builder(WorkerforQ.class, 6, TimeUnit.HOURS)
                        .setConstraints(constraints1)
                        .addTag(workTag)
                        .build();


        if(isWorkScheduled(context) && workRequest != null)
        {
            WorkManager.getInstance(context).cancelUniqueWork(uniqueWorkName);
            WorkManager.getInstance(context).cancelWorkById(workRequest.getId());
            WorkManager.getInstance(context).cancelAllWorkByTag(workTag);
            WorkManager.getInstance(context).cancelAllWork();
            mWorkManager.enqueueUniquePeriodicWork(uniqueWorkName, ExistingPeriodicWorkPolicy.REPLACE, workRequest);

        }else {

            WorkManager.getInstance(context).cancelUniqueWork(uniqueWorkName);
            WorkManager.getInstance(context).cancelAllWorkByTag(workTag);
            mWorkManager.enqueueUniquePeriodicWork(uniqueWorkName, ExistingPeriodicWorkPolicy.REPLACE, workRequest);

        }


    }

    /**
     * Runs when the last instance is removed and repeats onDeleted's teardown: the alarm cancel,
     * then the work cancel by name and tag, plus by id and cancelAllWork when work is reported
     * active.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        mWorkManager = WorkManager.getInstance(context);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent intent1 = new Intent(context, UpdateDailyService.class);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            service = PendingIntent.getForegroundService(context, 0, intent1,PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        }else {
            service = PendingIntent.getService(context, 0,intent1, PendingIntent.FLAG_CANCEL_CURRENT);

        }


        if(alarmManager != null){

            try {
                alarmManager.cancel(service);
            }catch (Exception e){
                e.printStackTrace();
            }

        }


        if(isWorkScheduled(context) && workRequest != null)
        {
            WorkManager.getInstance(context).cancelUniqueWork(uniqueWorkName);
            WorkManager.getInstance(context).cancelWorkById(workRequest.getId());
            WorkManager.getInstance(context).cancelAllWorkByTag(workTag);
            WorkManager.getInstance(context).cancelAllWork();

        }else {

            WorkManager.getInstance(context).cancelUniqueWork(uniqueWorkName);
            WorkManager.getInstance(context).cancelAllWorkByTag(workTag);

        }

    }

    /**
     * Runs after a restore maps old widget ids to new ones. The ids only go to super; the alarm
     * and work are armed as in onEnabled.
     */
    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);

        mWorkManager = WorkManager.getInstance(context);
        Intent intent1 = new Intent(context, UpdateDailyService.class);
        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if(service == null){

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                service = PendingIntent.getForegroundService(context, 0, intent1,PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);

            }else {
                service = PendingIntent.getService(context, 0,intent1, PendingIntent.FLAG_CANCEL_CURRENT);

            }
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.AM_PM, Calendar.AM);
        calendar.add(Calendar.DAY_OF_MONTH, 1);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if(alarmManager != null)
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY,service);






        Constraints constraints1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            constraints1=new Constraints.Builder()
                    .setRequiresDeviceIdle(false)
                    .setRequiresBatteryNotLow(true)
                    .build();
        } else {
            constraints1 = new Constraints.Builder()
                    .setRequiresBatteryNotLow(true)
                    .build();
        }

        workRequest =
                new PeriodicWorkRequest.Builder(WorkerforQ.class, 6, TimeUnit.HOURS)
                        .setConstraints(constraints1)
                        .addTag(workTag)
                        .build();


        if(isWorkScheduled(context) && workRequest != null)
        {
            WorkManager.getInstance(context).cancelUniqueWork(uniqueWorkName);
            WorkManager.getInstance(context).cancelWorkById(workRequest.getId());
            WorkManager.getInstance(context).cancelAllWorkByTag(workTag);
            WorkManager.getInstance(context).cancelAllWork();
            mWorkManager.enqueueUniquePeriodicWork(uniqueWorkName, ExistingPeriodicWorkPolicy.REPLACE, workRequest);

        }else {

            WorkManager.getInstance(context).cancelUniqueWork(uniqueWorkName);
            WorkManager.getInstance(context).cancelAllWorkByTag(workTag);
            mWorkManager.enqueueUniquePeriodicWork(uniqueWorkName, ExistingPeriodicWorkPolicy.REPLACE, workRequest);

        }

    }


    // The result reflects the state of the last work item returned for the tag.
    private boolean isWorkScheduled(Context context) {
        // getWorkInfosByTag returns a ListenableFuture, and get() below blocks the calling thread,
        // here the receiver's callback thread, until WorkManager answers.
        ListenableFuture<List<WorkInfo>> statuses;
        statuses = WorkManager.getInstance(context).getWorkInfosByTag(workTag);
        boolean running = false;
        try {
            List<WorkInfo> workInfoList = statuses.get();
            for (WorkInfo workInfo : workInfoList) {
                WorkInfo.State state = workInfo.getState();
                // Each pass overwrites running, so an empty list gives false and only the final
                // WorkInfo decides.
                running = state == WorkInfo.State.RUNNING || state == WorkInfo.State.ENQUEUED;
            }
            return running;
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }




}
