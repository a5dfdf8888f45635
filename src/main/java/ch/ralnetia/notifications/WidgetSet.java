/*
 * Runs without a visible window when the widget's set button is tapped. It reads the draft row and
 * shows exactly one toast: the title is missing or empty, no time was picked, or the notification
 * was set. Only in the last case does it send an explicit broadcast to WidgetSender, which
 * schedules the alarm and retires the draft.
 */
package ch.ralnetia.notifications;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.Toast;

public class WidgetSet extends Activity{
	
	public DatabaseManager mHelper;
	public SQLiteDatabase mDatabase;
	
	String n_title;
	long timedate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVisible(false);      

        checkEmpty();
        	
	      	String notitle = getString(R.string.tst_notext);
	      	String nodatetime = getString(R.string.tst_nodatetime);
	      	String success = getString(R.string.tst_success);

	      	// A null title means checkEmpty found no draft row, while an empty one means no text
	      	// was entered. Both cases show the same toast.
	      	if (n_title == null){
	        	CharSequence text = notitle;
	        	int duration = Toast.LENGTH_SHORT;
	        	Toast toast = Toast.makeText(this, text, duration);
	        	toast.show();
	        	
        	} else if (n_title.equals("")){
	        	CharSequence text = notitle;
	        	int duration = Toast.LENGTH_SHORT;
	        	Toast toast = Toast.makeText(this, text, duration);
	        	toast.show();
	        	 
        	} else if (timedate == 0){
	        	CharSequence text = nodatetime;
	        	int duration = Toast.LENGTH_SHORT;
	        	Toast toast = Toast.makeText(this, text, duration);
	        	toast.show();
        	} else {
	        	CharSequence text = success;
	        	int duration = Toast.LENGTH_SHORT;
	        	Toast toast = Toast.makeText(this, text, duration);
	        	toast.show();
	        	
	        	
	        	Intent send = new Intent(this, WidgetSender.class);
	        	sendBroadcast(send);
	        	finish();
        	}
	        	
	        
        	finish();
	        mDatabase.close();

    }

    /**
     * Leaves the last draft row's title and timedate in the fields. With no draft row, they stay
     * null and 0.
     */
    public void checkEmpty(){
		mHelper = new DatabaseManager(this);
		mDatabase = mHelper.getReadableDatabase();
		Cursor c = mDatabase.rawQuery("SELECT _id, title, time, date, timedate FROM notifications WHERE setclick = 'false'", null);

		if (c.moveToFirst()) {
			do {				
				timedate = c.getLong(c.getColumnIndex("timedate"));
				n_title = c.getString(c.getColumnIndex("title"));
			} while (c.moveToNext());
		}
		c.close();
		mDatabase.close();
	}
}
