/*
 * Background task that keeps the Context passed to its constructor. Once executed, doInBackground
 * gets that context's content resolver, reads the event start key from a new ContentValues, and
 * returns null.
 */
package ch.ralnetia.notifications;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.CalendarContract;

public class CalendarReader extends AsyncTask<Object, Object, Object>
{
	Context context;
	
	public CalendarReader(Context cContext) {
		context = cContext;
	}

	@Override
	protected Object doInBackground(Object... params) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.get(CalendarContract.Events.DTSTART);
		return null;
	}
	

}
