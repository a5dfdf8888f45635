/*
 * Handles the remind-later button. It clears the notification from the status bar, gives its row a
 * new due time of now plus the delay from settings, and marks the row not done. setNotifications
 * then re-arms an alarm for every row not marked done, which includes the changed row, and a
 * CONFIRM_ACTION broadcast is sent last. onReceive opens the database that setNotifications reads
 * through mDatabase, so setNotifications works only while that connection is open.
 */
package ch.ralnetia.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class RemindLater extends BroadcastReceiver {

	//RemindLater button intent	
	//We want to delete the notification fire it again after the timeout defined in settings
	protected PendingIntent nIntent;
	Intent AlarmIntent;
	public DatabaseManager mHelper;
	public SQLiteDatabase mDatabase;
	private static final String TAG = "RemindLater";
	public static String DB_FILEPATH = "/data/data/ch.ralnetia.notifications.plus/databases/notifications";
	
	int dbID;
	long timeSet;
	String done;
	public static String ALARMBROADCAST_ACTION = "ch.ralnetia.notifier.broadcast.ALARMINTENT";	

	@Override
	public void onReceive(final Context context, Intent intent) {
		if(intent.getAction().equals(AlarmBroadcastReceiver.REMIND_ACTION)){
			//open the db
			mHelper = new DatabaseManager(context);
			mDatabase = mHelper.getReadableDatabase();
			
			int notificationID = intent.getIntExtra("notificationID", 80085);
			
			// A missing ID extra yields the default value. In that case nothing is cancelled or
			// written, but the database is still opened and closed.
			if (notificationID != 80085) {	
			
			//remove the specific notification entry from the statusbar
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);			
			mNotificationManager.cancel(notificationID);
			
			//calculate the new notification time
			Calendar cal = Calendar.getInstance();
			// Zeroing the seconds puts the new time on a whole minute; the milliseconds field is
			// left as it was.
			cal.set(Calendar.SECOND,0); 
		  
		  	//define the timeout in milliseconds, the time is defined in the settings
		  	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);   
		  	String delay = prefs.getString("list_laterduration", "10");
		  	Integer TimeoutInMinutes = Integer.parseInt(delay);
		  	// With the default "10" this gives 10 * 60 * 1000 = 600000 ms, so a tap at 14:32:47
		  	// schedules 14:42:00. A stored value that is not a number makes parseInt throw before
		  	// anything is written.
		  	int TimeoutInMilliseconds = TimeoutInMinutes * 60 * 1000;

		  	long alarmTime=cal.getTimeInMillis(); 
		  	alarmTime+=TimeoutInMilliseconds;
		  	
		  	//write the remind later time into the database and mark the notification as not done
		  	mDatabase.execSQL("UPDATE notifications SET timedate = '" + alarmTime + "' WHERE _id = " + notificationID);
		  	// done is stored as the text 'false', which setNotifications reads back through
		  	// Boolean.valueOf.
		  	mDatabase.execSQL("UPDATE notifications SET done = 'false' WHERE _id = " + notificationID);
		  	
		  	setNotifications(context);

		  	Intent i = new Intent();
		  	i.setAction(AlarmBroadcastReceiver.CONFIRM_ACTION);
		  	context.sendBroadcast(i);
		  	
            } 
			mHelper.close();
		}
	}
	
	
	/**
	 * Walks every row and arms an alarm at the row's timedate unless its done text is "true",
	 * ignoring case. A null or any other text counts as not done.
	 */
	public void setNotifications(Context context) {
		final String SELECTSTRING = "SELECT _id, title, message, time, date, timedate, done FROM notifications";
		Cursor c = mDatabase.rawQuery(SELECTSTRING, null);
	      
	    if (c.getCount() != 0) {
	        c.moveToFirst(); 	        
			   do {
			        dbID = c.getInt(c.getColumnIndex("_id"));
			        timeSet = c.getLong(c.getColumnIndex("timedate"));
			        done = c.getString(c.getColumnIndex("done"));
			   
			          if (!Boolean.valueOf(done))
			          {
			           AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			           AlarmIntent = new Intent(context, AlarmBroadcastReceiver.class);
			        		   
			           Bundle extras = new Bundle();
			           extras.putInt("ID", dbID);
			           
			           AlarmIntent.setAction(ALARMBROADCAST_ACTION);
			           AlarmIntent.putExtras(extras);
			           
			           // The row ID is the request code, and FLAG_CANCEL_CURRENT drops any earlier
			           // PendingIntent for it, so re-arming replaces that row's previous alarm
			           // instead of adding a second one. AlarmBroadcastReceiver receives only the
			           // row ID in the "ID" extra.
			           nIntent = PendingIntent.getBroadcast(context, dbID, AlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			           am.set(AlarmManager.RTC_WAKEUP, timeSet, nIntent);
			          }
			   
			      } while(c.moveToNext());
	    }
	    c.close();
		 }
}
