/*
 * Shadow for Robolectric's AppWidgetManager that sends a provider-wide update on to each widget
 * id, so the views a provider pushes for its component show up in getViewFor for every widget the
 * tests created.
 */
package ch.ralnetia.notifications;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The launcher's side of updateAppWidget(ComponentName, RemoteViews), which Robolectric leaves
 * out: every widget of that provider gets the views, on the one launcher, whatever context asks.
 */
@Implements(AppWidgetManager.class)
public class ShadowLauncher extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		// The manager is taken from the application, not from the caller, so each update lands in
		// the one shadow manager the tests read; the per-id overload then stores the views for
		// every id the provider owns.
		AppWidgetManager launcher = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		launcher.updateAppWidget(launcher.getAppWidgetIds(provider), views);
	}
}
