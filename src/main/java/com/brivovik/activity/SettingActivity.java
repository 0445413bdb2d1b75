/*
 * Shows and stores playback settings: a player type and three on/off options, each kept in its own
 * preferences file named by the same key as the value inside it. onCreate reads each value, with a
 * default of type 1 and false for the switches, into the widgets. A checkbox click writes its new
 * state at once, while the player type is picked in a single-choice dialog and written only on OK.
 * The activity listens to both the views and the dialog, and each onClick overload dispatches on
 * an id or button value. It also opens an about screen and the phone dialer.
 */
package com.brivovik.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brivovik.player.hymnlite.R;

public class SettingActivity extends BaseActivity implements DialogInterface.OnClickListener 
{

	/**
	 * Each constant names both a preferences file and the key inside it.
	 */
	public static final String PREF_PLAYER_TYPE = "PREF_PLAYER_TYPE";
	public static final String PREF_NEXT_PLAY = "PREF_NEXT_PLAY";
	public static final String PREF_BACKGROUND_PLAY = "PREF_BACKGROUND_PLAY";
	public static final String PREF_AUTO_PLAY = "PREF_AUTO_PLAY";

	SharedPreferences mPrefsAutoPlay = null;
	SharedPreferences mPrefsPlayType = null;
	SharedPreferences mPrefsNextPlay = null; 
	SharedPreferences mPrefsBackgroundPlay = null;

	private AlertDialog.Builder mAlertDialog = null;

	/**
	 * Index into mPlayType; it holds the dialog's pick until OK saves it.
	 */
	private int mPlayerType = 0;
	
	private boolean mIsNextPlay = false;
	private boolean mIsBackgroundPlay = false;
	private boolean mIsAutoPlay = false;

	private String[] mPlayType = null;

