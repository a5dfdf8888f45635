/*
 * Robolectric tests that drive MainActivity through its widgets and menus, then check the database
 * through Phone.column and the alarms through the alarm manager's shadow. Rows are either written
 * directly with Phone.store or created through the form. The lists load on a background loader, so
 * Phone.waitForRows idles the main looper until the expected count appears. Selection and edit
 * mode live in MainActivity statics, which are read directly or by reflection and are reset by
 * Phone.launch.
 */
package ch.ralnetia.notifications;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.viewpagerindicator.TitlePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen as a person uses it: create, the lists, select and delete, edit, the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * One day ahead with seconds and milliseconds zeroed, because the slider picks whole minutes;
	 * for example, 14:37:52.123 becomes 14:37:00.000 tomorrow.
	 */
	private static Calendar inOneDay() {
		Calendar time = Calendar.getInstance();
		time.add(Calendar.DAY_OF_MONTH, 1);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		return time;
	}

	/**
	 * Picks an item of the list dialog shown most recently, such as the icon or repetition
	 * chooser.
	 */
	private static void clickItem(int position) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(position);
	}

	@Test
	public void createStoresTheRowArmsTheAlarmAndShowsItInPlanned() throws Exception {
		MainActivity main = Phone.launch().get();
		((EditText) main.findViewById(R.id.etxt_title)).setText("Dentist");
		((EditText) main.findViewById(R.id.etxt_message)).setText("Bring the card");
		Calendar time = inOneDay();
		main.findViewById(R.id.btn_setdate).performClick();
		Phone.pickDateTime(time);
		main.findViewById(R.id.btn_iconchooser).performClick();
		// Item 3 of the icon chooser; the stored icon checked below shows that it is
		// ic_stat_barcode.
		clickItem(3);
		main.findViewById(R.id.btn_recurring).performClick();
		// Item 2 of the repetition chooser; the stored 86400000 checked below is one day in
		// milliseconds.
		clickItem(2);
		main.findViewById(R.id.btn_setnotification).performClick();

		assertEquals(Arrays.asList("Dentist"), Phone.column("title", "1"));
		assertEquals(Arrays.asList("Bring the card"), Phone.column("message", "1"));
		// The slider picks to the minute, and the app zeroes the seconds.
		long stored = Long.parseLong(Phone.column("timedate", "1").get(0));
		// Compared to the second, which works because of the zeroing in inOneDay.
		assertEquals(time.getTimeInMillis() / 1000, stored / 1000);
		assertEquals(Arrays.asList("" + R.drawable.ic_stat_barcode), Phone.column("icon", "1"));
		assertEquals(Arrays.asList("86400000"), Phone.column("recurring", "1"));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) main.getSystemService(MainActivity.ALARM_SERVICE)).getNextScheduledAlarm();
		// The alarm fires at the stored time and carries the new row's id in its ID extra.
		assertEquals(stored, alarm.triggerAtTime);
		assertEquals(Integer.parseInt(Phone.column("_id", "1").get(0)), shadowOf(alarm.operation).getSavedIntent().getIntExtra("ID", -1));
		assertEquals("Notification set", ShadowToast.getTextOfLatestToast());
		// A successful set clears the form.
		assertEquals("", ((EditText) main.findViewById(R.id.etxt_title)).getText().toString());

		ListView planned = (ListView) main.findViewById(R.id.schedule_list);
		Phone.waitForRows(planned, 1);
		// getView with a null convertView builds a fresh row to read, so the list itself need not
		// be drawn.
		View row = planned.getAdapter().getView(0, null, planned);
		assertEquals("Dentist", ((TextView) row.findViewById(R.id.txtv_title)).getText().toString());
	}

	@Test
	public void createAfterAResumeTakesTheTimeShownNotAnEarlierPick() throws Exception {
		ActivityController<MainActivity> controller = Phone.launch();
		MainActivity main = controller.get();
		((EditText) main.findViewById(R.id.etxt_title)).setText("Tomorrow");
		main.findViewById(R.id.btn_setdate).performClick();
		Phone.pickDateTime(inOneDay());
		main.findViewById(R.id.btn_setnotification).performClick();
		// The first set stores tomorrow's pick; pausing and resuming must drop that pick, so the
		// next set uses the time now shown.
		controller.pause().resume();
		((EditText) main.findViewById(R.id.etxt_title)).setText("Now");
		main.findViewById(R.id.btn_setnotification).performClick();

		long stored = Long.parseLong(Phone.column("timedate", "title = 'Now'").get(0));
		// The stored time is within one minute (60000 ms) of now, not a day ahead.
		assertTrue(Math.abs(stored - System.currentTimeMillis()) < 60000);
	}

	@Test
	public void createWithoutTitleStoresNothing() throws Exception {
		MainActivity main = Phone.launch().get();
		((EditText) main.findViewById(R.id.etxt_message)).setText("No title");
		// A message alone is not enough; a missing title stops the set before any insert.
		main.findViewById(R.id.btn_setnotification).performClick();

		assertEquals("Please enter a title", ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.emptyList(), Phone.column("_id", "1"));
	}

	/** 1 January 2100, 10:00 UTC: far enough ahead for any alarm. */
	private static final long DUE = 4102480800000L;

	/**
	 * Stores a pending or done row at DUE with no repetition.
	 */
	private static int store(String title, boolean done) {
		return Phone.store(title, "", DUE, done, 0);
	}

	/**
	 * mActionMode is a private static field, so it is read by reflection with a null instance.
	 */
	private static ActionMode actionMode() throws Exception {
		Field mode = MainActivity.class.getDeclaredField("mActionMode");
		mode.setAccessible(true);
		return (ActionMode) mode.get(null);
	}

	/**
	 * Page indexes: 0 is New, 1 is Planned, 2 is Archive, as the titles in LaunchTest show.
	 */
	private static void showPage(MainActivity main, int page) {
		((TitlePageIndicator) main.findViewById(R.id.indicator)).setCurrentItem(page);
	}

	/** Ticks the checkbox of the row at position in the list. */
	private static void tick(ListView list, int position) {
		// The checkbox listener of the fresh row view updates the app's selection, which the
		// action mode then counts.
		list.getAdapter().getView(position, null, list).findViewById(R.id.chk_schedule).performClick();
	}

	@Test
	public void listsShowPendingRowsInPlannedAndDoneRowsInArchive() throws Exception {
		// The rows are stored before launch, so the first loads already see them.
		store("Pending", false);
		store("Done", true);
		MainActivity main = Phone.launch().get();
		ListView planned = MainActivity.lv;
		ListView archive = MainActivity.lv2;
		Phone.waitForRows(planned, 1);
		Phone.waitForRows(archive, 1);

		View row = planned.getAdapter().getView(0, null, planned);
		assertEquals("Pending", ((TextView) row.findViewById(R.id.txtv_title)).getText().toString());
		// An empty message shows as "-".
		assertEquals("-", ((TextView) row.findViewById(R.id.txtv_message)).getText().toString());
		// The time column shows only the time of day, formatted by DateUtils for the current
		// locale.
		assertEquals(DateUtils.formatDateTime(main, DUE, DateUtils.FORMAT_SHOW_TIME),
				((TextView) row.findViewById(R.id.txtv_time)).getText().toString());
		// The icon drawable comes from the stored resource id.
		assertEquals(R.drawable.ic_stat_star, shadowOf(((ImageView) row.findViewById(R.id.notify_icon)).getDrawable()).getCreatedFromResId());
		View done = archive.getAdapter().getView(0, null, archive);
		assertEquals("Done", ((TextView) done.findViewById(R.id.txtv_title)).getText().toString());
	}

	@Test
	public void tickedRowsAreDeletedWithTheirAlarms() throws Exception {
		int first = store("First", false);
		int second = store("Second", false);
		int kept = store("Kept", false);
		// Arms an alarm for every pending row, as after a reboot, so the delete has alarms to
		// cancel.
		new OnReboot().setNotifications(Phone.context());
		MainActivity main = Phone.launch().get();
		showPage(main, 1);
		ListView planned = (ListView) main.findViewById(R.id.schedule_list);
		Phone.waitForRows(planned, 3);
		tick(planned, 0);
		tick(planned, 1);

		// Two ticks, and the action mode title counts them.
		assertEquals("Selected: 2", actionMode().getTitle().toString());
		// Delete removes the two ticked rows and cancels their alarms; the untouched row keeps its
		// alarm.
		actionMode().getMenu().performIdentifierAction(R.id.menu_action_delete, 0);
		assertEquals(Arrays.asList("Kept"), Phone.column("title", "1"));
		assertFalse(Phone.alarmArmed(first));
		assertFalse(Phone.alarmArmed(second));
		assertTrue(Phone.alarmArmed(kept));
		// The Planned list reloads down to the one kept row.
		Phone.waitForRows(planned, 1);
	}

	/** Stores a row, then ticks it in Planned and picks edit in the action mode. */
	private static MainActivity editNewRow(String title) throws Exception {
		// 7 * 24 * 60 * 60000 is one week, 604,800,000 ms, so the test can tell whether editing
		// kept the repetition.
		Phone.store(title, "", DUE, false, 7 * 24 * 60 * 60000);
		MainActivity main = Phone.launch().get();
		showPage(main, 1);
		Phone.waitForRows(MainActivity.lv, 1);
		tick(MainActivity.lv, 0);
		// Edit is chosen from the action mode while exactly one row is ticked.
		actionMode().getMenu().performIdentifierAction(R.id.menu_action_edit, 0);
		return main;
	}

	@Test
	public void editLoadsTheRowAndSetUpdatesItAndItsAlarm() throws Exception {
		MainActivity main = editNewRow("Old");
		EditText title = (EditText) main.findViewById(R.id.etxt_title);
		assertEquals("Old", title.getText().toString());
		// While editing, the first page's title reads Edit.
		assertEquals("Edit", MainActivity.CONTENT[0]);
		title.setText("New");
		// Set in edit mode updates the existing row instead of inserting a new one.
		main.findViewById(R.id.btn_setnotification).performClick();

		assertEquals(Arrays.asList("New"), Phone.column("title", "1"));
		// No time was picked, so the stored one stays.
		assertEquals(Arrays.asList("" + DUE), Phone.column("timedate", "1"));
		// Nor was an icon or a repetition, so the row keeps its own.
		assertEquals(Arrays.asList("" + R.drawable.ic_stat_star), Phone.column("icon", "1"));
		assertEquals(Arrays.asList("604800000"), Phone.column("recurring", "1"));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) main.getSystemService(MainActivity.ALARM_SERVICE)).getNextScheduledAlarm();
		// The alarm is set again for the unchanged due time and the same row id.
		assertEquals(DUE, alarm.triggerAtTime);
		assertEquals(Phone.column("_id", "1").get(0), "" + shadowOf(alarm.operation).getSavedIntent().getIntExtra("ID", -1));
		// Setting ends edit mode, and the first page is titled New again.
		assertEquals(0, MainActivity.EDITMODE);
		assertEquals("New", MainActivity.CONTENT[0]);
	}

	@Test
	public void cancelLeavesEditMode() throws Exception {
		MainActivity main = editNewRow("Row");
		// editNewRow left edit mode on.
		assertEquals(1, MainActivity.EDITMODE);
		// The cancel menu item ends edit mode, renames the page and clears the form.
		shadowOf(main).clickMenuItem(R.id.menu_cancel);
		assertEquals(0, MainActivity.EDITMODE);
		assertEquals("New", MainActivity.CONTENT[0]);
		assertEquals("", ((EditText) main.findViewById(R.id.etxt_title)).getText().toString());
	}

	@Test
	public void deleteInTheArchiveWhileEditingLeavesEditMode() throws Exception {
		// A done row for the archive, besides the row that will be edited.
		store("Done", true);
		MainActivity main = editNewRow("Row");
		// Without the swipe's animation, so that the pager lets go of page 0 at once, as it does
		// once a swipe has settled.
		((ViewPager) main.findViewById(R.id.viewpagerLayout)).setCurrentItem(2, false);
		Phone.waitForRows(MainActivity.lv2, 1);
		// Ticks the done row in the archive and deletes it.
		tick(MainActivity.lv2, 0);
		actionMode().getMenu().performIdentifierAction(R.id.menu_action_delete, 0);

		// Only the archive row is gone, yet edit mode still ends and the page title is reset.
		assertEquals(Arrays.asList("Row"), Phone.column("title", "1"));
		assertEquals(0, MainActivity.EDITMODE);
		assertEquals("New", MainActivity.CONTENT[0]);
	}

	@Test
	public void deleteAllAsksThenRemovesThePagesRowsAndAlarms() throws Exception {
		int pending = store("Pending", false);
		store("Done", true);
		new OnReboot().setNotifications(Phone.context());
		MainActivity main = Phone.launch().get();
		showPage(main, 1);
		// Delete all on the Planned page asks first: nothing is removed until the positive button
		// is pressed.
		shadowOf(main).clickMenuItem(R.id.menu_delete);
		assertEquals(2, Phone.column("_id", "1").size());
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		// Confirming on Planned deletes only the pending rows and cancels their alarms.
		assertEquals(Arrays.asList("Done"), Phone.column("title", "1"));
		assertFalse(Phone.alarmArmed(pending));

		showPage(main, 2);
		// On the archive page the same menu item removes the done rows.
		shadowOf(main).clickMenuItem(R.id.menu_delete);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Collections.emptyList(), Phone.column("_id", "1"));
		// With no rows left, the menu item shows a toast instead of asking.
		shadowOf(main).clickMenuItem(R.id.menu_delete);
		assertEquals("No entries", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tabIdExtraOpensThatPage() throws Exception {
		MainActivity main = Phone.launch().get();
		// onNewIntent reads tabID and switches the pager, and MainActivity.currentPage follows it.
		main.onNewIntent(new Intent(main, MainActivity.class).putExtra("tabID", 2));
		assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpagerLayout)).getCurrentItem());
		assertEquals(2, MainActivity.currentPage);
	}
}
