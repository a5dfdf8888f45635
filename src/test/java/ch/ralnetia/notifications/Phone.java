package ch.ralnetia.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests do as the phone: start the launcher activity, let background work finish.
 */
class Phone {

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the activity that the manifest's launcher intent names. */
	static ActivityController<MainActivity> launch() throws Exception {
		Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		@SuppressWarnings("unchecked")
		Class<MainActivity> main = (Class<MainActivity>) Class.forName(launcher.getComponent().getClassName());
		return Robolectric.buildActivity(main, launcher).setup();
	}

	/** Runs the main looper until the list shows count rows, since the loaders work on their own thread. */
	static void waitForRows(ListView list, int count) throws InterruptedException {
		for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() != count); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