	private TextView mTextTitle = null;
	private CheckBox mCheckNextPlay = null;
	private CheckBox mCheckBackgroundPlay = null;
	private CheckBox mCheckAutoPlay = null;
	Button mBtnPlayerType = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settingactivity);

		mTextTitle = (TextView) findViewById(R.id.text_title);
		mTextTitle.setText(getResources().getString(R.string.setting_setting));

		findViewById(R.id.tablerow_about).setOnClickListener(this);

		mBtnPlayerType = (Button) findViewById(R.id.btn_player_type);
		mCheckNextPlay = (CheckBox) findViewById(R.id.check_next);
		mCheckBackgroundPlay = (CheckBox) findViewById(R.id.check_background);
		mCheckAutoPlay = (CheckBox) findViewById(R.id.check_auto_play);
		mPlayType = getResources().getStringArray(R.array.player_type_array);
		
		if( mPrefsPlayType == null){
			mPrefsPlayType = 
					getSharedPreferences(PREF_PLAYER_TYPE, MODE_PRIVATE);
			mPlayerType = mPrefsPlayType.getInt(PREF_PLAYER_TYPE, 1);
		}
		if( mPrefsNextPlay == null){
			mPrefsNextPlay = 
					getSharedPreferences(PREF_NEXT_PLAY, MODE_PRIVATE);
			mIsNextPlay = mPrefsNextPlay.getBoolean(PREF_NEXT_PLAY, false);
		}
		if( mPrefsBackgroundPlay == null ){
			mPrefsBackgroundPlay = 
					getSharedPreferences(PREF_BACKGROUND_PLAY, MODE_PRIVATE);
			mIsBackgroundPlay = mPrefsBackgroundPlay.getBoolean(PREF_BACKGROUND_PLAY, false);
		}
		if( mPrefsAutoPlay == null )
		{
			mPrefsAutoPlay = 
					getSharedPreferences(PREF_AUTO_PLAY, MODE_PRIVATE);
			mIsAutoPlay = mPrefsAutoPlay.getBoolean(PREF_AUTO_PLAY, false);
		}

		// The stored type is used as an array index, so it must lie within the player type array.
		mBtnPlayerType.setText(mPlayType[mPlayerType]);
		mCheckNextPlay.setChecked(mIsNextPlay);
		mCheckBackgroundPlay.setChecked(mIsBackgroundPlay);
		mCheckAutoPlay.setChecked(mIsAutoPlay);

		mBtnPlayerType.setOnClickListener(this);
		mCheckBackgroundPlay.setOnClickListener(this);
		mCheckNextPlay.setOnClickListener(this);
		mCheckAutoPlay.setOnClickListener(this);
		
		findViewById(R.id.icon_callcenter).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) 
	{
		boolean isCheck;
		SharedPreferences.Editor editor;

		switch (v.getId())
		{
		case R.id.tablerow_about:
			Intent intent = new Intent(this, AboutActivity.class);
		    startActivity(intent);
			break;
			
		case R.id.btn_player_type:
			showAlertDaialog();
			break;
		case R.id.check_auto_play:
			// By the time onClick runs the checkbox has already toggled, so isChecked gives the
			// new state that is stored.
			isCheck = this.mCheckAutoPlay.isChecked();
			this.mCheckAutoPlay.setChecked(isCheck);
			
			editor = mPrefsAutoPlay.edit();
			editor.putBoolean(PREF_AUTO_PLAY, isCheck);                
	    	// commit writes synchronously before the click handler returns.
	    	editor.commit();
			break;
		
		case R.id.check_next:
			isCheck = this.mCheckNextPlay.isChecked();
			this.mCheckNextPlay.setChecked(isCheck);
			
			editor = mPrefsNextPlay.edit();
			editor.putBoolean(PREF_NEXT_PLAY, isCheck);                
	    	editor.commit();
			break;

		case R.id.check_background:
			isCheck = this.mCheckBackgroundPlay.isChecked();
			this.mCheckBackgroundPlay.setChecked(isCheck);

			editor = mPrefsBackgroundPlay.edit();
			editor.putBoolean(PREF_BACKGROUND_PLAY, isCheck); 
	    	editor.commit();
			break;
			
		case R.id.icon_callcenter:
			openCallcenter();
			break;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		// Non-negative values come from the single-choice list, negative ones from the buttons
		if (which >= 0 ){ 
			// A pick is only held in the field; nothing is shown or saved yet.
			mPlayerType = which;
		}
		else {
			switch(which)
			{ 
			// OK shows and saves the held pick; Cancel matches no case, so nothing changes.
			// Example: with type 1 saved, picking 0 then Cancel leaves the button and preferences
			// at 1, and the next showAlertDaialog reloads 1.
			case DialogInterface.BUTTON_POSITIVE:
						
				this.mBtnPlayerType.setText(mPlayType[mPlayerType]);     
						
				SharedPreferences.Editor editor = mPrefsPlayType.edit();
						 
				editor.putInt(PREF_PLAYER_TYPE, mPlayerType);
				editor.commit();
						
				break; 
			}
		} 
	}

	/**
	 * Opens the player-type picker with the saved type preselected; the list and both buttons
	 * report to onClick(DialogInterface, int).
	 */
	public void showAlertDaialog()
	{
		// The builder is reused, and its setters run on every call so the checked item follows the
		// saved type: a pick left by a cancelled dialog is dropped. Each show() builds a new dialog.
		if (mAlertDialog == null)
		{
			
			mAlertDialog = new AlertDialog.Builder(SettingActivity.this);
		}
		mPlayerType = mPrefsPlayType.getInt(PREF_PLAYER_TYPE, 1);

		mAlertDialog.setTitle(R.string.setting_midiplayar_type);
		
		mAlertDialog.setPositiveButton(	R.string.ok, this);
		mAlertDialog.setNeutralButton(R.string.cancel, this);
		mAlertDialog.setSingleChoiceItems(R.array.player_type_array, mPlayerType, this);

		mAlertDialog.show();
	}
	
	private void openCallcenter()
	{
		
		String strTelNumber = "020000000"; 
		// ACTION_DIAL opens the dialer with the number filled in but does not place the call;
		// startActivity throws ActivityNotFoundException if no app handles it.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + strTelNumber));
		startActivity(intent);
		
	}
}
