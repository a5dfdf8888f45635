package ch.ralnetia.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Started by AlarmBroadcastReceiver with an int "dbID" extra. It shows the notification as an
 * alert and marks a one-shot row done.
 */
public class NotifyDialog extends Activity {

	public static String NOTIFICATION_ACTION = "ch.ralnetia.notifier.intent.NOTIFICATIONINTENT";

	public SQLiteDatabase mDatabase;
	public DatabaseManager mHelper;

	int dbID;
	String dbTitle, dbMessage, notificationSound;
	Boolean chboxScreen, chboxUnlock, chboxNotification, chboxPopUp;
	
	boolean userinteraction = false;
	
	NotificationManager notificationManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the activity's own window so only the alert appears.
		setVisible(false);

		mHelper = new DatabaseManager(this);
		mDatabase = mHelper.getReadableDatabase();
		dbID = getIntent().getExtras().getInt("dbID");
		Cursor c = mDatabase.rawQuery("SELECT * FROM " + DatabaseManager.TABLE_NAME + " WHERE " + DatabaseManager.ID + " = " + dbID, null); //get data for notification

		// Only title and message are needed here. If no row matches, both stay null.
		if (c.getCount() != 0) {
			if (c.moveToFirst()) {
				do {
					dbTitle = c.getString(c.getColumnIndex(DatabaseManager.COL_TITLE));
					dbMessage = c.getString(c.getColumnIndex(DatabaseManager.COL_MESSAGE));

				} while (c.moveToNext());
			}
		}
		c.close();
		// Sets done for a one-shot row only. A recurring row keeps the next time that
		// AlarmBroadcastReceiver stored and stays pending, since OnReboot schedules only rows whose
		// done is not 'true'.
		mDatabase.execSQL("UPDATE " + DatabaseManager.TABLE_NAME + " SET " + DatabaseManager.COL_DONE + " = 'true'" + " WHERE " + DatabaseManager.ID + " = " + dbID + " AND " + DatabaseManager.COL_RECURRING + " = '0'");
		mDatabase.close();

		// Start Timer to turn off screen in 10 seconds
		new CountDownTimer(10000, 1000){
			public void onTick(long l){
			}
			// After 10 s without a button press, this restores the keyguard and releases wake
			// locks according to the current preferences. The flag is cleared afterwards either
			// way.
			public void onFinish(){
				if (!userinteraction) {	
					getPrefs();
					if (chboxUnlock) {
						ManageKeyguard.reenableKeyguard();
						ManageWakeLock.releaseAll();
					}
					if (chboxScreen){
						ManageWakeLock.releaseAll();
					}
				}
				userinteraction =false;
			}
		}.start();
		displayAlert();
	}

	/**
	 * Back key or outside tap finishes the activity. The buttons call finish() themselves.
	 */
	private DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {

			// Close this Activity when the dialog is cancelled
			finish();
		}
	};


	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Displays alert with notification information
	 */
	private void displayAlert() {
		final AlertDialog notifyDialog = new AlertDialog.Builder(this).create();

		notifyDialog.setOnCancelListener(mOnCancelListener);

		// Set title of dialog
		notifyDialog.setIcon(R.drawable.ic_notifier);
		notifyDialog.setTitle(R.string.notify_title);

		// Set text of dialog title
		TextView title = new TextView(this);
		title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		title.setPadding(30, 5, 5, 5);
		title.setText(dbTitle);

		// Set the text of the dialog
		TextView message = new TextView(this);
		notifyDialog.setView(message);
		message.setText(dbMessage);
		message.setPadding(30, 0, 5, 5);

		LinearLayout dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);

		dialogLayout.addView(title);
		dialogLayout.addView(message);

		// add views to dialog
		notifyDialog.setView(dialogLayout);

		// OK button listener
		notifyDialog.setButton(getString(R.string.btn_setwidget), new DialogInterface.OnClickListener() {
			// The keyguard exit callback is empty, so nothing runs after unlocking. Wake locks are
			// released right away.
			public void onClick(DialogInterface dialog, int whichButton) {
				userinteraction = true;
				// Disable the Keyguard
				ManageKeyguard.exitKeyguardSecurely(new ManageKeyguard.LaunchOnKeyguardExit() {
					public void LaunchOnKeyguardExitSuccess() {
					}
				});
				ManageWakeLock.releaseAll();
				finish();
			}
		});

		// open button listener
		notifyDialog.setButton2(getString(R.string.notify_open), new DialogInterface.OnClickListener() {
			// Cancels the status bar notification with the same dbID, then opens MainActivity on
			// tab 2 using the same action and flags as the notification's tap intent.
			public void onClick(DialogInterface dialog, int whichButton) {
				userinteraction = true;
				// Disable the Keyguard
				ManageKeyguard.exitKeyguardSecurely(new ManageKeyguard.LaunchOnKeyguardExit() {
					public void LaunchOnKeyguardExitSuccess() {
					}
				});
				ManageWakeLock.releaseAll();

				notificationManager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
				notificationManager.cancel(dbID);

				Intent notificationIntent = new Intent(NotifyDialog.this, MainActivity.class);

				// set the Intent Extra for swipeview
				int tabID = 2; // add notification view
				notificationIntent.putExtra("tabID", tabID);

				notificationIntent.setAction(NOTIFICATION_ACTION);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(notificationIntent);
				finish();
			}});

		notifyDialog.setButton3(getString(R.string.notify_remind_later), new DialogInterface.OnClickListener() {
			// Sends the same broadcast as the notification's remind button. userinteraction stays
			// false, so the timer still acts on the keyguard and wake locks.
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent notifyIntent = new Intent(NotifyDialog.this, RemindLater.class);
				notifyIntent.setAction(AlarmBroadcastReceiver.REMIND_ACTION);
				notifyIntent.putExtra("notificationID", dbID);
			    sendBroadcast(notifyIntent);
			    finish();
			}
		});

		notifyDialog.show();

	}

	/**
	 * Get the Preferences out of the Shared Preferences Object
	 */
	private void getPrefs() {
		// Same keys and defaults as AlarmBroadcastReceiver. The rule forcing unlock off without
		// the pop-up is not applied, but this activity only starts when the pop-up is on.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		chboxNotification = prefs.getBoolean("chbox_toggle_notifications", true);
		chboxPopUp = prefs.getBoolean("chbox_toggle_popup", false);
		chboxScreen = prefs.getBoolean("chbox_toggle_screen", false);
		chboxUnlock = prefs.getBoolean("chbox_unlock_screen", false);
		notificationSound= prefs.getString("notification_tone_pref", "DEFAULT_SOUND");
	}


}
