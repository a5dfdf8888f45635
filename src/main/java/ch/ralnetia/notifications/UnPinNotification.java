/*
 * Turns a pinned notification back into a normal one when its button is tapped. The same extras
 * rebuild the notification, which is reposted under its ID to replace the pinned copy. This copy
 * auto-cancels, and its button sends the data to PinNotification, which reposts it as pinned, so
 * the two receivers pass the same values back and forth. getPrefs has to run first, since the
 * sound is read from the field it fills.
 */
package ch.ralnetia.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.util.Date;

public class UnPinNotification extends BroadcastReceiver {

	
	String notificationString;
	String notificationSound;
	Boolean chboxNotification;
	Boolean chboxVibration;
	Boolean chboxPopUp;
	Boolean chboxScreen;
	Boolean chboxUnlock;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Only UNPIN_ACTION broadcasts are handled; other actions change nothing.
		if(intent.getAction().equals(AlarmBroadcastReceiver.UNPIN_ACTION)){
			
			//get the parameters from the alarm intent	
			int notificationID = intent.getIntExtra("notificationID", 80085);
			String title = intent.getStringExtra("notificationTitle");
			String message = intent.getStringExtra("notificationMessage");
			Long notificationtime = intent.getLongExtra("notificationTime",0); 
			int iconid = intent.getIntExtra("iconid", 0); 		
						
			//get the necessary references
			getPrefs(context);
			
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification;
			// Set notification icon and ticker string
			notificationString = message.equals("") ? title : title + " - " + message;
			// The ticker is the title alone when the message is empty, otherwise "title -
			// message": "Call" and "Bob" give "Call - Bob". An iconid of 0 selects the app's
			// default status icon, here and in the layout.
			if (iconid==0){
				notification = new Notification(R.drawable.ic_stat_notifier, notificationString, System.currentTimeMillis());			
			} else {
				notification = new Notification(iconid, notificationString, System.currentTimeMillis());			
			}
			
			//add the sound from the settings
			notification.sound = Uri.parse(notificationSound);  
			
			// Auto-cancel removes the entry when its body is tapped, which the ongoing pinned form
			// does not allow.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			//define the intent which is fired if the user clicks the notification entry
			Intent notificationIntent = new Intent(context, MainActivity.class);
			int tabID = 2; // selects the notifications tab
			notificationIntent.putExtra("tabID",tabID);
			notificationIntent.setAction(AlarmBroadcastReceiver.NOTIFICATION_ACTION);
       
	        //make sure the activity is not closed when returning to the app
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        // Using the notification ID as the request code keeps a separate PendingIntent for
	        // each notification, even though all of them open the same tab.
	        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationID, notificationIntent, 0);
	
	        //define the remoteview-layout and its content (icon, text and button)
	        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.statusbar);
	        if (iconid==0){
	        	contentView.setImageViewResource(R.id.icon, R.drawable.ic_stat_notifier);
	        } else {
	        	contentView.setImageViewResource(R.id.icon, iconid);
	        }
	        // In this build the button shows the dock icon, offering to pin; PinNotification swaps
	        // in the undock icon on the same view.
	        contentView.setImageViewResource(R.id.pin_notification, R.drawable.ic_action_dock);        
	        Date time = new Date();
	        // The shown time is the stored due time carried through every toggle. A missing extra
	        // gives 0, which shows as the epoch in local time.
	        time.setTime(notificationtime);
	        DateFormat formatter = android.text.format.DateFormat.getTimeFormat(context);
	        // The format follows the device's 12 or 24 hour setting.
	        contentView.setTextViewText(R.id.time, formatter.format(time));
	        	        
	        contentView.setTextViewText(R.id.title, title);
	        contentView.setTextViewText(R.id.text, message);
	               
	        //button to pin the notification
	      	Intent pin = new Intent(context, PinNotification.class);
	      	// All five values go along so PinNotification can rebuild the same notification
	      	// without any other source.
	      	pin.putExtra("notificationID", notificationID); 
	      	pin.putExtra("notificationTitle", title);
	      	pin.putExtra("notificationMessage", message);
	      	pin.putExtra("notificationTime", notificationtime);
	      	pin.putExtra("iconid", iconid);
	      	pin.setAction(AlarmBroadcastReceiver.PIN_ACTION);
	
			//button to remind later
	      	Intent remindLaterButton = new Intent(context, RemindLater.class);
	      	remindLaterButton.putExtra("notificationID", notificationID);
	      	remindLaterButton.setAction(AlarmBroadcastReceiver.REMIND_ACTION);
	    	      	
	      	//onclick of the button, the RemindLater BroadcastReceiver class is started	      	
	      	PendingIntent pinClick = PendingIntent.getBroadcast(context, notificationID, pin, PendingIntent.FLAG_UPDATE_CURRENT);
      		// Both PendingIntents share the request code notificationID but target different
      		// classes and actions, so they remain distinct. FLAG_UPDATE_CURRENT refreshes the
      		// extras of an existing match.
      		PendingIntent remindLaterClick = PendingIntent.getBroadcast(context, notificationID, remindLaterButton, PendingIntent.FLAG_UPDATE_CURRENT);
	      	
	      	contentView.setOnClickPendingIntent(R.id.remind_later, remindLaterClick);	
	      	// The same pin_notification view serves as both icon and button, so it toggles between
	      	// the two receivers.
	      	contentView.setOnClickPendingIntent(R.id.pin_notification, pinClick);
	        
	        //build and fire the notification
	        notification.contentView = contentView;
	        notification.contentIntent = contentIntent;
	        // Reusing the ID replaces the pinned entry rather than adding a second notification.
	        notificationManager.notify(notificationID, notification);
		}
	}
	
	/**
	 * Refills the preference fields before each build. The tone falls back to the system default
	 * notification URI when none has been saved.
	 */
	private void getPrefs(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    chboxNotification = prefs.getBoolean("chbox_toggle_notifications", true);
	    chboxVibration = prefs.getBoolean("chbox_toggle_vibration", true);	
	    chboxPopUp = prefs.getBoolean("chbox_toggle_popup", false);
	    chboxScreen = prefs.getBoolean("chbox_toggle_screen", false);
	    chboxUnlock = prefs.getBoolean("chbox_unlock_screen", false);	    
	    notificationSound = prefs.getString("notification_tone_pref", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
	    
	   	    // rewrites the chboxUnlock preference to ensure it is off if popUp is off
	    if (chboxPopUp == false)
	    	chboxUnlock = false;
	}
}
