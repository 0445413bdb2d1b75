/*
 * Shows a message resource in an alert dialog titled with the app name and, if the latest SetError
 * call asked for it, finishes the owning activity when the user presses OK; cancelling the dialog
 * only dismisses it.
 */
package com.brivovik.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brivovik.player.hymnlite.R;

public class ErrorDisplayManager implements android.content.DialogInterface.OnClickListener, android.content.DialogInterface.OnCancelListener {

	private static ErrorDisplayManager m_Instance;
	private Activity m_Activity;
	public static LOG_LEVEL m_Level;
	private boolean mFinish=false;
	
	public ErrorDisplayManager(Activity _activity) {
		m_Activity = _activity;
	}

	public void SetError(LOG_LEVEL _level, int _msgId, boolean _finish) {
		
		mFinish=_finish;
		
		// Every level falls into the default branch, so the level does not change the outcome; an
		// empty resource string shows nothing but still updates the finish flag.
		switch (_level) {
		default:
			String msg = m_Activity.getString(_msgId);
			if (msg.length() > 0)
				displayErrorMsgBox(msg);
		}
	}

	public void displayErrorMsgBox(String _errMsg) {
		AlertDialog.Builder ad = new AlertDialog.Builder(m_Activity);
		ad.setTitle(R.string.app_name);
		ad.setMessage(_errMsg);
		ad.setPositiveButton(R.string.btn_ok, this);
		ad.setOnCancelListener(this);
		ad.show();
	}
	
	public enum LOG_LEVEL {
		INFO,
		WARN,
		ERROR, 
		CRITICAL
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// mFinish holds the value from the most recent SetError call, so a later call replaces an
		// earlier dialog's choice.
		if(mFinish)
			m_Activity.finish();
	}
}
