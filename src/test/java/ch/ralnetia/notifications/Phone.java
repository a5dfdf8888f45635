/*
 * Helpers that act on the app as the system and a user would. They launch MainActivity from the
 * manifest's launcher intent, idle the main looper for broadcasts and background loaders, and
 * press dialog buttons. They also write and read the notifications table directly through
 * DatabaseManager. store writes rows in the table's column order and column reads them back as
 * text, so tests compare against the same strings the app stores.
 */
package ch.ralnetia.notifications;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.googlecode.android.widgets.DateSlider.DateSlider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests do as the phone: start the launcher activity, let background work finish.
 */
class Phone {

	static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the activity that the manifest's launcher intent names, in a fresh process. */
	static ActivityController<MainActivity> launch() throws Exception {
		// MainActivity's statics outlive the activity within one test JVM, so they are set back to
		// a new process's starting values before each launch.
		MainActivity.EDITMODE = 0;
		MainActivity.currentPage = 0;
		MainActivity.counter = 0;
		MainActivity.itemChecked.clear();
		// The class comes from the manifest's launcher entry, so the test launches whatever
		// activity the manifest names.
		Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		@SuppressWarnings("unchecked")
		Class<MainActivity> main = (Class<MainActivity>) Class.forName(launcher.getComponent().getClassName());
		// setup drives create, start and resume, so the activity is ready for use.
		return Robolectric.buildActivity(main, launcher).setup();
	}

	/** Runs the main looper until the list shows count rows, since the loaders work on their own thread. */
	static void waitForRows(ListView list, int count) throws InterruptedException {
		// At most 500 rounds of idle plus a 10 ms sleep, about five seconds, stopping early once
		// an adapter exists and has count rows.
		for (int i = 0; i < 500 && (list.getAdapter() == null || list.getAdapter().getCount() != count); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One last idle, then the count is asserted, so a timeout fails here.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(count, list.getAdapter().getCount());
	}

	/** Presses a button of the alert dialog that is showing. */
	static void press(int button) {
		// Idling lets the click's handlers and any reload run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a date and time in the slider that is showing, and sets it. */
	static void pickDateTime(Calendar time) {
		// The latest dialog must be the DateSlider the app just opened.
		DateSlider slider = (DateSlider) ShadowDialog.getLatestDialog();
		View content = slider.getWindow().getDecorView();
		// Calendar.MONTH is zero-based, which is what DatePicker.updateDate expects.
		find(content, DatePicker.class).updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
		TimePicker timePicker = find(content, TimePicker.class);
		timePicker.setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(time.get(Calendar.MINUTE));
		// Clicking the button labelled Set hands the picked time to the app.
		find(content, Button.class, "Set").performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends View> T find(View view, Class<T> type) {
		return find(view, type, null);
	}

	/** The first view of the type below view, with the text if one is given. */
	static <T extends View> T find(View view, Class<T> type, String text) {
		// Searches depth-first in child order. When text is given, the view is cast to TextView,
		// so type must then be a TextView kind.
		if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Stores a row as the app does, and returns its id. */
	static int store(String title, String message, long due, boolean done, long recurring) {
		// The values follow the table's column order: id, title, message, time, date, timedate,
		// done, setclick, icon, recurring. null lets SQLite assign the id, and done, the due time
		// and recurring are stored as text.
		SQLiteDatabase db = new DatabaseManager(context()).getWritableDatabase();
		db.execSQL("INSERT INTO notifications VALUES (null, ?, ?, '', '', ?, ?, 'true', ?, ?)",
				new Object[] { title, message, "" + due, "" + done, R.drawable.ic_stat_star, "" + recurring });
		// The largest _id is the row just inserted, because the autoincrement ids only grow.
		Cursor c = db.rawQuery("SELECT max(_id) FROM notifications", null);
		c.moveToFirst();
		int id = c.getInt(0);
		c.close();
		return id;
	}

	/** Whether the alarm for the row id is set, as the app sets it. */
	static boolean alarmArmed(int id) {
		Intent alarm = new Intent(context(), AlarmBroadcastReceiver.class).setAction(MainActivity.ALARMBROADCAST_ACTION);
		// FLAG_NO_CREATE returns null when no PendingIntent with this request code, action and
		// component exists, so checking never creates one.
		return PendingIntent.getBroadcast(context(), id, alarm, PendingIntent.FLAG_NO_CREATE) != null;
	}

	/** Reads one column of every row that matches where, as the app stored it. */
	static List<String> column(String column, String where) {
		SQLiteDatabase db = new DatabaseManager(context()).getReadableDatabase();
		// where is pasted into the SQL: "1" selects every row, and ORDER BY _id returns the values
		// in insertion order.
		Cursor c = db.rawQuery("SELECT " + column + " FROM notifications WHERE " + where + " ORDER BY _id", null);
		List<String> values = new ArrayList<String>();
		while (c.moveToNext()) {
			// getString returns every column as text, so numbers come back as decimal strings.
			values.add(c.getString(0));
		}
		c.close();
		return values;
	}
}
