/*
 * Runs the app's main activity under Robolectric and prints a text picture of it: the title of
 * every pager page, the title of the current page, each visible leaf view of that page with its id
 * name and text, and the alert dialog if one is still showing.
 */
package ch.ralnetia.notifications;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.viewpagerindicator.TitleProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (mvn -q test -Dtest=Start): launches MainActivity as the
 * phone's launcher does and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		MainActivity main = Phone.launch().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpagerLayout);
		StringBuilder pages = new StringBuilder("Pages:");
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			pages.append(" [").append(((TitleProvider) pager.getAdapter()).getTitle(i)).append("]");
		}
		System.out.println(pages);
		System.out.println("Page " + ((TitleProvider) pager.getAdapter()).getTitle(pager.getCurrentItem()) + ":");
		View page = main.findViewById(R.id.etxt_title);
		// Climbs from the title field to the pager's direct child, which is the page holding it;
		// this needs etxt_title to sit inside the pager.
		while (page.getParent() != pager) {
			page = (View) page.getParent();
		}
		print(page);
		// Gives null when no alert dialog was shown, hence the check.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
		}
	}

	private static void print(View view) {
		// A view that is invisible or gone is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		} else {
			// Views without an id (getId() is -1 or 0) have no resource entry name to look up, so
			// their name prints empty.
			String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
			String text = "";
			if (view instanceof TextView) {
				TextView tv = (TextView) view;
				// Empty text falls back to the hint, and Java's string concatenation prints
				// "(hint) null" when there is no hint either.
				text = tv.getText().length() > 0 ? tv.getText().toString() : "(hint) " + tv.getHint();
			}
			System.out.println("  " + view.getClass().getSimpleName() + " " + name + ": " + text);
		}
	}
}
