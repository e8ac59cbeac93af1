package com.org.jvp7.prayertimes;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The home screen's part for the tests: Robolectric's widget host drops views sent for a whole
 * provider, which is how WorkerforQ, UpdateDailyService and UpdatingWidget send them; this hands
 * them to each of the provider's widgets, on the main thread, as a home screen applies them. A
 * partial update is merged into each widget's views, as the system keeps them, and shown.
 */
@Implements(AppWidgetManager.class)
public class WidgetHostShadow extends ShadowAppWidgetManager {
    private final Map<Integer, RemoteViews> kept = new HashMap<>();

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        new Handler(Looper.getMainLooper()).post(() -> updateAppWidget(getAppWidgetIds(provider), views));
    }

    @Implementation
    @Override
    protected void updateAppWidget(int appWidgetId, RemoteViews views) {
        kept.put(appWidgetId, views);
        super.updateAppWidget(appWidgetId, views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int id : appWidgetIds) {
            RemoteViews merged = new RemoteViews(kept.get(id));
            merged.mergeRemoteViews(views);
            updateAppWidget(id, merged);
        }
    }
}
