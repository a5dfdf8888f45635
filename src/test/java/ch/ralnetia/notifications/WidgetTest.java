/*
 * Robolectric tests that drive two home-screen widgets, a full layout and a lite one, by tapping
 * their buttons, following each PendingIntent into its activity and finishing the dialog it opens.
 * They then check the labels the providers push back, the rows Phone reads from the database, the
 * latest toast and the alarm. ShadowLauncher makes a provider's component-wide update reach every
 * widget id, so a change made from one widget is visible on the other.
 */
package ch.ralnetia.notifications;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widgets as the launcher runs them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLauncher.class)
public class WidgetTest {

	private static ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(Phone.context()));
	}

	/**
	 * getViewFor gives the views last applied to that widget id; the cast needs the id to name a
	 * Button.
	 */
	private static String label(int widget, int button) {
		return ((Button) widgets().getViewFor(widget).findViewById(button)).getText().toString();
	}

	/** Taps a widget button and starts the activity that its PendingIntent names. */
	private static <T extends Activity> T tap(int widget, int button, Class<T> expected) {
		// The click fires the button's PendingIntent, and the started intent is taken from the
		// application's queue of started activities.
		widgets().getViewFor(widget).findViewById(button).performClick();
		Intent started = shadowOf(Phone.context()).getNextStartedActivity();
		// Checks the target class before building, so a wrong intent fails here rather than
		// building an activity it did not name; setup() then runs create, start and resume.
		assertEquals(expected.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(expected, started).setup().get();
	}

	/**
	 * The phone makes a new receiver for every broadcast, while Robolectric keeps the one that it
	 * made from the manifest, with the fields of its last broadcast.
	 */
	private static void freshProviders() throws Exception {
		// Each provider is swapped for a new instance built with its no-argument constructor and
		// registered under the same filter, so fields left by earlier broadcasts do not carry
		// over.
		for (ShadowApplication.Wrapper registered : shadowOf(Phone.context()).getRegisteredReceivers()) {
			if (registered.broadcastReceiver instanceof AppWidgetProvider) {
				Phone.context().unregisterReceiver(registered.broadcastReceiver);
				Phone.context().registerReceiver(registered.broadcastReceiver.getClass().newInstance(), registered.intentFilter);
			}
		}
	}

	@Test
	public void titleAndTimeFromTheWidgetBecomeAPlannedNotification() throws Exception {
		// Two widgets from different providers and layouts, to check that a title set on one also
		// shows on the other.
		int widget = widgets().createWidget(WidgetProvider.class, R.layout.notification_appwidget);
		int lite = widgets().createWidget(WidgetProviderTransparent.class, R.layout.notification_appwidget_lite);

		tap(widget, R.id.btn_settitlewidget, WidgetTitle.class);
		Phone.find(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), EditText.class).setText("Buy milk");
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Buy milk", label(widget, R.id.btn_settitlewidget));
		assertEquals("Buy milk", label(lite, R.id.btn_settitlewidget));

		// One day ahead, so the picked time lies in the future.
		Calendar time = Calendar.getInstance();
		time.add(Calendar.DAY_OF_MONTH, 1);
		tap(lite, R.id.btn_setdatewidget, WidgetDateTime.class);
		Phone.pickDateTime(time);
		// The stored time is milliseconds in the row not yet set; both sides are divided by 60000,
		// so only whole minutes are compared and leftover seconds and milliseconds are ignored.
		long stored = Long.parseLong(Phone.column("timedate", "setclick = 'false'").get(0));
		assertEquals(time.getTimeInMillis() / 60000, stored / 60000);
		assertTrue(label(widget, R.id.btn_setdatewidget).endsWith(DateUtils.formatDateTime(Phone.context(), stored, DateUtils.FORMAT_SHOW_TIME)));
		// Leaving the picker without a pick keeps that time.
		tap(lite, R.id.btn_setdatewidget, WidgetDateTime.class);
		ShadowDialog.getLatestDialog().cancel();
		// Idling the main looper runs the callbacks queued by the cancel before the row is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("" + stored), Phone.column("timedate", "setclick = 'false'"));

		// Done right before the set tap, because that tap is what reads the provider state.
		freshProviders();
		tap(widget, R.id.btn_setwidget, WidgetSet.class);
		assertEquals("Notification set", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Buy milk"), Phone.column("title", "setclick = 'true' AND done = 'false'"));
		// The where clause "1" matches every row, so this takes the id of the first row.
		int id = Integer.parseInt(Phone.column("_id", "1").get(0));
		assertTrue(Phone.alarmArmed(id));
		// After a set, both widgets go back to their default labels.
		assertEquals("Title", label(widget, R.id.btn_settitlewidget));
		assertEquals("Date and time", label(lite, R.id.btn_setdatewidget));
	}

	@Test
	public void setWithoutTitleOnlyTellsSo() throws Exception {
		int widget = widgets().createWidget(WidgetProvider.class, R.layout.notification_appwidget);
		tap(widget, R.id.btn_setwidget, WidgetSet.class);
		assertEquals("No title set", ShadowToast.getTextOfLatestToast());
		// No title means no row is marked as set.
		assertEquals(0, Phone.column("_id", "setclick = 'true'").size());
	}
}
