/*
 * Stands in for the DateSlider library, which no package registry serves: a plain dialog with a
 * date picker, a time picker and a Set button, with only the members that the app calls.
 */
package com.googlecode.android.widgets.DateSlider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;

public class DateSlider extends Dialog {

	public interface OnDateSetListener {
		public void onDateSet(DateSlider view, Calendar selectedDate);
	}

	protected final OnDateSetListener onDateSetListener;
	protected final Calendar mTime;

	public DateSlider(Context context, OnDateSetListener listener, Calendar initialTime) {
		super(context);
		onDateSetListener = listener;
		mTime = (Calendar) initialTime.clone();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = getContext();
		final DatePicker datePicker = new DatePicker(context);
		datePicker.init(mTime.get(Calendar.YEAR), mTime.get(Calendar.MONTH), mTime.get(Calendar.DAY_OF_MONTH), null);
		final TimePicker timePicker = new TimePicker(context);
		timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
		timePicker.setCurrentHour(mTime.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(mTime.get(Calendar.MINUTE));

		Button set = new Button(context);
		set.setText("Set");
		set.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mTime.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
						timePicker.getCurrentHour(), timePicker.getCurrentMinute());
				if (onDateSetListener != null) {
					onDateSetListener.onDateSet(DateSlider.this, (Calendar) mTime.clone());
				}
				dismiss();
			}
		});

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(datePicker);
		layout.addView(timePicker);
		layout.addView(set);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(layout);
		setContentView(scroll);
	}
}
