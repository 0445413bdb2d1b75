/*
 * Shows an indeterminate progress dialog for as long as the task runs. The background step does no
 * work and only checks every 100 ms whether it has been cancelled. setProgress must be called
 * before execute, because onPreExecute builds the dialog from those fields.
 */
package com.brivovik.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

/**
 * 취소(cancel)될 때까지 진행 팝업을 띄워 두는 작업.
 */
public class ProgressTask extends AsyncTask<Void, Void, Void> {

	private Context mContext = null;
	private String mTitle = null;
	private String mMessage = null;
	private boolean mCancelable = false;

	private ProgressDialog mDialog = null;

	public void setProgress(Context context, String title, String message, boolean cancelable) {
		mContext = context;
		mTitle = title;
		mMessage = message;
		mCancelable = cancelable;
	}

	@Override
	protected void onPreExecute() {
		mDialog = new ProgressDialog(mContext);
		mDialog.setTitle(mTitle);
		mDialog.setMessage(mMessage);
		mDialog.setIndeterminate(true);
		mDialog.setCancelable(mCancelable);
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// cancel(true) also interrupts the sleeping worker, which leaves the loop at once;
				// onCancelled then dismisses the dialog.
				cancel(true);
			}
		});
		mDialog.show();
	}

	@Override
	protected Void doInBackground(Void... params) {
		while (isCancelled() == false) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		return null;
	}

	@Override
	protected void onCancelled() {
		dismiss();
	}

	@Override
	protected void onPostExecute(Void result) {
		dismiss();
	}

	private void dismiss() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		// Set to null even when the dialog is not showing, so repeated calls do nothing.
		mDialog = null;
	}
}
