package ch.ralnetia.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Loads the set notification out database and builds the different views for the notification.
 * 
 *
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {
	/**
	 * NOTIFICATION_ACTION equals NotifyDialog's constant of the same name, so tapping the
	 * notification and pressing the pop-up's open button reach MainActivity with the same action.
	 */
	public static String NOTIFICATION_ACTION = "ch.ralnetia.notifier.intent.NOTIFICATIONINTENT";
	public static String CONFIRM_ACTION = "ch.ralnetia.notifier.intent.CONFIRMINTENT";
	public static String PIN_ACTION = "ch.ralnetia.notifier.broadcast.PINNOTIFICATION";
	public static String UNPIN_ACTION = "ch.ralnetia.notifier.broadcast.UNPINNOTIFICATION";
	public static String REMIND_ACTION = "ch.ralnetia.notifier.broadcast.REMINDLATER";

	private DatabaseManager mHelper; //database object
	private SQLiteDatabase mDatabase;

	public int dbID;
	int iconid;
	public String dbTitle, dbMessage;
	String notificationSound, notificationString;

	// Checkboxes
	Boolean chboxScreen;
	Boolean chboxUnlock;
	Boolean chboxNotification;
	Boolean chboxVibration;
	Boolean chboxPopUp;
	
	/**
	 * recurring is a millisecond interval added to timeSet. Two values are special: 0 means
	 * one-shot and 30 means one calendar month.
	 */
	long recurring, timeSet;

	@Override
	public void onReceive(Context context, Intent intent) {		
		getData(context, intent);

	}

	/**
	 * Loads the notification data out of the database.
	 * @param context
	 * @param intent
	 */
	public void getData(Context context, Intent intent) {
		// The intent must carry an int "ID" extra. The row is read, moved forward or marked done,
		// and then shown.
		mHelper = new DatabaseManager(context); //initialize database access
		dbID = intent.getExtras().getInt("ID"); //get notification ID
		mDatabase = mHelper.getReadableDatabase();
		Cursor c = mDatabase.rawQuery("SELECT * FROM " + DatabaseManager.TABLE_NAME + " WHERE " + DatabaseManager.ID + " = " + dbID, null); //get data for notification

		// push data in local variables
		if (c.getCount() != 0 && c.moveToFirst()) {
			// ID is the primary key, so at most one row matches. If none match, the fields keep
			// their defaults.
			do {
				dbTitle = c.getString(c.getColumnIndex(DatabaseManager.COL_TITLE));
				dbMessage = c.getString(c.getColumnIndex(DatabaseManager.COL_MESSAGE));
				iconid = c.getInt(c.getColumnIndex(DatabaseManager.COL_ICON));
				recurring = c.getLong(c.getColumnIndex(DatabaseManager.COL_RECURRING));
				timeSet = c.getLong(c.getColumnIndex(DatabaseManager.COL_TIMEDATE));

			} while (c.moveToNext());
		}
		c.close();
		
		//If recurring notification, update, else set as done.
		long newtime = 0;
		// Example: 31 January plus one month gives the last day of February, because
		// GregorianCalendar clamps the day of month. Any other value is a plain offset, so
		// 86400000 moves the time one day later.
		if (recurring == 30) {
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis(timeSet);
			calendar.add(Calendar.MONTH, 1);
			newtime = calendar.getTimeInMillis();
		} else {
			newtime = (timeSet + recurring);
		}
		// One-shot rows are marked done so OnReboot skips them. Recurring rows get newtime instead
		// and stay pending.
		if (recurring == 0)	{
			mDatabase.execSQL("UPDATE " + DatabaseManager.TABLE_NAME + " SET " + DatabaseManager.COL_DONE + " = 'true'" + " WHERE " + DatabaseManager.ID + " = " + dbID);
		}
		else {
			mDatabase.execSQL("UPDATE " + DatabaseManager.TABLE_NAME + " SET " + DatabaseManager.COL_TIMEDATE + " = '" + newtime + "'" + " WHERE " + DatabaseManager.ID + " = " + dbID);
		}
		mDatabase.close();
		
		// The Boolean flags below stay null until this call fills them.
		getPrefs(context); //get the preferences

		// turn on screen if in preferences
		if (chboxScreen) {
			ManageWakeLock.acquireFull(context);
		}

		// unlock Screen if in preferences
		if (chboxUnlock) {
			ManageWakeLock.acquireFull(context);
			ManageKeyguard.disableKeyguard(context);
		}
		displayNotification(context); //display the notification

		// show the pop up if in preferences, else start timer if chboxScreen is set
		if (chboxPopUp) {

			// With the pop-up on, NotifyDialog handles the keyguard and wake locks after its own
			// timer. Otherwise only the screen flag starts the timer here.
			Intent notifyIntent = new Intent(context, NotifyDialog.class);
			notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notifyIntent.putExtra("dbID", dbID);
			context.startActivity(notifyIntent);
		} else if (chboxScreen) {
			startTimer();
		}
		
		// broadcast that the alarm went off
		Intent confirmIntent = new Intent();
		confirmIntent.setAction(CONFIRM_ACTION);
		context.sendBroadcast(confirmIntent);

		// reschedule the alarms only if recurring
		if (recurring != 0) {
			// This pass re-reads every row, so it must run after the UPDATE above has stored
			// newtime.
			OnReboot setNotifications = new OnReboot();
			setNotifications.setNotifications(context);
		}
	}

	/**
	 * This method displays a notification in the status bar
	 * 
	 * @param context
	 */
	@SuppressWarnings("deprecation")
	public void displayNotification(Context context) {

		// Build notification string
		if (dbMessage.equals("")) {
			// An empty message leaves just the title, without the " - " separator.
			notificationString = dbTitle;
		} else {
			notificationString = dbTitle + " - " + dbMessage;
		}
		
		// get current Time Milliseconds
		Long currenttime = System.currentTimeMillis();

		// Get NotificationManager
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Initialize notification
		Notification notification;
		// iconid 0 means no icon was chosen, so the default status icon is used. The custom view
		// below follows the same rule.
		if (iconid == 0){
			 notification = new Notification(R.drawable.ic_stat_notifier, notificationString, currenttime);
		} else {
			 notification = new Notification(iconid, notificationString, currenttime);
		}

		// Set user defined tone
		notification.sound = Uri.parse(notificationSound);


		// Set intent
		Intent notificationIntent = new Intent(context, MainActivity.class);

		// set the Intent Extra for swipeview
		int tabID = 2; // add notification view
		notificationIntent.putExtra("tabID", tabID);

		notificationIntent.setAction(NOTIFICATION_ACTION);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// create pending intent for tapping notification
		PendingIntent pendingIntent = PendingIntent.getActivity(context, dbID, notificationIntent, 0);

		// set auto cancel and default lights
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_LIGHTS;

		// set light settings
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		// Set vibration if chbox is checked
		if (chboxVibration) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		
		//Build the custom notification view
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.statusbar);
		if (iconid == 0) {
			contentView.setImageViewResource(R.id.icon, R.drawable.ic_stat_notifier);
		} else {
			contentView.setImageViewResource(R.id.icon, iconid);
		}
		Date time = new Date();
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		contentView.setTextViewText(R.id.time, timeFormat.format(time));
		contentView.setTextViewText(R.id.title, dbTitle);
		contentView.setTextViewText(R.id.text, dbMessage);
		
		//Set intents for buttons and align with broadcast receivers
		Intent pinIntent = new Intent(context, PinNotification.class);
		pinIntent.putExtra("notificationID", dbID);
		pinIntent.putExtra("notificationTitle", dbTitle);
		pinIntent.putExtra("notificationMessage", dbMessage);
		pinIntent.putExtra("notificationTime", currenttime);
		pinIntent.putExtra("iconid", iconid);
		pinIntent.setAction(PIN_ACTION);

		Intent remindIntent = new Intent(context, RemindLater.class);
		remindIntent.putExtra("notificationID", dbID);
		remindIntent.setAction(REMIND_ACTION);
		
		//PendingIntents for Buttons
		PendingIntent pinClick = PendingIntent.getBroadcast(context, dbID, pinIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent remindClick = PendingIntent.getBroadcast(context, dbID, remindIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		contentView.setOnClickPendingIntent(R.id.pin_notification, pinClick);
		contentView.setOnClickPendingIntent(R.id.remind_later, remindClick);
		notification.contentView = contentView;
		
		// Set the Notification
		notification.contentIntent = pendingIntent;

		// Display the notification
		notificationManager.notify(dbID, notification);
	}

	
	private void getPrefs(Context context){
		// get shared preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// These defaults apply when a setting was never saved: notifications and vibration on;
		// pop-up, screen and unlock off.
		chboxNotification = prefs.getBoolean("chbox_toggle_notifications", true);
		chboxVibration = prefs.getBoolean("chbox_toggle_vibration", true);
		chboxPopUp = prefs.getBoolean("chbox_toggle_popup", false);
		chboxScreen = prefs.getBoolean("chbox_toggle_screen", false);
		chboxUnlock = prefs.getBoolean("chbox_unlock_screen", false);
		notificationSound = prefs.getString("notification_tone_pref", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
		
		// if pop up is off, don't unlock
		if (!chboxPopUp) {
			// Unlock is forced off without the pop-up, because only NotifyDialog's timer
			// re-enables the keyguard.
			chboxUnlock = false;
		}
	}

	/**
	 * Releases all wake locks 10 s after the alarm. onTick does nothing.
	 */
	private void startTimer() {
		// start a timer of 10 seconds to turn off screen
		new CountDownTimer(10000, 1000){
			public void onTick(long l){
			}
			public void onFinish(){
				if (chboxScreen) {
					ManageWakeLock.releaseAll();
				}
			}
		}.start();
	}
}
