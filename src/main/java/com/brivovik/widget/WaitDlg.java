/*
 * Wraps an indeterminate progress dialog that the user cannot cancel. start builds the dialog on
 * first use and shows it; stopProgress dismisses it and drops it, so a later start builds a new
 * one.
 */
package com.brivovik.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 작업이 끝날 때까지 띄워 두는 대기 팝업 (사용자가 닫을 수 없다).
 */
public class WaitDlg {

	private Context mContext;
	private String mTitle;
	private String mMessage;
	private ProgressDialog mDialog = null;

	public WaitDlg(Context context, String title, String message) {
		mContext = context;
		mTitle = title;
		mMessage = message;
	}

	public void start() {
		if (mDialog == null) {
			mDialog = new ProgressDialog(mContext);
			mDialog.setTitle(mTitle);
			mDialog.setMessage(mMessage);
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(false);
		}
		mDialog.show();
	}

	public void stopProgress() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
}
