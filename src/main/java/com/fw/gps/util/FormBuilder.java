/*
 * Turns a form configuration string into Android input controls and checks entered values against
 * each field's rules. The constructor splits the configuration on | into rows, and buildLayout
 * splits each row on - into positional properties: control type at index 1, hint or title at 2,
 * width percent at 3, comma-separated options at 4, and an input-type or seconds flag at 5.
 * buildLayout must run before views and viewTypes are read, since it fills both as parallel lists
 * in row order. validate and checkRequired read dash-separated rule strings, with indices 4
 * through 7 holding the empty, kind, minimum and maximum rules.
 */
package com.fw.gps.util;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fw.gps.model.FormConfig;
import com.fw.gps.xzz.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FormBuilder {
	public FormConfig config = null;
	public String rows[] = null;
	/**
	 * Controls made by buildLayout, one per recognised row, in row order; viewTypes holds at the
	 * same index 0 for a text field, 1 for a radio group or spinner, and 2 for a time field.
	 */
	public List<View> views = null;
	public List<Integer> viewTypes = null;
	Activity activity = null;

	public FormBuilder(Activity activity, FormConfig config) {
		this.activity = activity;
		this.config = config;
		this.views = new ArrayList<View>();
		// split takes a regular expression, so the pipe must be escaped; an unescaped | would
		// split between every character.
		this.rows = config.getConfig().split("\\|");
		viewTypes = new ArrayList<Integer>();
	}
	/**
	 * check can save value to server by record validator min and max
	 * setting ,if return true,value can save,else return false.
	 * 
	 * @param record_validator
	 * @param record_value
	 */
	public boolean validate(String record_validator, String record_value) {
		// Index 4 is 1 when empty is allowed, 5 is 2 for a numeric value, 6 and 7 are the lower
		// and upper bounds, and ! means no bound. Example: with 5=2, 6=18, 7=99, the value 20
		// passes and 120 fails; with 5=0 the same bounds limit the text length instead.
		String[] validators = record_validator.split("-");
		// An empty value skips the bound checks and depends only on whether the field may be
		// empty.
		if (TextUtils.isEmpty(record_value)) {
			if (validators[4].equals("1")) {
				return true;
			} else {
				return false;
			}
		}
		if (validators[5].equals("2")) {
			// A value that is not an integer throws NumberFormatException here rather than
			// returning false.
			int num = Integer.valueOf(record_value);
			if ((validators[6].equals("!") || num >= Integer
					.valueOf(validators[6]))
					&& (validators[7].equals("!") || num <= Integer
							.valueOf(validators[7]))) {
				return true;
			} else {
				return false;
			}
		} else {
			int length = record_value.length();
			if ((validators[6].equals("!") || length >= Integer
					.valueOf(validators[6]))
					&& (validators[7].equals("!") || length <= Integer
							.valueOf(validators[7]))) {
				return true;
			} else {
				return false;
			}
		}
	}
	/**
	 * check can save value to server by record can empty property
	 * setting ,if return true,value can save,else return false.
	 * 
	 * @param record_validator
	 * @param record_value
	 */
	public boolean checkRequired(String record_validator, String record_value) {
		// Applies only the may-be-empty rule from index 4; any non-empty value passes without
		// bound checks.
		String[] validators = record_validator.split("-");
		if (TextUtils.isEmpty(record_value)) {
			if (validators[4].equals("1")) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}
	/**
	 * add auto height width layout
	 */
	public View buildLayout() {
		// Pixel width of the whole form; each control's width is taken as a percentage of it.
		int width = (int) (activity.getResources()
				.getDimension(R.dimen.form_width));
		LinearLayout layout = new LinearLayout(activity);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT)); 
        layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		// Running sum of percent widths in the open row, each item adding its width plus 5; once
		// the sum passes 100 the row is closed.
		int rowWidth = 0;
		LinearLayout row = new LinearLayout(activity);
		row.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT)); 
		row.setGravity(Gravity.CENTER);
		row.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < rows.length; i++) {
			String[] properties = rows[i].split("-");
			/**
			 * get row width by add every item width
			 */
			rowWidth += (Integer.valueOf(properties[3]) + 5);
			/**
			 * get item width
			 */
			int vw=width*Integer.valueOf(properties[3]) / 100;
			// 录入控件 0文本框 1下拉框 2时间选择 99单选按钮
			if (properties[1].equals("0")) {
				EditText editText = new EditText(activity);
				LinearLayout.LayoutParams editTextLayout = new LinearLayout.LayoutParams(
						vw,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				editTextLayout.setMargins(10, 10, 15, 15);
				editText.setLayoutParams(editTextLayout);
				editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				editText.setHint(properties[2]);
				/**
				 * 录入类型：1电话 2数字 3密码
				 */
				if (properties[5].equals("3"))
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				else if (properties[5].equals("2"))
					editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				else if (properties[5].equals("1"))
					editText.setInputType(InputType.TYPE_CLASS_PHONE);
				views.add(editText);
				viewTypes.add(0);

				// Wrapping example: widths 45, 45, 45 give sums 50, 100, 150, so the first two
				// share a row and the third closes it and starts a new row seeded with 50.
				if (rowWidth > 100) {
				    layout.addView(row);
				    // reset rowWidth and row
				    rowWidth = (Integer.valueOf(properties[3]) + 5);
				    row = new LinearLayout(activity);
				    row.setLayoutParams(new LinearLayout.LayoutParams(
				        LinearLayout.LayoutParams.MATCH_PARENT,
				        LinearLayout.LayoutParams.WRAP_CONTENT)); 
				    row.setGravity(Gravity.CENTER);
				    row.setOrientation(LinearLayout.HORIZONTAL);
				    row.addView(editText);
				} else {
				    row.addView(editText);
				}
				// The last configuration row flushes the open row, which would otherwise never be
				// added.
				if (i == (rows.length - 1))
					layout.addView(row);
			} else if (properties[1].equals("99")) {
				RadioGroup rg = new RadioGroup(activity);
				rg.setOrientation(RadioGroup.VERTICAL);
				// With more than one row the group is titled, above its buttons.
				if (rows.length > 1) {
					TextView titleView = new TextView(activity);
					titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
					titleView.setText(properties[2]);
					rg.addView(titleView);
				}
				String[] radios = properties[4].split(",");
				for (int j = 0; j < radios.length; j++) {
					RadioButton rb = new RadioButton(activity);
					rb.setText(radios[j]);
					// Button ids equal the option index, so the group's checked id is the chosen
					// option's position in index 4.
					rb.setId(j);
					rb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
					rg.addView(rb);
				}
				views.add(rg);
				// Radio groups share type 1 with spinners.
				viewTypes.add(1);
				if (rowWidth > 100) {
				    layout.addView(row);
				    rowWidth = (Integer.valueOf(properties[3]) + 5);
				    row = new LinearLayout(activity);
				    row.setLayoutParams(new LinearLayout.LayoutParams(
				        LinearLayout.LayoutParams.MATCH_PARENT,
				        LinearLayout.LayoutParams.WRAP_CONTENT)); 
				    row.setGravity(Gravity.CENTER);
				    row.setOrientation(LinearLayout.HORIZONTAL);
				    row.addView(rg);
				} else {
				    row.addView(rg);
				}
				if (i == (rows.length - 1)) {
					layout.addView(row);
				}
			} else if (properties[1].equals("1")) {
				// Options come from index 4 split on commas and are shown in that order.
				String items[] = properties[4].split(",");
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						activity, android.R.layout.simple_spinner_item, items);
				Spinner spinner = new Spinner(activity);
				LinearLayout.LayoutParams spinnerLayout = new LinearLayout.LayoutParams(
						vw, LinearLayout.LayoutParams.WRAP_CONTENT);
				spinnerLayout.setMargins(10, 10, 15, 15);
				spinner.setLayoutParams(spinnerLayout);
				spinner.setAdapter(adapter);
				views.add(spinner);
				viewTypes.add(1);
				if (rowWidth > 100) {
				    layout.addView(row);
				    rowWidth = (Integer.valueOf(properties[3]) + 5);
				    row = new LinearLayout(activity);
				    row.setLayoutParams(new LinearLayout.LayoutParams(
				        LinearLayout.LayoutParams.MATCH_PARENT,
				        LinearLayout.LayoutParams.WRAP_CONTENT)); 
				    row.setGravity(Gravity.CENTER);
				    row.setOrientation(LinearLayout.HORIZONTAL);
				    row.addView(spinner);
				} else {
				    row.addView(spinner);
				}
				if (i == (rows.length - 1)) {
					layout.addView(row);
				}
			} else if (properties[1].equals("2")) {
				final EditText dateText = new EditText(activity);
				LinearLayout.LayoutParams dateTextLayout = new LinearLayout.LayoutParams(
						vw, LinearLayout.LayoutParams.WRAP_CONTENT);
				dateTextLayout.setMargins(10, 10, 15, 15);
				dateText.setLayoutParams(dateTextLayout);
				dateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				dateText.setHint(properties[2]);
				dateText.setGravity(Gravity.CENTER);
				dateText.setCursorVisible(false);
				// The field takes no focus, so no keyboard opens and a click is the only way to
				// set the time.
				dateText.setFocusable(false);
				dateText.setFocusableInTouchMode(false);
				// Index 5 equal to 1 makes the field store seconds, always written as :00.
				final boolean withSeconds = properties[5].equals("1");
				dateText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final EditText editText = (EditText) v;
						
						TimePickerDialog timePickerDialog = null;
						// An empty field opens the picker at 00:00 in 24-hour mode; otherwise the
						// first two colon-separated parts of the stored text seed it, so 09:05:00
						// and 09:05 both open at 9:05.
						if(TextUtils.isEmpty(editText.getText().toString())) {
							timePickerDialog = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker timePicker, int hourOfDay,
										int minute) {
									// The 00 pattern zero-pads, so hour 9 and minute 5 become
									// 09:05, or 09:05:00 with seconds.
									DecimalFormat dfHour = new DecimalFormat("00");
									if (withSeconds) {
										editText.setText(dfHour.format(hourOfDay) + ":" + dfHour.format(minute) + ":00");
									} else {
										editText.setText(dfHour.format(hourOfDay) + ":" + dfHour.format(minute));
									}
								}
							}, 0, 0, true);
						} else {
							String[] dates = editText.getText().toString().split(":");
							if(withSeconds) { // reload time picker dialog if withSeconds
								timePickerDialog = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
									@Override
									public void onTimeSet(TimePicker timePicker, int hourOfDay,
											int minute) {
										DecimalFormat dfHour = new DecimalFormat("00");
										editText.setText(dfHour.format(hourOfDay) + ":" + dfHour.format(minute) + ":00");
									}
								}, Integer.valueOf(dates[0]), Integer.valueOf(dates[1]), true);
							} else {
								timePickerDialog = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
									@Override
									public void onTimeSet(TimePicker timePicker, int hourOfDay,
											int minute) {
										DecimalFormat dfHour = new DecimalFormat("00");
										editText.setText(dfHour.format(hourOfDay) + ":" + dfHour.format(minute));
									}
								}, Integer.valueOf(dates[0]), Integer.valueOf(dates[1]), true);
							}
						}
						timePickerDialog.show();
					}
				});
				views.add(dateText);
				viewTypes.add(2);
				if (rowWidth > 100) {
				    layout.addView(row);
				    rowWidth = (Integer.valueOf(properties[3]) + 5);
				    row = new LinearLayout(activity);
				    row.setLayoutParams(new LinearLayout.LayoutParams(
				        LinearLayout.LayoutParams.MATCH_PARENT,
				        LinearLayout.LayoutParams.WRAP_CONTENT)); 
				    row.setGravity(Gravity.CENTER);
				    row.setOrientation(LinearLayout.HORIZONTAL);
				    row.addView(dateText);
				} else {
				    row.addView(dateText);
				}
				if (i == (rows.length - 1)) {
					layout.addView(row);
				}
			} else if (i == (rows.length - 1)) {
				// An unknown last row adds no control, but the pending row is still shown.
				layout.addView(row);
			}
		}
		return layout;
	}
}
