/*
 * Finalizes drafts. It resets the title and date buttons of both widget layouts to their hint text
 * and colour, broadcasts SENDER_ACTION so the lite provider relinks its buttons, then schedules an
 * alarm for every notification not marked done. Scheduling marks each such row setclick 'true', so
 * the row stops being the draft and the next dbSelect in the lite provider inserts a fresh blank
 * row. The database field is opened in onReceive and must be open before setNotifications, which
 * uses it directly.
 */
package ch.ralnetia.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.RemoteViews;

public class WidgetSender extends BroadcastReceiver {
	
	public static String SENDER_ACTION = "ch.ralnetia.notifier.broadcast.SENDERINTENT";
	public static String ALARMBROADCAST_ACTION = "ch.ralnetia.notifier.broadcast.ALARMINTENT";

	public DatabaseManager mHelper;
	public SQLiteDatabase mDatabase;
	
	int dbID;
	
	Intent AlarmIntent;
	protected PendingIntent nIntent;
	
	long timedate;
	
	String done;

	@Override
	public void onReceive(Context context, Intent intent) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	
	    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_appwidget);
	    ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
		remoteViews.setTextViewText(R.id.btn_settitlewidget, context.getText(R.string.titlehint));
		remoteViews.setTextColor(R.id.btn_settitlewidget, context.getResources().getColor(R.color.color_title));

		remoteViews.setTextViewText(R.id.btn_setdatewidget, context.getText(R.string.btn_setdatewidget));
		remoteViews.setTextColor(R.id.btn_setdatewidget, context.getResources().getColor(R.color.color_title));

		RemoteViews remoteViewsTransparent = new RemoteViews(context.getPackageName(), R.layout.notification_appwidget_lite);
		ComponentName thisWidgetTransparent = new ComponentName(context, WidgetProviderTransparent.class);
		remoteViewsTransparent.setTextViewText(R.id.btn_settitlewidget, context.getText(R.string.titlehint));
		remoteViewsTransparent.setTextColor(R.id.btn_settitlewidget, context.getResources().getColor(R.color.color_title));

		remoteViewsTransparent.setTextViewText(R.id.btn_setdatewidget, context.getText(R.string.btn_setdatewidget));
		remoteViewsTransparent.setTextColor(R.id.btn_setdatewidget, context.getResources().getColor(R.color.color_title));

		appWidgetManager.updateAppWidget(thisWidget, remoteViews);
		appWidgetManager.updateAppWidget(thisWidgetTransparent, remoteViewsTransparent);

		Intent datetimeintent = new Intent();
		datetimeintent.setAction(SENDER_ACTION);
		// This is an implicit broadcast with no extras. The lite provider stores nothing for this
		// action and only redraws.
		context.sendBroadcast(datetimeintent);
		
		mHelper = new DatabaseManager(context);
		mDatabase = mHelper.getReadableDatabase();
		
		setNotifications(context);
		
		mDatabase.close();
		mHelper.close();
	}
	
	public void setNotifications(Context context){
		
		// Every row is read, not just the draft, so alarms for earlier notifications that are
		// still not done are set again.
		Cursor c = mDatabase.rawQuery("SELECT _id, title, message, time, date, timedate, done FROM notifications", null);
		
		if(c.getCount() != 0){
		
		c.moveToFirst();
			
		do {
			dbID = c.getInt(c.getColumnIndex("_id"));
			timedate = c.getLong(c.getColumnIndex("timedate"));
			done = c.getString(c.getColumnIndex("done"));

			
			// Boolean.valueOf yields true only for the text "true", ignoring case. So null, an
			// empty string or 'false' in done all count as pending.
			if(!Boolean.valueOf(done)){
				
			AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			AlarmIntent = new Intent(context, AlarmBroadcastReceiver.class);

			Bundle extras = new Bundle();
			extras.putInt("ID", dbID);
			
			AlarmIntent.setAction(ALARMBROADCAST_ACTION);
			
			AlarmIntent.putExtras(extras);
			// Using the row _id as the request code gives each notification its own PendingIntent.
			// FLAG_CANCEL_CURRENT replaces any earlier one for the same row, so a repeated run
			// does not leave two live alarms for one row.
			nIntent = PendingIntent.getBroadcast(context, dbID, AlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	
			
			// RTC_WAKEUP treats timedate as wall-clock epoch milliseconds and wakes the device
			// when that time is reached. A zero value already lies in the past.
			alarm.set(AlarmManager.RTC_WAKEUP, timedate, nIntent);	
			
			mDatabase.execSQL("UPDATE notifications SET setclick = 'true' WHERE _id = " + dbID);

			}
				
			} while (c.moveToNext());
		}
		c.close();
	}
}
