/*
 * Runs a home screen widget that drafts a notification. Three buttons open the activities for
 * setting it, entering a title and picking a date and time, and the title and time those
 * activities broadcast back are written into the draft row whose setclick is 'false'. After every
 * broadcast the views are built fresh, the buttons are relinked and labelled from the draft row,
 * and the result is pushed to all instances of the widget. dbSelect creates the draft row if
 * needed and leaves its ID in dbID, which the updates in onReceive depend on, so dbSelect must run
 * before them.
 */
package ch.ralnetia.notifications;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import java.text.Format;
import java.util.Calendar;

public class WidgetProvider extends AppWidgetProvider {

	/**
	 * These actions are set on the intents that launch the activities. Results come back under the
	 * senders' own action strings, such as WidgetDateTime.DATETIME_ACTION.
	 */
	public static String SET_ACTION = "ch.ralnetia.notifier.intent.SETACTION";
	public static String TITLE_ACTION = "ch.ralnetia.notifier.intent.TITLEACTION";
	public static String DATETIME_ACTION = "ch.ralnetia.notifier.intent.DATETIMEACTION";

	public DatabaseManager mHelper;
	public SQLiteDatabase mDatabase;
	public int mMonth;
	public int mYear;
	public int mDay;
	public int mHour;
	public int mMinute;
	public static ComponentName thisWidget;
	public static RemoteViews textView;
	public static RemoteViews datetimeView;
	Long timedate;
	public int dbID;
	Format formatter;
	String fDate;
	String fDateTime;
	String fTime;
	public String n_title = null;
	String title = null;
	public static int alltimes[];
	public static long alldatetimes;

