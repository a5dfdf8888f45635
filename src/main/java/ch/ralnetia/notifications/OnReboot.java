package ch.ralnetia.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * Sets the Notifications if a Reboot happened
 *
 */
public class OnReboot extends BroadcastReceiver {
	/**
	 * Set on every alarm intent built here. AlarmBroadcastReceiver handles the resulting
	 * broadcast.
	 */
	public static String ALARMBROADCAST_ACTION = "ch.ralnetia.notifier.broadcast.ALARMINTENT";
	Intent AlarmIntent;
	protected PendingIntent nIntent;

	public SQLiteDatabase mDatabase;
	public DatabaseManager mHelper;

	long timeSet, recurring;
	int dbID;
	String done;

	@Override
	public void onReceive(Context context, Intent intent) {
		setNotifications(context);
	}

	/**
	 * Re-arms one alarm per pending row. It runs at boot and after each recurring alarm. A
	 * timedate already in the past makes AlarmManager fire at once.
	 */
	public void setNotifications(Context context) {
		// initialize database access
		mHelper = new DatabaseManager(context);

		mDatabase = mHelper.getReadableDatabase();

		// get all entries out of database
		Cursor c = mDatabase.rawQuery("SELECT * FROM " + DatabaseManager.TABLE_NAME, null);

		// only set alarms if the table is not empty
		if (c.getCount() != 0) {

			//initialize the cursor
			c.moveToFirst();

			// set an alarm for each entry
			do {
				// set Pending Intent with ID
				dbID = c.getInt(c.getColumnIndex(DatabaseManager.ID));
				timeSet = c.getLong(c.getColumnIndex(DatabaseManager.COL_TIMEDATE));
				// Boolean.valueOf is true only for "true" (any case), so any other text counts as
				// still pending.
				done = c.getString(c.getColumnIndex(DatabaseManager.COL_DONE));
				recurring = c.getLong(c.getColumnIndex(DatabaseManager.COL_RECURRING));

				// check first if it's finished
				if (!Boolean.valueOf(done)) {
					// get AlarmManager
					AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

					// Set the Intent
					AlarmIntent = new Intent(context, AlarmBroadcastReceiver.class);

					// set the Bundle for the intent
					Bundle extras = new Bundle();
					// AlarmBroadcastReceiver reads this "ID" extra to find the row.
					extras.putInt("ID", dbID);

					// set the action for the intent
					AlarmIntent.setAction(ALARMBROADCAST_ACTION);
					AlarmIntent.putExtras(extras);

					// With dbID as the request code, FLAG_CANCEL_CURRENT cancels the earlier
					// PendingIntent, so only the newest alarm for a row delivers.
					nIntent = PendingIntent.getBroadcast(context, dbID, AlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

					// set the Alarm
					alarm.set(AlarmManager.RTC_WAKEUP, timeSet, nIntent);
				}
			} while (c.moveToNext());
		}
		c.close();

		// close the db
		mDatabase.close();

	}
}
