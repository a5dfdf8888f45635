/*
 * Drives the lite home-screen widget: it wires the set, title and date buttons to their activities
 * and shows the current draft notification's title and time on them. A draft is a notifications
 * row whose setclick is 'false'. dbSelect makes sure one exists and records its _id, and
 * checkEmpty reads its title and timedate. Title and date broadcasts from the picker screens are
 * written into that row first. Only then are the buttons relinked and the views pushed, so the
 * widget shows the value just stored.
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

public class WidgetProviderTransparent extends AppWidgetProvider{
	
	public int dbID;
	boolean chboxDateformat;
	boolean chboxTimeformat;
	
	public String n_title = null;
	String title = null;
	
	String fDate;
	String fTime;
	String fDateTime;
	
	public int mYear;
	public int mMonth;
	public int mDay;
	public int mHour;
	public int mMinute;
	
	/**
	 * These actions go on the activity-launch intents built in linkButtons. The broadcasts handled
	 * in onReceive are matched against the constants declared on WidgetTitle, WidgetDateTime and
	 * WidgetSender instead.
	 */
	public static String SET_ACTION = "ch.ralnetia.notifier.intent.SETACTION";
	public static String TITLE_ACTION = "ch.ralnetia.notifier.intent.TITLEACTION";	
	public static String DATETIME_ACTION = "ch.ralnetia.notifier.intent.DATETIMEACTION";

	
	public DatabaseManager mHelper;
	public SQLiteDatabase mDatabase;

	public static ComponentName thisWidget;
	public static RemoteViews textView;
	public static RemoteViews datetimeView;
	
	Format formatter;
	Long timedate;
	
	/**
	 * Holds the last timestamp received with a date broadcast, in epoch milliseconds. Being
	 * static, it is shared by every instance of this provider.
	 */
	public static long alldatetimes;
	public static int[] alltimes;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		thisWidget = new ComponentName(context.getApplicationContext(), WidgetProvider.class);
		textView = new RemoteViews(context.getPackageName(), R.layout.notification_appwidget_lite);
		datetimeView = new RemoteViews(context.getPackageName(), R.layout.notification_appwidget_lite);

		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.notification_appwidget_lite);

		linkButtons(context.getApplicationContext(), updateViews);
		pushUpdate(context.getApplicationContext(), appWidgetIds, updateViews);
	}
	
	/**
	 * A null id array makes every instance of this provider class update. This is how onReceive
	 * refreshes all lite widgets without knowing their ids.
	 */
	private void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
		if(appWidgetIds != null) {
			appWidgetManager.updateAppWidget(appWidgetIds, views);
		} else {
			appWidgetManager.updateAppWidget(new ComponentName(context, this.getClass()), views);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		RemoteViews remoteViews  = new RemoteViews(context.getPackageName(), R.layout.notification_appwidget_lite);
		AppWidgetManager.getInstance(context.getApplicationContext());

		// The title broadcast carries the new text under "titlebundle". dbSelect runs first so
		// that dbID names the draft row to update, creating a blank draft if none exists.
		if(intent.getAction().equals(WidgetTitle.TITLE_ACTION)){
			
			n_title = intent.getExtras().getString("titlebundle");
		
				
			dbSelect(context);
			mHelper = new DatabaseManager(context);
			mDatabase = mHelper.getReadableDatabase();
			mDatabase.execSQL("UPDATE notifications SET title = ? WHERE _id = ?", new Object[] { n_title, dbID });
			mDatabase.close();
				
		} else if (intent.getAction().equals(WidgetDateTime.DATETIME_ACTION)){		
			alldatetimes = intent.getExtras().getLong("datetimebundle");

			dbSelect(context);
			mHelper = new DatabaseManager(context);
			mDatabase = mHelper.getReadableDatabase();
			// The epoch-millisecond value is written into the draft row's timedate, and checkEmpty
			// later reads it back as a long.
			mDatabase.execSQL("UPDATE notifications SET timedate = '" + alldatetimes + "' WHERE _id = " + dbID);
			mDatabase.close();

		
		} else if(intent.getAction().equals(WidgetSender.SENDER_ACTION)){
			// nothing to store, only the buttons are refreshed below
			
		} else {
			// Other actions, such as the system's widget update broadcasts, go to
			// AppWidgetProvider, which dispatches them to onUpdate. The buttons are still relinked
			// and pushed afterwards.
			super.onReceive(context, intent);

		}

		// This runs after any database write above, so checkEmpty sees the title or time just
		// stored.
		linkButtons(context, remoteViews);
		pushUpdate(context.getApplicationContext(), null, remoteViews);
	}
		
	/**
	 * Guarantees that a draft row exists and leaves its _id in dbID. If several rows have setclick
	 * 'false', the loop leaves the _id of the last one returned.
	 */
	public void dbSelect(Context context){
	mHelper = new DatabaseManager(context);
	mDatabase = mHelper.getReadableDatabase();
	
	Cursor c = mDatabase.rawQuery("SELECT _id FROM notifications WHERE setclick = 'false'", null);
	if(c.getCount() == 0){
		// This blank row with setclick 'false' becomes the new draft once WidgetSender has marked
		// the previous one 'true'.
		mDatabase.execSQL("INSERT INTO notifications Values (null, '','','','','','false','false','0','0');");
	}
	c.close();
	
	Cursor c2 = mDatabase.rawQuery("SELECT _id FROM notifications WHERE setclick = 'false'", null);
	
	if (c2.moveToFirst()) {
		do {
			dbID = c2.getInt(c2.getColumnIndex("_id"));
		} while (c2.moveToNext());
	}
	c2.close();
	mDatabase.close();

    }
	
	/**
	 * Copies the draft row's title and timedate into the fields that linkButtons reads. With no
	 * draft row, the fields are left as they were.
	 */
	public void checkEmpty(Context context){
		
		mHelper = new DatabaseManager(context);
		mDatabase = mHelper.getReadableDatabase();
		Cursor c = mDatabase.rawQuery("SELECT _id, title, time, date, timedate FROM notifications WHERE setclick = 'false'", null);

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
		
		Intent setintent = new Intent(context, WidgetSet.class);
		setintent.setAction(SET_ACTION);
		// The distinct request codes 1, 0 and 3 keep the three button PendingIntents separate.
		PendingIntent setpending = PendingIntent.getActivity(context, 1, setintent, 0);	
		updateViews.setOnClickPendingIntent(R.id.btn_setwidget, setpending);


		Intent titleintent = new Intent(context, WidgetTitle.class);
		titleintent.setAction(TITLE_ACTION);		
		PendingIntent titlepending = PendingIntent.getActivity(context, 0, titleintent, 0);
		updateViews.setOnClickPendingIntent(R.id.btn_settitlewidget , titlepending);
	
		Intent dateintent = new Intent(context, WidgetDateTime.class);
		dateintent.setAction(DATETIME_ACTION);	
		PendingIntent datepending = PendingIntent.getActivity(context, 3, dateintent, 0);
		updateViews.setOnClickPendingIntent(R.id.btn_setdatewidget , datepending);

		checkEmpty(context);

	    if (title != null) {
	    	updateViews.setTextViewText(R.id.btn_settitlewidget, title);
	    	updateViews.setTextColor(R.id.btn_settitlewidget, Color.WHITE);
	   	}
	   	// Zero means no time has been picked, so the date button keeps the layout's own text.
	   	// Otherwise the stored milliseconds are shown as the locale's numeric date, a space, then
	   	// the locale's time.
	   	if (timedate != null && timedate != 0){
	   		Calendar cDateTime = Calendar.getInstance();
	   		cDateTime.setTimeInMillis(timedate);

	   		String fDate = DateUtils.formatDateTime(context, cDateTime.getTimeInMillis(), DateUtils.FORMAT_NUMERIC_DATE);
	   		String fTime  = DateUtils.formatDateTime(context, cDateTime.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME);
	   		String fDateTime = fDate + " " + fTime;
	   		updateViews.setTextViewText(R.id.btn_setdatewidget, fDateTime);
	    	updateViews.setTextColor(R.id.btn_setdatewidget, Color.WHITE);
		}
	}	
}
