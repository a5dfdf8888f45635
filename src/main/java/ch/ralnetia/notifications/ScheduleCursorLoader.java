/*
 * Base for background cursor loaders: subclasses supply the query, and every start forces a fresh
 * load instead of reusing an earlier cursor.
 */
package ch.ralnetia.notifications;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads a list's cursor in the background. MainActivity supplies loadInBackground, and
 * onContentChanged loads again while the loader is started.
 */
public abstract class ScheduleCursorLoader extends AsyncTaskLoader<Cursor> {

	public ScheduleCursorLoader(Context context) {
		super(context);
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}
}
