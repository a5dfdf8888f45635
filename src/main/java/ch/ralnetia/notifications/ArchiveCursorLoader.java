/*
 * Loader for the archive list; it adds nothing to ScheduleCursorLoader, so it also loads on every
 * start.
 */
package ch.ralnetia.notifications;

import android.content.Context;

/**
 * The archive list's loader. It loads the same way as the planned list's.
 */
public abstract class ArchiveCursorLoader extends ScheduleCursorLoader {

	public ArchiveCursorLoader(Context context) {
		super(context);
	}
}
