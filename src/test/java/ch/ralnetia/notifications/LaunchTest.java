/*
 * Checks the first screen after launch: MainActivity's pager offers three titled pages, and a
 * dialog shows on the first launch only.
 */
package ch.ralnetia.notifications;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;

import com.viewpagerindicator.TitleProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherShowsThePagesNewPlannedAndArchive() throws Exception {
		MainActivity main = Phone.launch().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpagerLayout);
		TitleProvider titles = (TitleProvider) pager.getAdapter();
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("New", titles.getTitle(0));
		assertEquals("Planned", titles.getTitle(1));
		assertEquals("Archive", titles.getTitle(2));

		// The first launch shows an alert dialog. Resetting the shadow forgets it, so a second
		// launch in the same test, with the saved preferences kept, must not show it again.
		AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(whatsNew.isShowing());
		ShadowAlertDialog.reset();
		Phone.launch();
		assertNull("shown once per install", ShadowAlertDialog.getLatestAlertDialog());
	}
}
