/*
 * Opens a date and time slider from a hidden activity. Once a time has been picked, it broadcasts
 * that time with DATETIME_ACTION for WidgetProvider to store, and the activity finishes when the
 * dialog closes. timeSet stays 0 until onDateSet fills it, and onDismiss uses that to tell a pick
 * from a cancel.
 */
package ch.ralnetia.notifications;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.googlecode.android.widgets.DateSlider.DateSlider;
import com.googlecode.android.widgets.DateSlider.DateTimeSlider;

import java.text.Format;
import java.util.Calendar;

public class WidgetDateTime extends Activity implements DialogInterface.OnDismissListener {
	
	/**
	 * WidgetProvider listens for this action. It differs from WidgetProvider's own
	 * DATETIME_ACTION, which only launches this activity.
	 */
	public static String DATETIME_ACTION = "ch.ralnetia.notifier.broadcast.DATETIMEINTENT";
	Format formatter;
	String fDateTime;
	static final int DATETIMESELECTOR_ID = 0;
	long datetime;
	long timeSet;

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hiding the activity leaves only the dialog visible.
        setVisible(false);
        showDialog(DATETIMESELECTOR_ID);
        
        //current datetime in milliseconds
  		Calendar c = Calendar.getInstance();    
      	datetime = c.getTimeInMillis(); 
      	
    }

	@Override
	protected Dialog onCreateDialog(int id) {
	    Calendar c;

	    switch (id) {
	        case DATETIMESELECTOR_ID:
	            c = Calendar.getInstance();
	            // The slider starts at the current time and is shown here directly. Its dismiss
	            // listener is what ends the activity, whether or not a time was chosen.
	            Dialog dialog = new DateTimeSlider(this, mDateTimeSetListener, c);
	            dialog.setOnDismissListener(this);
	            dialog.show();
	            break;
	    }
	    return null;
	}
	
	@Override
     public void onDismiss(DialogInterface dialog) {
		// Only a picked time goes to the widget, so leaving the dialog keeps the one it has.
		if (timeSet != 0) {
			timeIntent(getBaseContext());
		}
    	finish();
	}

	private DateSlider.OnDateSetListener mDateTimeSetListener =
        new DateSlider.OnDateSetListener() {
            @Override
            public void onDateSet(DateSlider view, Calendar selectedDate) {
                    // Zeroing the seconds stores a whole minute: a pick of 09:15 becomes 09:15:00.
                    selectedDate.set(Calendar.SECOND,0);            	
                    // get time from Slider
                    timeSet = selectedDate.getTimeInMillis();
                    
                    // the slider dismisses itself next, and onDismiss sends it to the widget
                  	finish();
            }
        };

    /**
     * The time travels in the "datetimebundle" extra, which WidgetProvider reads with getLong.
     */
    public void timeIntent(Context context) {
        
    	Intent datetimeintent = new Intent();
      	datetimeintent.setAction(DATETIME_ACTION);
      	Bundle extras = new Bundle();
      	extras.putLong("datetimebundle", timeSet);
      	datetimeintent.putExtras(extras);
      	sendBroadcast(datetimeintent);	
        
	}
}
