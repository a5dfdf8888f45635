/*
 * Robolectric tests of what happens when a row's alarm fires. Rows are written straight to the
 * database with Phone.store, and fire sends the same broadcast that AlarmManager would. The main
 * looper is then idled so the receiver, the notification and any started activity finish before
 * the asserts. Settings are committed before firing because the receiver reads them at that
 * moment. Notification buttons are pressed by looking up the PendingIntent that the app registered
 * for the row id.
 */
package ch.ralnetia.notifications;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * When a notification is due: the alarm, the status bar, the pop-up, pin, remind later, reboot.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	/**
	 * Same value as MainScreenTest's DUE, so no alarm is already past.
	 */
	private static final long DUE = 4102480800000L;

	private static Context context() {
		return Phone.context();
	}

	/** The alarm goes off for the row id, as AlarmManager delivers it. */
	private static void fire(int id) {
		// The action and component match the app's alarm intent, and the row id travels in the ID
		// extra, as in the app's scheduled PendingIntent.
		Intent alarm = new Intent(context(), AlarmBroadcastReceiver.class).setAction(MainActivity.ALARMBROADCAST_ACTION);
		context().sendBroadcast(alarm.putExtra("ID", id));
		// The broadcast is delivered only when the main looper runs, so it must idle before any
		// check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static NotificationManager notifications() {
		return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
	}

	private static void setting(String key, Object value) {
		// Booleans are stored as booleans and everything else is cast to String, the way checkbox
		// and list preferences store them; commit writes synchronously, so the receiver sees the
		// value.
		if (value instanceof Boolean) {
			PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean(key, (Boolean) value).commit();
		} else {
			PreferenceManager.getDefaultSharedPreferences(context()).edit().putString(key, (String) value).commit();
		}
	}

	/** Presses a button of the notification's custom view, through the PendingIntent the app set on it. */
	private static void press(Class<?> receiver, String action, int id) throws Exception {
		Intent intent = new Intent(context(), receiver).setAction(action);
		// FLAG_NO_CREATE only looks up an existing PendingIntent that matches request code id and
		// the intent's action and component, so the app must already have made this exact button
		// intent for the row, or the assert fails.
		PendingIntent button = PendingIntent.getBroadcast(context(), id, intent, PendingIntent.FLAG_NO_CREATE);
		assertNotNull(action + " button", button);
		button.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void oneShotAlarmMarksTheRowDoneAndShowsTheNotification() throws Exception {
		// Recurring 0 makes this a one-shot row.
		int id = Phone.store("Call Anna", "About Sunday", DUE, false, 0);
		// MainActivity is open so that its lists can be checked when the alarm's reload reaches
		// them.
		MainActivity main = Phone.launch().get();
		Phone.waitForRows(MainActivity.lv, 1);
		fire(id);

		// A one-shot row is marked done with the text "true", and its notification is posted under
		// the row id.
		assertEquals(Arrays.asList("true"), Phone.column("done", "_id = " + id));
		Notification shown = shadowOf(notifications()).getNotification(id);
		// The icon is the one Phone.store wrote, so it comes from the row.
		assertEquals(R.drawable.ic_stat_star, shown.icon);
		assertEquals(Notification.FLAG_AUTO_CANCEL, shown.flags & Notification.FLAG_AUTO_CANCEL);
		assertEquals(Notification.DEFAULT_VIBRATE, shown.defaults & Notification.DEFAULT_VIBRATE);
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, shown.sound);
		TextView title = (TextView) shown.contentView.apply(context(), new FrameLayout(context())).findViewById(R.id.title);
		assertEquals("Call Anna", title.getText().toString());
		// A tap opens MainActivity on page 2, the archive.
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(2, tap.getIntExtra("tabID", 0));
		// With nothing to repeat, no alarm stays registered for the row.
		assertFalse(Phone.alarmArmed(id));

		// The CONFIRM broadcast reloads the open lists: the row moves to the archive.
		Phone.waitForRows(MainActivity.lv, 0);
		Phone.waitForRows(MainActivity.lv2, 1);
	}

	@Test
	public void toneAndVibrationFollowTheSettings() {
		// Vibration is off and a tone is chosen; both are read when the alarm fires, not when the
		// row was stored.
		setting("chbox_toggle_vibration", false);
		setting("notification_tone_pref", "content://media/internal/audio/media/7");
		int id = Phone.store("Quiet", "", DUE, false, 0);
		fire(id);

		Notification shown = shadowOf(notifications()).getNotification(id);
		// Turning vibration off clears only the DEFAULT_VIBRATE bit, and the sound is exactly the
		// tone URI from the setting.
		assertEquals(0, shown.defaults & Notification.DEFAULT_VIBRATE);
		assertEquals(Uri.parse("content://media/internal/audio/media/7"), shown.sound);
	}

	@Test
	public void recurringRowsMoveOnAndAreArmedAgain() {
		// 24 * 60 * 60000 is one day: 86,400,000 ms.
		int daily = Phone.store("Daily", "", DUE, false, 24 * 60 * 60000);
		GregorianCalendar endOfJanuary = new GregorianCalendar(2100, Calendar.JANUARY, 31, 9, 0);
		// The monthly row has recurring 30 and starts on the last day of a 31-day month.
		int monthly = Phone.store("Monthly", "", endOfJanuary.getTimeInMillis(), false, 30);
		fire(daily);
		fire(monthly);

		// Recurring rows stay pending after firing; the where clause "1" reads every row.
		assertEquals(Arrays.asList("false", "false"), Phone.column("done", "1"));
		// Daily: the new time is the old one plus exactly 86,400,000 ms.
		assertEquals("" + (DUE + 24 * 60 * 60000), Phone.column("timedate", "_id = " + daily).get(0));
		GregorianCalendar endOfFebruary = new GregorianCalendar(2100, Calendar.FEBRUARY, 28, 9, 0);
		// Monthly: a flat 30 days would land past February, but the expected time is February's
		// last day at the same hour, so the step follows the calendar month and is clamped to the
		// shorter month.
		assertEquals("" + endOfFebruary.getTimeInMillis(), Phone.column("timedate", "_id = " + monthly).get(0));
		// Both rows are armed again for their new times.
		assertTrue(Phone.alarmArmed(daily));
		assertTrue(Phone.alarmArmed(monthly));
	}

	@Test
	public void popUpShowsTheRowAndHoldsTheScreenAndKeyguardForTenSeconds() throws Exception {
		// All three pop-up settings are on: the dialog, waking the screen, and unlocking the
		// keyguard.
		setting("chbox_toggle_popup", true);
		setting("chbox_toggle_screen", true);
		setting("chbox_unlock_screen", true);
		// A row that repeats hourly, so the test can show that the pop-up path leaves it pending.
		int id = Phone.store("Pop", "Up", DUE, false, 60 * 60000);
		fire(id);

		// The receiver starts NotifyDialog; its intent is kept so the activity can be built from
		// it.
		Intent started = shadowOf(Phone.context()).getNextStartedActivity();
		assertEquals(NotifyDialog.class.getName(), started.getComponent().getClassName());
		// The latest wake lock is the one ManageWakeLock.acquireFull took.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// myKL is private and static, so it is read by reflection with a null instance; a disabled
		// shadow lock means the keyguard is off.
		Field held = ManageKeyguard.class.getDeclaredField("myKL");
		held.setAccessible(true);
		KeyguardManager.KeyguardLock keyguard = (KeyguardManager.KeyguardLock) held.get(null);
		assertFalse(shadowOf(keyguard).isEnabled());

		// setup runs the dialog activity's lifecycle, which shows the alert whose first TextView
		// holds the row title.
		Robolectric.buildActivity(NotifyDialog.class, started).setup();
		TextView title = Phone.find(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), TextView.class);
		assertEquals("Pop", title.getText().toString());
		// The pop-up leaves a recurring row pending.
		assertEquals(Arrays.asList("false"), Phone.column("done", "1"));

		// Eleven seconds of looper time pass the ten-second hold with a margin; after that the
		// wake lock is released and the keyguard lock read above is enabled again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertFalse(lock.isHeld());
		assertTrue(shadowOf(keyguard).isEnabled());
	}

	@Test
	public void popUpOpenCancelsTheNotificationAndOpensTheArchive() {
		// Only the pop-up setting is on, and the row is one-shot.
		setting("chbox_toggle_popup", true);
		int id = Phone.store("Open me", "", DUE, false, 0);
		fire(id);
		NotifyDialog dialog = Robolectric.buildActivity(NotifyDialog.class, shadowOf(Phone.context()).getNextStartedActivity()).setup().get();
		// The negative button is the dialog's open action.
		Phone.press(DialogInterface.BUTTON_NEGATIVE);

		// Opening cancels the row's notification by its id.
		assertNull(shadowOf(notifications()).getNotification(id));
		// The activity is started from the dialog's context, so the dialog's shadow holds the
		// intent.
		Intent open = shadowOf(dialog).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(2, open.getIntExtra("tabID", 0));
		// The dialog finishes itself after opening.
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void pinMakesTheNotificationOngoingAndUnpinPutsItBack() throws Exception {
		int id = Phone.store("Pin me", "", DUE, false, 0);
		fire(id);
		// This is the PendingIntent behind the notification view's pin button: PinNotification,
		// PIN_ACTION, request code id.
		press(PinNotification.class, AlarmBroadcastReceiver.PIN_ACTION, id);

		Notification pinned = shadowOf(notifications()).getNotification(id);
		// Pinning reposts the notification under the same id as ongoing.
		assertEquals(Notification.FLAG_ONGOING_EVENT, pinned.flags & Notification.FLAG_ONGOING_EVENT);
		press(UnPinNotification.class, AlarmBroadcastReceiver.UNPIN_ACTION, id);

		Notification unpinned = shadowOf(notifications()).getNotification(id);
		// Unpinning clears ongoing and restores auto cancel, and the custom view still shows the
		// row title.
		assertEquals(0, unpinned.flags & Notification.FLAG_ONGOING_EVENT);
		assertEquals(Notification.FLAG_AUTO_CANCEL, unpinned.flags & Notification.FLAG_AUTO_CANCEL);
		TextView title = (TextView) unpinned.contentView.apply(context(), new FrameLayout(context())).findViewById(R.id.title);
		assertEquals("Pin me", title.getText().toString());
	}

	@Test
	public void remindLaterRemovesTheNotificationAndSetsTheRowAgain() throws Exception {
		// List preferences store text, so the delay in minutes is given as a string.
		setting("list_laterduration", "30");
		int id = Phone.store("Later", "", DUE, false, 0);
		fire(id);
		// The expected base is taken just before the press, with its seconds zeroed.
		Calendar now = Calendar.getInstance();
		now.set(Calendar.SECOND, 0);
		press(RemindLater.class, AlarmBroadcastReceiver.REMIND_ACTION, id);

		assertNull(shadowOf(notifications()).getNotification(id));
		// The one-shot row was marked done when it fired; remind later makes it pending again.
		assertEquals(Arrays.asList("false"), Phone.column("done", "_id = " + id));
		long later = Long.parseLong(Phone.column("timedate", "_id = " + id).get(0));
		// The times are compared in whole minutes: the new time is now plus the 30-minute delay.
		assertEquals(now.getTimeInMillis() / 60000 + 30, later / 60000);
		// The next alarm fires at the stored time, so the row and its alarm agree.
		assertEquals(later, alarms().getNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void rebootArmsOneAlarmPerPendingRow() {
		// Two pending rows and one done row; only pending rows should get an alarm.
		Phone.store("Pending", "", DUE, false, 0);
		Phone.store("Also pending", "", DUE + 1000, false, 0);
		Phone.store("Done", "", DUE, true, 0);
		// BOOT_COMPLETED is sent as the system would send it after a reboot, with no activity
		// open.
		context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		// Two alarms: one per pending row and none for the done row.
		assertEquals(2, alarms().getScheduledAlarms().size());
	}
}
