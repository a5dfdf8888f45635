/*
 * Reads the theme preference once at construction and uses it to pick black or white text for
 * three TextViews stacked vertically in the builder's custom view. Nothing appears on screen until
 * showDialog() is called.
 */
package ch.ralnetia.notifications;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds an AlertDialog showing the version, the about text and a contact link. The Dialog base is
 * never shown itself; only the inner builder is, through showDialog().
 */
public class AboutDialog extends Dialog {

	/**
	 * Holds the title, icon, layout and OK button set up by the constructor; showDialog only reads
	 * it.
	 */
	private AlertDialog.Builder aboutDialog;
	SharedPreferences prefs;
	boolean chboxTheme;


	public AboutDialog(Context context) {
		super(context);

		aboutDialog = new AlertDialog.Builder(context);

		prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// When "chbox_toggle_theme" has never been set it reads as false, which gives white text
		// in all three colour branches below.
		chboxTheme = prefs.getBoolean("chbox_toggle_theme", false);


		aboutDialog.setTitle(context.getString(R.string.txt_about));


		PackageInfo pInfo = null;
		try {
			// Looks up this app's own package to get the versionName shown on the first line.
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String versionInfo = pInfo.versionName;
		// A versionName of "2.1" gives the text "Version: 2.1".
		String versionString = String.format("Version: %s", versionInfo);
		TextView versionText = new TextView(context);
		versionText.setText(versionString);
		if (chboxTheme) {
			// HONEYCOMB comes before ICE_CREAM_SANDWICH, so both tests hold exactly when the SDK
			// is below HONEYCOMB; with the theme flag on, text is white there and black from
			// HONEYCOMB upward.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				versionText.setTextColor(Color.WHITE);
			} else {
				versionText.setTextColor(Color.BLACK);
			}
		} else {
			versionText.setTextColor(Color.WHITE);
		}
		versionText.setPadding(5, 5, 5, 5);

		TextView aboutText = new TextView(context);
		aboutText.setText(context.getString(R.string.txt_aboutText));
		if (chboxTheme) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				aboutText.setTextColor(Color.WHITE);
			} else {
				aboutText.setTextColor(Color.BLACK);
			}
		} else {
			aboutText.setTextColor(Color.WHITE);
		}
		aboutText.setPadding(5, 5, 5, 5);

		// One wrap-content params object is shared by both text views.
		ViewGroup.LayoutParams textOutLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		aboutText.setLayoutParams(textOutLayoutParams);	
		versionText.setLayoutParams(textOutLayoutParams);	

		TextView link = new TextView(context);
		// Html.fromHtml turns the anchor into a link span whose visible text comes from
		// R.string.txt_contact.
		link.setText(Html.fromHtml("<a href=\"mailto:notifier@mail.example?subject=Notifier: \">" + context.getString(R.string.txt_contact) + "</a> "));
		// Without this movement method the span is drawn as a link but ignores taps.
		link.setMovementMethod(LinkMovementMethod.getInstance());
		if (chboxTheme) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				link.setTextColor(Color.WHITE);
			} else {
				link.setTextColor(Color.BLACK);
			}
		} else {
			link.setTextColor(Color.WHITE);
		}


		link.setPadding(5, 5, 5, 5);


		aboutDialog.setIcon(R.drawable.ic_notifier);

		LinearLayout dialogLayout = new LinearLayout(context);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);

		// The order of addView sets the top-to-bottom order: version, about text, then contact
		// link.
		dialogLayout.addView(versionText);
		dialogLayout.addView(aboutText);
		dialogLayout.addView(link);

		aboutDialog.setView(dialogLayout);

		// The listener is empty because AlertDialog closes itself after a button click.
		aboutDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

			}
		});
	}

	/**
	 * Shows the about dialog. Callers call it after construction.
	 */
	public void showDialog() {
		// Each call makes and shows a new AlertDialog from the same builder.
		aboutDialog.show();
	}
}
