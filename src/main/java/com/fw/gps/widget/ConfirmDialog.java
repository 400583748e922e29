/*
 * Wraps an AlertDialog.Builder with a fixed OK and cancel pair; the builder is made once, and show
 * builds a fresh dialog from it on each call.
 */
package com.fw.gps.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.fw.gps.xzz.R;

/**
 * Asks the user to confirm a message. OK calls the listener and closes the dialog; cancel only
 * closes it.
 */
public class ConfirmDialog {

	public interface OnOKClickListener {
		void onOKClick();
	}

	private AlertDialog.Builder builder;
	private OnOKClickListener listener;

	public ConfirmDialog(Context context, String message, String title) {
		builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The listener is read at click time, so one set after construction still runs.
				if (listener != null) {
					listener.onOKClick();
				}
			}
		});
		// A null listener lets the button simply close the dialog.
		builder.setNegativeButton(R.string.cancel, null);
	}

	public void setOnOKClickListener(OnOKClickListener listener) {
		this.listener = listener;
	}

	public void show() {
		builder.create().show();
	}
}
