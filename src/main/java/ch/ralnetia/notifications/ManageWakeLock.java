/*
 * Keeps one static full wake lock so an alarm can wake the device and light the screen. Both
 * methods are synchronized on the class, and a null field means no lock is held, so releaseAll
 * without an earlier acquire does nothing.
 */
package ch.ralnetia.notifications;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one full wake lock for the whole app, so the screen turns on when an alarm goes off.
 */
public class ManageWakeLock {
	private static PowerManager.WakeLock mWakeLock;

	/**
	 * Turns the screen on and keeps it on. A second call while the lock is held does nothing.
	 */
	@SuppressWarnings("deprecation")
	public static synchronized void acquireFull(Context context) {
		if (mWakeLock != null) {
			return;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "notifications:full");
		mWakeLock.acquire();
	}

	public static synchronized void releaseAll() {
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
}