	boolean chboxDateformat;
	boolean chboxTimeformat;


	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		thisWidget = new ComponentName(context.getApplicationContext(),
				WidgetProvider.class);
		textView = new RemoteViews(context.getPackageName(),
				R.layout.notification_appwidget);
		datetimeView = new RemoteViews(context.getPackageName(),
				R.layout.notification_appwidget);

		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
				R.layout.notification_appwidget);

		// A pushed RemoteViews replaces the widget layout, so every push has to carry the click
		// handlers and labels again.
		linkButtons(context.getApplicationContext(), updateViews);
		pushUpdate(context.getApplicationContext(), appWidgetIds, updateViews);
	}

	// Pushes the views to the given widgets. If appWidgetIds is null, all
	// widgets of this provider are updated.
	private void pushUpdate(Context context, int[] appWidgetIds,
			RemoteViews views) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context
				.getApplicationContext());
		if (appWidgetIds != null) {
			appWidgetManager.updateAppWidget(appWidgetIds, views);

		} else {
			ComponentName thisWidget = new ComponentName(context, getClass());
			appWidgetManager.updateAppWidget(thisWidget, views);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.notification_appwidget);
		AppWidgetManager.getInstance(context.getApplicationContext());

		if (intent.getAction().equals(WidgetTitle.TITLE_ACTION)) {
			n_title = intent.getExtras().getString("titlebundle");
			// Doubling single quotes keeps the title one SQL string literal: it's becomes it''s.
			n_title = n_title.replace("'", "''");

			dbSelect(context);

			// Save title to Database
			mHelper = new DatabaseManager(context);
			mDatabase = mHelper.getReadableDatabase();
			mDatabase
					.execSQL("UPDATE notifications SET title = '" + n_title
							+ "' WHERE _id = " + dbID);
			mDatabase.close();

		} else if (intent.getAction().equals(WidgetDateTime.DATETIME_ACTION)) {
			// retrieve the alarm time
			alldatetimes = intent.getExtras().getLong("datetimebundle");

			dbSelect(context);

			// Save date to the database
			mHelper = new DatabaseManager(context);
			mDatabase = mHelper.getReadableDatabase();
			mDatabase.execSQL("UPDATE notifications SET timedate = '"
					+ alldatetimes + "' WHERE _id = " + dbID);
			mDatabase.close();

		} else if (intent.getAction().equals(WidgetSender.SENDER_ACTION)) {
			// nothing to store, only the views are refreshed below

		} else
			super.onReceive(context.getApplicationContext(), intent);
		// Every action ends in a refresh, including those passed to the superclass. Null IDs make
		// pushUpdate update all instances of this provider.
		linkButtons(context.getApplicationContext(), remoteViews);
		pushUpdate(context.getApplicationContext(), null, remoteViews);
	}

	/**
	 * Ensures a draft exists by inserting a blank row with setclick 'false' when no such row is
	 * found. dbID is then set to the _id of the last matching row in cursor order, so with several
	 * drafts it points at the last one.
	 */
	public void dbSelect(Context context) {
		mHelper = new DatabaseManager(context);
		mDatabase = mHelper.getReadableDatabase();

		// check if there is already a notification without clickevent
		String SELECTSTRING = "SELECT _id FROM notifications WHERE setclick = 'false'";
		Cursor c = mDatabase.rawQuery(SELECTSTRING, null);
		if (c.getCount() == 0) {
			mDatabase
					.execSQL("INSERT INTO notifications Values (null, '','','','','','false','false','0','0');");
		}
		c.close();

		// get the empty _id
		SELECTSTRING = "SELECT _id FROM notifications WHERE setclick = 'false'";
		Cursor cu = mDatabase.rawQuery(SELECTSTRING, null);
		if (cu.moveToFirst()) {
			do {
				dbID = cu.getInt(cu.getColumnIndex("_id"));
			} while (cu.moveToNext());
		}
		cu.close();

		mDatabase.close();
	}

	/**
	 * Reads title and timedate from the draft row, keeping the last row's values when several
	 * match. When none match, both fields keep whatever they held before.
	 */
	public void checkEmpty(Context context) {
		mHelper = new DatabaseManager(context);
		mDatabase = mHelper.getReadableDatabase();

		String SELECTSTRING = "SELECT _id, title, time, date, timedate FROM notifications WHERE setclick = 'false'";
		Cursor c = mDatabase.rawQuery(SELECTSTRING, null);
		if (c.moveToFirst()) {
			do {
				timedate = c.getLong(c.getColumnIndex("timedate"));
				title = c.getString(c.getColumnIndex("title"));
			} while (c.moveToNext());
		}
		c.close();

		mDatabase.close();
		mHelper.close();
	}

	private void linkButtons(Context context, RemoteViews updateViews) {
		// widget to start WidgetSet
		Intent setintent = new Intent(context, WidgetSet.class);
		setintent.setAction(SET_ACTION);
		// Each launcher has its own request code and target, so the three PendingIntents never
		// replace one another.
		PendingIntent setpending = PendingIntent.getActivity(context, 1,
				setintent, 0);
		updateViews.setOnClickPendingIntent(R.id.btn_setwidget, setpending);

		// widet to start WidgetTitle (Title input)
		Intent titleintent = new Intent(context, WidgetTitle.class);
		titleintent.setAction(TITLE_ACTION);
		PendingIntent titlepending = PendingIntent.getActivity(context, 0,
				titleintent, 0);
		updateViews.setOnClickPendingIntent(R.id.btn_settitlewidget,
				titlepending);

		// widget to start WidgetDateTime (Date and time picker)
		Intent dateintent = new Intent(context, WidgetDateTime.class);
		dateintent.setAction(DATETIME_ACTION);
		PendingIntent datepending = PendingIntent.getActivity(context, 3,
				dateintent, 0);
		updateViews.setOnClickPendingIntent(R.id.btn_setdatewidget, datepending);

		// checkEmpty fills title and timedate, which decide the button labels below.
		checkEmpty(context);

		// A stored title replaces the button text and turns it white; with no title the layout's
		// own label stays.
		if (title != null) {
			updateViews.setTextViewText(R.id.btn_settitlewidget, title);
			updateViews.setTextColor(R.id.btn_settitlewidget, Color.WHITE);
		}

		// A timedate of 0 counts as unset. Otherwise the numeric date and the time are formatted
		// separately by the device's settings and joined with a space on the date button.
		if (timedate != null && timedate != 0) {
			Calendar cDateTime = Calendar.getInstance();
			cDateTime.setTimeInMillis(timedate);
			String fDate = DateUtils.formatDateTime(context,
					cDateTime.getTimeInMillis(),
					DateUtils.FORMAT_NUMERIC_DATE);
			String fTime = DateUtils.formatDateTime(context,
					cDateTime.getTimeInMillis(),
					DateUtils.FORMAT_SHOW_TIME);
			String fDateTime = fDate + " " + fTime;
			updateViews.setTextViewText(R.id.btn_setdatewidget, fDateTime);
			updateViews.setTextColor(R.id.btn_setdatewidget, Color.WHITE);
		}
	}

}
