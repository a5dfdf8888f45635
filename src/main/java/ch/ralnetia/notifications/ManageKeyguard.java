/*
 * Keeps one static keyguard lock, shared by all callers, that turns the lock screen off while an
 * alarm is shown. disableKeyguard creates or reuses the lock and stores the KeyguardManager, so it
 * must run first. exitKeyguardSecurely uses that stored manager only while a lock is held; with no
 * lock held it calls back at once. reenableKeyguard, which also runs after a secure exit, drops
 * the lock so that a later disable starts a new one.
 */
package ch.ralnetia.notifications;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Disables the keyguard while a notification is shown, and puts it back afterwards.
 */
@SuppressWarnings("deprecation")
public class ManageKeyguard {
	private static KeyguardManager myKM;
	private static KeyguardManager.KeyguardLock myKL;

	public static synchronized void disableKeyguard(Context context) {
		myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// A held lock is reused, so repeated calls before a reenable share one lock.
		if (myKL == null) {
			myKL = myKM.newKeyguardLock("notifications");
		}
		myKL.disableKeyguard();
	}

	public static synchronized void reenableKeyguard() {
		if (myKL != null) {
			myKL.reenableKeyguard();
			myKL = null;
		}
	}

	/**
	 * Calls back once the keyguard is gone: right away if it is not disabled here, otherwise after
	 * the user got past the secure keyguard, which is then enabled again.
	 */
	public static synchronized void exitKeyguardSecurely(final LaunchOnKeyguardExit callback) {
		if (myKL == null) {
			callback.LaunchOnKeyguardExitSuccess();
			return;
		}
		myKM.exitKeyguardSecurely(new KeyguardManager.OnKeyguardExitResult() {
			public void onKeyguardExitResult(boolean success) {
				reenableKeyguard();
				if (success) {
					callback.LaunchOnKeyguardExitSuccess();
				}
			}
		});
	}

	public interface LaunchOnKeyguardExit {
		public void LaunchOnKeyguardExitSuccess();
	}
}
