package com.brivovik.activity;

import android.app.Activity;
import android.view.View;

/**
 * Base of every screen; handles clicks that no screen claims.
 */
public class BaseActivity extends Activity implements View.OnClickListener {

	@Override
	public void onClick(View v) {
	}
}
