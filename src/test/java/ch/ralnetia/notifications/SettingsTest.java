/*
 * Tests the settings screen, the theme preference, the About dialog and the database upgrade. In
 * the theme test, MainActivity reads the theme preference after a pause and resume and, if it
 * changed, restarts itself with FLAG_ACTIVITY_CLEAR_TOP; the root background of the new instance
 * shows which theme applies. The upgrade test builds an older table by hand before DatabaseManager
 * first opens it.
 */
package ch.ralnetia.notifications;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings, About and the database.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The pager's parent is the screen's root, and its background is a plain colour chosen by the
	 * theme.
	 */
	private static int background(MainActivity main) {
		View root = (View) main.findViewById(R.id.viewpagerLayout).getParent();
		return ((ColorDrawable) root.getBackground()).getColor();
	}

	@Test
	@SuppressWarnings("deprecation")
	public void settingsHoldTheKeysAndTheThemeRestartsMainActivity() throws Exception {
		ActivityController<MainActivity> controller = Phone.launch();
		MainActivity main = controller.get();
		// The default theme is dark.
		assertEquals(main.getResources().getColor(R.color.background_dark), background(main));
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
		// Building the settings activity inflates the preferences XML, so every key below must
		// exist there.
		PreferenceActivity screen = Robolectric.buildActivity(Preferences.class, settings).setup().get();
		for (String key : Arrays.asList("chbox_toggle_theme", "chbox_toggle_vibration", "chbox_toggle_popup",
				"chbox_toggle_screen", "chbox_unlock_screen", "notification_tone_pref", "list_laterduration")) {
			assertNotNull(key, screen.findPreference(key));
		}

		// The preference is changed while MainActivity is paused, as if the settings screen were
		// in front.
		controller.pause();
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("chbox_toggle_theme", true).commit();
		controller.resume();
		// On resume the activity sees the new value and starts itself again with CLEAR_TOP.
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		MainActivity light = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		// The restarted activity uses the light background.
		assertEquals(main.getResources().getColor(R.color.background_light), background(light));
	}

	@Test
	public void aboutShowsTheVersionTheTextAndTheContactLink() throws Exception {
		MainActivity main = Phone.launch().get();
		shadowOf(main).clickMenuItem(R.id.menu_about);
		// The About dialog's custom view is a LinearLayout whose first three children are the
		// version, the about text and the contact line.
		LinearLayout about = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("Version: 2.2.4", ((TextView) about.getChildAt(0)).getText().toString());
		assertEquals(main.getString(R.string.txt_aboutText), ((TextView) about.getChildAt(1)).getText().toString());
		assertEquals("Contact ", ((TextView) about.getChildAt(2)).getText().toString());
	}

	@Test
	public void versionFourDatabaseWithIconGainsRecurringAndUpdates() {
		// The database is opened without DatabaseManager, so the table has exactly the older
		// schema, with no recurring column.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(Phone.context().getDatabasePath("notifications"), null);
		old.execSQL("create table notifications (_id integer primary key autoincrement, title TEXT NOT NULL, "
				+ "message TEXT NOT NULL, time TEXT NOT NULL, date TEXT NOT NULL, timedate TEXT NOT NULL, "
				+ "done TEXT NOT NULL, setclick TEXT NOT NULL, icon TEXT)");
		// Version 4 makes the next DatabaseManager open run its upgrade.
		old.setVersion(4);
		old.close();

		// Phone.store inserts ten values, so it succeeds only once the upgrade has added the
		// recurring column.
		int id = Phone.store("Old", "", 0, false, 0);
		ContentValues values = new ContentValues();
		values.put("title", "Renamed");
		// DatabaseManager.update returns the number of changed rows, here one.
		assertEquals(1, new DatabaseManager(Phone.context()).update("notifications", values, "_id = ?", new String[] { "" + id }));
		assertEquals(Arrays.asList("Renamed"), Phone.column("title", "1"));
		// The recurring value read back is the 0 that store wrote.
		assertEquals(Arrays.asList("0"), Phone.column("recurring", "1"));
	}
}
