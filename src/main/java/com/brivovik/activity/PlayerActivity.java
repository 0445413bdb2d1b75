/*
 * Runs the sheet-music player screen as a thin front end to PlayerService. onCreate reads the item
 * to play from the intent and starts the service, and onResume binds to it. Once bound, the
 * activity registers five callback objects so the service can drive the seek bar, the time labels,
 * the title, the button images and the SheetMusic view. User input goes the other way: clicks,
 * seek-bar drags, spinner choices and loop-dialog answers are forwarded to the bound service, and
 * nearly every handler dereferences mBoundService without a null check. The service's static
 * mMidiFile, mOptions and mSheet fields are shared with this class and let playback survive a
 * re-created activity. On destroy, the service is either kept running behind a notification for
 * background play or unbound and stopped.
 */
package com.brivovik.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovik.midi.ChantMidiPlayService;
import com.brivovik.midi.PlayerService;
import com.brivovik.midi.sheetmusic.SheetMusic;
import com.brivovik.player.hymnlite.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * One onClick(View) handles clicks from both the main layout and the settings and help dialogs,
 * dispatching on view id, and onLongClick shows a hint for each of those controls.
 */
public class PlayerActivity extends BaseActivity implements OnTouchListener,
		OnSeekBarChangeListener, OnItemSelectedListener,
		DialogInterface.OnClickListener, OnLongClickListener {

	/**
	 * Used only by the debug log at the top of onClick.
	 */
	private final String TAG = PlayerActivity.class.getName();

	public static final int PLAY_CHECK = 1;
	/**
	 * Each of these strings is used both as a SharedPreferences file name and as the single key
	 * stored in that file.
	 */
	public static final String PREF_SOUND = "PREF_SOUND";
	public static final String PREF_PLAY_VIEW = "PREF_PLAY_VIEW";
	public static final String PREF_HELP = "PREF_HELP";
	/**
	 * Both preference handles are fetched lazily in onCreate and reused by the click and spinner
	 * handlers to persist changes.
	 */
	SharedPreferences mPrefsSound = null;
	SharedPreferences mPrefsPlayView = null;

	/**
	 * Mirrors the service's play state through onChangePlayButton, so the back key can stop
	 * playback before finishing.
	 */
	private boolean mIsPlay = false;
	/**
	 * Volume is kept as 0..100 in steps of 10, shown to the user divided by 10, and scaled by 1.27
	 * before it is sent to the service.
	 */
	private final int MAX_SOUND = 100;
	private final int MIN_SOUND = 0;
	private LinearLayout mLinear = null;
	private SeekBar mSeekBar = null;
	private Button mBtnPartSoundDown = null;
	private Button mBtnPartSoundUp = null;

	private ImageButton mBtnPlay = null;
	private ImageButton mBtnPart = null;
	private ImageButton mBtnVerse = null;
	private ImageButton mBtnLoop = null;
	private ImageButton mBtnChorus = null;
	private CheckBox mCheckBookMark = null;

	private TextView mTextZoom = null;
	private TextView mTextSound = null;
	private TextView mTextTitle = null;
	private TextView mTxtCurDuration = null;
	private TextView mTxtRemainDuration = null;

	private LinearLayout mLinearVerse = null;
	private LinearLayout mLinearChorus = null;

	private TableRow mTableRow = null;

	private AlertDialog mAlertPopup = null;
	private boolean mCheckShow = false;

	private Toast mToast = null;

	/**
	 * Read from the PLAY_TYPE extra, with -1 when absent. Types 1 to 5 choose which intent extras
	 * are read. Type 4 never plays in the background, and type 5 plays from FILE_PATH.
	 */
	private int mPlayType = 0;
	private String[] mStrPartType = null;
	private String mContentsNo = null;
	private String mPageNo = null;
	private String mPageName = null;
	private String mFilePath = null;
	private String mCopyight = null;
	private String mListNo = null;
	private String mSeqNo = null;
	private String mOrderNo = null;

	/**
	 * Loaded from PREF_SOUND in onCreate with a default of 40, which the settings dialog shows as
	 * 4.
	 */
	private int mSoundVolume = 0;

	private int mPartCount = 0;
	/**
	 * Records which loop point the open confirmation dialog is about: -1 for none, 0 for start, 1
	 * for end. It is set by loopChoice and read by the dialog's button handler.
	 */
	private int mLoopStartAndEnd = -1;
	/**
	 * Background play is on when true; the back key, onPause, onUserLeaveHint and onDestroy all
	 * branch on it.
	 */
	private boolean mUseBgSetting = false;
	private boolean mIsPlayView = false;
	/**
	 * Cycles 0, 1, 2 on each loop-button click, and is overwritten whenever the service reports
	 * its loop type through loopButton.
	 */
	private int mLoopType = 0;
	/**
	 * Both flags are reset to false each time the settings dialog opens. The first selection event
	 * from each spinner, caused by populating it, is therefore skipped instead of being sent to
	 * the service again.
	 */
	private boolean mInstrument = false;
	private boolean mAccompaniment = false;

	/**
	 * While true, set through the service's onClickEnabled callback, both onClick handlers ignore
	 * all input; long-press hints still work.
	 */
	private boolean mClick = false;

	private AlertDialog mAlertDialog = null;

	/**
	 * Means a bind request has been issued; mBoundService stays null until onServiceConnected runs
	 * asynchronously.
	 */
	private boolean mIsBound = false;
	private boolean mFromService = false;
	/**
	 * The STOP extra. When true, the connection handler re-initializes playback instead of reusing
	 * the service's loaded file.
	 */
	private boolean mIsStop = false;

	private PlayerService mBoundService = null;

	/**
	 * Links the activity to the service after each bind. It either starts playback from the intent
	 * data or reattaches to what the service is already playing.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((PlayerService.PlayerServiceBinder) service)
					.getService();

			// Callbacks are registered before initialize or redrawAll, so the updates those calls
			// report reach this activity's views.
			mBoundService.setOnChangeProgressCallback(mProgressCallback);
			mBoundService.setOnChangeButtonCallback(mButtonCallback);
			mBoundService.setOnChangeInfoCallback(mInfoCallback);
			mBoundService.setOnChangeSheetMusic(mSheetMusicCallback);
			mBoundService.setOnLoopChoice(mLoopChoiceCallback);
			// The screen is visible again, so any background-play notification is removed.
			mBoundService.cancelNotification();

			// A fresh start happens when the intent asked for STOP or when the service has no
			// loaded file or options. Otherwise the existing song is kept and only its view is
			// rebuilt.
			if (mIsStop || PlayerService.mMidiFile == null
					|| PlayerService.mOptions == null) {
				mBoundService.initialize(PlayerActivity.this, mPlayType,
						mContentsNo, mPageNo, mPageName, mListNo, mOrderNo,
						mFilePath);
			} else {
				// The old sheet view was created with a previous activity as its context, so it is
				// detached and dropped before a replacement is built.
				if (PlayerService.mSheet != null) {
					PlayerService.mSheet.remove();
					PlayerService.mSheet.invalidate();
					PlayerService.mSheet = null;
				}

				// The zoom is restored from PREF_ZOOM and defaults to 1 when nothing has been
				// saved.
				SharedPreferences pref = getSharedPreferences("PREF_ZOOM",
						Activity.MODE_PRIVATE);
				PlayerService.mSheet = new SheetMusic(PlayerActivity.this);
				PlayerService.mSheet.init(PlayerService.mMidiFile,
						PlayerService.mOptions);
				PlayerService.mSheet.setZoom(pref.getFloat("PREF_ZOOM", 1));
				// The layout's children are replaced with the new sheet view so only one sheet is
				// ever shown.
				mLinear.requestLayout();
				mLinear.removeAllViews();
				mLinear.addView(PlayerService.mSheet);
				mLinear.requestLayout();

				// Pushes the current progress, buttons and times to the freshly registered
				// callbacks.
				mBoundService.redrawAll(PlayerActivity.this);
			}
		}

		// Clears the reference; later handlers that use mBoundService assume it is set again.
		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};

	/**
	 * Receives text and metadata updates from the service.
	 */
	PlayerService.OnChangeInfoCallback mInfoCallback = new PlayerService.OnChangeInfoCallback() {

		@Override
		public void onChangeTitle(String strTitle) {
			if (mTextTitle != null) {
				mTextTitle.setText(strTitle);
			}
		}

		@Override
		public void onContentsInfo(int nPlayType, String strContentsNo,
				String strPageNo, String strListNo, String strOrderNo) {
			// Keeping these current means a later initialize from onServiceConnected uses the item
			// the service last reported, not the original intent.
			mPlayType = nPlayType;
			mContentsNo = strContentsNo;
			mPageNo = strPageNo;
			mListNo = strListNo;
			mOrderNo = strOrderNo;
		}

		// The service passes remaining and elapsed time split into minutes and seconds.
		@Override
		public void onChangeMrCount(final int nReMin, final int nReSec,
				final int nCurMin, final int nCurSec) {
			displayPlayTime(nReMin, nReSec, nCurMin, nCurSec);
		}

		@Override
		public void onCopyight(String strCopyight) {
			mCopyight = strCopyight;
		}

		@Override
		public void onPartCount(int nPartCount) {
			mPartCount = nPartCount;
		}
	};

	/**
	 * Lets the service swap the SheetMusic view shown inside mLinear.
	 */
	PlayerService.OnChangeSheetMusic mSheetMusicCallback = new PlayerService.OnChangeSheetMusic() {

		@Override
		public void onCreateView(SheetMusic sheetMusic) {
			if ((sheetMusic != null) && (mLinear != null)) {
				// removeAllViews ensures a newly created sheet replaces, rather than stacks on,
				// the previous one.
				mLinear.requestLayout();
				mLinear.removeAllViews();
				mLinear.addView(sheetMusic);
			}
		}

		@Override
		public void onRemoveView(SheetMusic sheetMusic) {
			if ((sheetMusic != null) && (mLinear != null)) {
				mLinear.removeView(sheetMusic);
			}
		}
	};

	/**
	 * Keeps the seek bar in step with playback. These setProgress calls arrive with fromUser
	 * false, so onProgressChanged does not seek back.
	 */
	PlayerService.OnChangeProgressCallback mProgressCallback = new PlayerService.OnChangeProgressCallback() {

		@Override
		public void onChangeProgress(final int nProgress) {
			if (mSeekBar != null) {
				mSeekBar.setProgress(nProgress);
			}
		}

		@Override
		public void onChangeMax(final int nMax) {
			if (mSeekBar != null) {
				mSeekBar.setMax(nMax);
			}
		}

		@Override
		public void onClickEnabled(boolean bClick) {
			clickEnabled(bClick);
		}
	};

	/**
	 * Lets the service set the images and enabled state of the transport and option buttons.
	 */
	PlayerService.OnChangeButtonCallback mButtonCallback = new PlayerService.OnChangeButtonCallback() {

		@Override
		public void onChangePlayButton(boolean bPlaying) {
			if (mBtnPlay != null) {
				// mIsPlay is updated only once the play button exists, and true shows the stop
				// image.
				mIsPlay = bPlaying;
				if (bPlaying) {
					mBtnPlay.setBackgroundResource(R.drawable.btn_part_stop);
				} else {
					mBtnPlay.setBackgroundResource(R.drawable.btn_part_play);
				}
			}
		}

		@Override
		public void onChangeVerseButton(final int nVerseOption) {
			if (nVerseOption < 0) {
				if (mBtnVerse != null) {
					mBtnVerse.setClickable(false);
					mBtnVerse
							.setBackgroundResource(R.drawable.btn_music_original_disable);
				}

				if (mLinearVerse != null) {
					mLinearVerse.setEnabled(false);
					mLinearVerse.setClickable(false);
				}
			} else {
				if (mLinearVerse != null) {
					mLinearVerse.setClickable(true);
					mLinearVerse.setEnabled(true);
				}

				if (mBtnVerse != null) {
					mBtnVerse.setClickable(true);
					if (nVerseOption == 0) {
						mBtnVerse
								.setBackgroundResource(R.drawable.btn_music_original);
					} else if (nVerseOption == 1) {
						mBtnVerse
								.setBackgroundResource(R.drawable.btn_music_original_plus);
					} else if (nVerseOption == 2) {
						mBtnVerse
								.setBackgroundResource(R.drawable.btn_music_original_minus);
					}
				}
			}
		}

		@Override
		public void onChangeChorusButton(final int nChorusOption) {
			if (nChorusOption < 0) {
				if (mLinearChorus != null) {
					mLinearChorus.setEnabled(false);
					mLinearChorus.setClickable(false);
				}
				if (mBtnChorus != null) {
					mBtnChorus
							.setBackgroundResource(R.drawable.btn_part_chorus_disable);
					mBtnChorus.setClickable(false);
				}
			} else {
				if (mLinearChorus != null) {
					mLinearChorus.setClickable(true);
					mLinearChorus.setEnabled(true);
				}

				if (mBtnChorus != null) {
					mBtnChorus.setClickable(true);
					if (nChorusOption == 0) {
						mBtnChorus
								.setBackgroundResource(R.drawable.btn_part_chorus_normal);
					} else if (nChorusOption == 1) {
						mBtnChorus
								.setBackgroundResource(R.drawable.btn_part_chorus_press);
					}
				}
			}
		}

		@Override
		public void onChangePartButton(int nPartOption) {
			if (mBtnPart != null) {
				drawPartButton(nPartOption);
			}
		}
	};

	/**
	 * The service asks for confirmation of a loop start (0) or end (1) point, or reports the
	 * current loop type.
	 */
	PlayerService.OnLoopChoice mLoopChoiceCallback = new PlayerService.OnLoopChoice() {

		@Override
		public void onStartChoice() {
			loopChoice(0);
		}

		@Override
		public void onEndChoice() {
			loopChoice(1);
		}

		@Override
		public void onLoopButton(int nLoopType) {
			loopButton(nLoopType);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.playeractivity);
		// Keeps the display awake while this screen is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent intentChantMidiPlayService = new Intent(PlayerActivity.this,
				ChantMidiPlayService.class);

		// Stops any running ChantMidiPlayService before PlayerService is started below.
		stopService(intentChantMidiPlayService);

		mTextTitle = (TextView) findViewById(R.id.text_title);
		mLinear = (LinearLayout) findViewById(R.id.linear);

		mBtnPlay = (ImageButton) findViewById(R.id.btn_play);

		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		mBtnPart = (ImageButton) findViewById(R.id.btn_part);
		mLinearVerse = (LinearLayout) findViewById(R.id.linear_verse);
		mLinearChorus = (LinearLayout) findViewById(R.id.linear_part_chorus);
		mBtnVerse = (ImageButton) findViewById(R.id.btn_verse);
		mBtnChorus = (ImageButton) findViewById(R.id.btn_part_chorus);
		mBtnLoop = (ImageButton) findViewById(R.id.btn_loop);

		mTxtCurDuration = (TextView) findViewById(R.id.passduration);
		mTxtRemainDuration = (TextView) findViewById(R.id.remainduration);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_forward).setOnClickListener(this);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_forward).setOnClickListener(this);
		findViewById(R.id.linear_part_tempo_down).setOnClickListener(this);
		findViewById(R.id.linear_part_tempo_up).setOnClickListener(this);
		// The tempo and key containers get touch listeners that consume their touches; see
		// onTouch.
		findViewById(R.id.linear_part_tempo).setOnTouchListener(this);
		findViewById(R.id.linear_part_key_down).setOnClickListener(this);
		findViewById(R.id.linear_part_key_up).setOnClickListener(this);
		findViewById(R.id.linear_part_key).setOnTouchListener(this);
		findViewById(R.id.btn_menu).setOnClickListener(this);
		findViewById(R.id.linear_loop).setOnClickListener(this);

		// Every control with a click action also gets a long-press hint toast from onLongClick.
		mBtnPlay.setOnLongClickListener(this);
		mBtnPart.setOnLongClickListener(this);
		mLinearVerse.setOnLongClickListener(this);
		mLinearChorus.setOnLongClickListener(this);
		mBtnLoop.setOnLongClickListener(this);
		mBtnChorus.setOnLongClickListener(this);
		mBtnVerse.setOnLongClickListener(this);

		findViewById(R.id.btn_menu).setOnLongClickListener(this);
		findViewById(R.id.btn_back).setOnLongClickListener(this);
		findViewById(R.id.btn_forward).setOnLongClickListener(this);
		findViewById(R.id.linear_part_tempo_down).setOnLongClickListener(this);
		findViewById(R.id.linear_part_tempo_up).setOnLongClickListener(this);
		findViewById(R.id.linear_part_key_down).setOnLongClickListener(this);
		findViewById(R.id.linear_part_key_up).setOnLongClickListener(this);
		findViewById(R.id.linear_loop).setOnLongClickListener(this);

		mSeekBar.setOnSeekBarChangeListener(this);

		mBtnLoop.setOnClickListener(this);
		mBtnVerse.setOnClickListener(this);
		mBtnChorus.setOnClickListener(this);
		mLinearVerse.setOnClickListener(this);
		mLinearChorus.setOnClickListener(this);
		mBtnPlay.setOnClickListener(this);
		mBtnPart.setOnClickListener(this);

		Intent intent = getIntent();
		mFromService = intent.getBooleanExtra("FROM_SERVICE", false);
		mIsStop = intent.getBooleanExtra("STOP", false);
		mPlayType = intent.getIntExtra("PLAY_TYPE", -1);

		// Each play type fills only its own identifiers and leaves the rest null. For example,
		// type 5 sets only mFilePath, and -1 sets nothing.
		if ((mPlayType == 1) || (mPlayType == 3)) {
			mContentsNo = intent.getStringExtra("contents_no");
			mPageNo = intent.getStringExtra("page_no");
			mPageName = intent.getStringExtra("page_nm");
		} else if (mPlayType == 2) {
			mListNo = intent.getStringExtra("list_no");
			mSeqNo = intent.getStringExtra("seq_no");
			mPageName = intent.getStringExtra("page_nm");
			mContentsNo = intent.getStringExtra("contents_no");
			mPageNo = intent.getStringExtra("page_no");
			mOrderNo = intent.getStringExtra("order_no");
		} else if (mPlayType == 4) {
			mContentsNo = intent.getStringExtra("contents_no");
			mPageNo = intent.getStringExtra("page_no");
		} else if (mPlayType == 5) {
			mFilePath = intent.getStringExtra("FILE_PATH");
		}

		if (mPrefsSound == null) {
			mPrefsSound = getSharedPreferences(PREF_SOUND, Activity.MODE_PRIVATE);
		}
		mSoundVolume = mPrefsSound.getInt(PREF_SOUND, 40);

		if (mPrefsPlayView == null) {
			mPrefsPlayView = getSharedPreferences(PREF_PLAY_VIEW,
					Activity.MODE_PRIVATE);
		}
		// Defaults to false, which matches position 0 of the note-type spinner.
		mIsPlayView = mPrefsPlayView.getBoolean(PREF_PLAY_VIEW, false);

		SharedPreferences pref = getSharedPreferences("PREF_BACKGROUND_PLAY",
				Activity.MODE_PRIVATE);
		mUseBgSetting = pref.getBoolean("PREF_BACKGROUND_PLAY", false);

		// One toast instance is reused, so a new long-press hint replaces the text of the previous
		// one instead of queueing another toast.
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.CENTER, 0, 30);

		// Starting the service as well as binding it keeps it alive after unbindService, which is
		// what lets onDestroy leave it playing in the background.
		startService(new Intent(this, PlayerService.class));

		// Shows the help dialog unless the user turned it off.
		popupNotification();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Background 음원 재생 설정에서 재생 중이거나 알림 상태이면 종료하지 않음
			if (!mUseBgSetting || mPlayType == 4
					|| (!mBoundService.isPlaying() && !mBoundService.mIsNotify)) {
				if (mIsPlay) {
					mBoundService.changePlayButton();
				}

				finish();
			}
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		doBindService();
	}

	@Override
	protected void onPause() {

		if (mBoundService == null) {
			stopService(new Intent(this, PlayerService.class));
			finish();
		} else if (!mUseBgSetting
				|| mPlayType == 4
				|| !mBoundService.isPlaying()) {
			// Background 음원 재생 설정이 아니거나 재생 중이 아니면 정지
			mBoundService.setPlayButton(false);
		}

		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		// Background 음원 재생 중이면 서비스를 유지하고 알림으로 전환
		if (mUseBgSetting && mPlayType != 4 && mBoundService != null
				&& (mBoundService.isPlaying() || mBoundService.mIsNotify)) {

			doUnbindService();

			mBoundService.showNotification();
		} else {
			doUnbindService();

			stopService(new Intent(this, PlayerService.class));

			mBoundService = null;
		}

		// This must follow doUnbindService, because unbindService needs the same connection object
		// that was bound.
		mConnection = null;

		mInfoCallback = null;
		mSheetMusicCallback = null;
		mProgressCallback = null;
		mButtonCallback = null;
		mLoopChoiceCallback = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();

		// Background 음원 재생 중이면 알림으로 전환
		if (mUseBgSetting && mPlayType != 4
				&& mPlayType != 5
				&& mBoundService != null && mBoundService.isPlaying()) {

			mBoundService.showNotification();
		} else if (mBoundService != null) {
			mBoundService.setPlayButton(false);
			mBoundService.cancelNotification();
		}
	}

	/**
	 * 서비스 바인딩
	 */
	private void doBindService() {
		// The guard stops a second bindService on repeated resumes, since mIsBound stays true
		// until doUnbindService.
		if (!mIsBound) {
			bindService(new Intent(this, PlayerService.class), mConnection,
					Context.BIND_AUTO_CREATE);
		}

		mIsBound = true;
	}

	private void doUnbindService() {
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * SeekBar 위치이동 서비스와 처리
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only drags by the user seek, so progress updates pushed by the service do not loop back.
		if (fromUser) {
			mBoundService.seekTo(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// The service is told when a drag begins and where it ended, so it can handle progress
		// updates during the drag.
		mBoundService.seekBarStart();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mBoundService.seekBarStop(seekBar.getProgress());
	}

	@Override
	public void onClick(View v) {
		Log.e(TAG, "" + mClick);
		if (!mClick) {
			// US symbols force a '.' decimal separator. Without them, Float.parseFloat would
			// reject the comma that some locales would produce.
			DecimalFormat decimal = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
			float fZoom = 0.0f;
			Editor editor = null;
			switch (v.getId()) {
			// Tracks the help dialog's checkbox; the value is saved only when OK is pressed.
			case R.id.check_show: {
				CheckBox cb = (CheckBox) v;
				if (cb.isChecked()) {
					mCheckShow = true;
				} else {
					mCheckShow = false;
				}
			}
				break;
			case R.id.btn_ok: {
				// Persists whether help should show next time, which popupNotification reads with
				// a default of true.
				SharedPreferences prefs = getSharedPreferences(PREF_HELP,
						Activity.MODE_PRIVATE);
				Editor edit = prefs.edit();
				edit.putBoolean(PREF_HELP, mCheckShow);
				edit.commit();

				if (mAlertPopup != null) {
					mAlertPopup.dismiss();
					mAlertPopup = null;
				}
			}
				break;
			case R.id.check_part_bookmark:
				if (mCheckBookMark != null) {
					// The service toggles the bookmark and returns the new state for the checkbox.
					mCheckBookMark.setChecked(mBoundService.changeBookMark());
				}
				break;
			case R.id.btn_part_zoom_down:
				// The zoom returned by the service is rounded to one decimal for display; for
				// example, 0.8999999 becomes "0.9".
				fZoom = mBoundService.setZoomOut();
				fZoom = Float.parseFloat(decimal.format(fZoom));
				if (mTextZoom != null) {
					mTextZoom.setText("" + fZoom);
				}
				break;
			case R.id.btn_part_zoom_up:
				fZoom = mBoundService.setZoomIn();
				fZoom = Float.parseFloat(decimal.format(fZoom));
				if (mTextZoom != null) {
					mTextZoom.setText("" + fZoom);
				}
				break;
			case R.id.btn_part_sound_down:
				// Lowers the volume by 10, clamped at 0, and does nothing at 0. For example, 30
				// becomes 20, the service gets round(1.27 * 20) = 25, the value is saved, and 2 is
				// shown.
				if (mSoundVolume != MIN_SOUND) {
					mSoundVolume -= 10;
					if (mSoundVolume < MIN_SOUND) {
						mSoundVolume = MIN_SOUND;
					}
					float fSoundVolume = 1.27f * (float) mSoundVolume;
					mBoundService.setSoundDown(Math.round(fSoundVolume));

					editor = mPrefsSound.edit();
					editor.putInt(PREF_SOUND, mSoundVolume);
					editor.commit();

					if (mTextSound != null) {
						mTextSound.setText("" + mSoundVolume / 10);
					}
				}
				break;
			case R.id.btn_part_sound_up:
				// Raises the volume by 10, clamped at 100, and does nothing at 100. For example,
				// 90 becomes 100, the service gets round(1.27 * 100) = 127, and 10 is shown; as on
				// the way down, setSoundDown receives the absolute level.
				if (mSoundVolume != MAX_SOUND) {
					mSoundVolume += 10;
					if (mSoundVolume > MAX_SOUND) {
						mSoundVolume = MAX_SOUND;
					}
					float fSoundVolume = 1.27f * (float) mSoundVolume;
					mBoundService.setSoundDown(Math.round(fSoundVolume));

					editor = mPrefsSound.edit();
					editor.putInt(PREF_SOUND, mSoundVolume);
					editor.commit();

					if (mTextSound != null) {
						mTextSound.setText("" + mSoundVolume / 10);
					}
				}
				break;
			case R.id.btn_menu:
				showSettingDialog();
				break;
			case R.id.btn_part:
				// The service advances the part and returns its index; -1 makes drawPartButton
				// close the screen.
				int nPart = mBoundService.changePart();
				drawPartButton(nPart);
				break;
			case R.id.btn_back:
				mBoundService.rewind();
				break;
			case R.id.btn_play:
				mBoundService.changePlayButton();
				break;
			case R.id.btn_forward:
				mBoundService.fastForward();
				break;
			case R.id.linear_part_chorus:
			case R.id.btn_part_chorus:
				mBoundService.changeChorusOption();
				break;
			case R.id.linear_loop:
			case R.id.btn_loop:
				// Cycles the loop type 0, 1, 2, 0 locally before telling the service.
				mLoopType = (mLoopType + 1) % 3;
				mBoundService.setLoop(mLoopType);
				break;
			case R.id.linear_part_tempo_down:
				mBoundService.setTempoDown();
				break;
			case R.id.linear_part_tempo_up:
				mBoundService.setTempoUp();
				break;
			case R.id.linear_part_key_down:
				mBoundService.setKeyDown();
				break;
			case R.id.linear_part_key_up:
				mBoundService.setKeyUp();
				break;
			case R.id.linear_verse:
			case R.id.btn_verse:
				mBoundService.changeVerseOption();
				break;

			default:
				break;
			}
		}
	}

	private void displayPlayTime(final int nReMin, final int nReSec,
			final int nCurMin, final int nCurSec) {

		String strRemain = String.format("-%d:%02d", nReMin, nReSec);
		mTxtRemainDuration.setText(strRemain);

		strRemain = String.format("%d:%02d ", nCurMin, nCurSec);
		mTxtCurDuration.setText(strRemain);
	}

	/**
	 * Setting PopUp Layout
	 */
	private void showSettingDialog() {
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}

		mInstrument = false;
		mAccompaniment = false;

		String[] arraysHighlightSerup = getResources().getStringArray(
				R.array.highlight_setup_array);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		DecimalFormat decimal = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));

		SharedPreferences pref = getSharedPreferences("PREF_ZOOM",
				Activity.MODE_PRIVATE);
		// The zoom shown here comes from the saved preference, not from the service.
		float fZoom = pref.getFloat("PREF_ZOOM", 1);

		View layout = inflater.inflate(R.layout.dialog_player_menu,
				(ViewGroup) findViewById(R.id.dialog_root));

		layout.findViewById(R.id.btn_part_zoom_down).setOnClickListener(this);
		layout.findViewById(R.id.btn_part_zoom_up).setOnClickListener(this);

		layout.findViewById(R.id.btn_part_zoom_down).setOnLongClickListener(
				this);
		layout.findViewById(R.id.btn_part_zoom_up).setOnLongClickListener(this);

		TextView textCopyright = (TextView) layout
				.findViewById(R.id.text_copyright);

		// These views are kept in fields so the shared onClick can update the zoom, volume and
		// bookmark displays while the dialog is open.
		mBtnPartSoundDown = (Button) layout
				.findViewById(R.id.btn_part_sound_down);
		mBtnPartSoundUp = (Button) layout.findViewById(R.id.btn_part_sound_up);

		mBtnPartSoundDown.setOnClickListener(this);
		mBtnPartSoundUp.setOnClickListener(this);

		mBtnPartSoundDown.setOnLongClickListener(this);
		mBtnPartSoundUp.setOnLongClickListener(this);

		LinearLayout linearCopyrigth = (LinearLayout) layout
				.findViewById(R.id.linear_copyright);

		Spinner spinnerMusicNoteType = (Spinner) layout
				.findViewById(R.id.spinner_music_note_type);
		Spinner spinnerInstrument = (Spinner) layout
				.findViewById(R.id.spinner_instrument);
		Spinner spinnerAccompaniment = (Spinner) layout
				.findViewById(R.id.spinner_accompaniment);

		mCheckBookMark = (CheckBox) layout.findViewById(R.id.check_part_bookmark);
		mTextZoom = (TextView) layout.findViewById(R.id.text_zoom);
		mTextSound = (TextView) layout.findViewById(R.id.text_sound);

		mCheckBookMark.setChecked(mBoundService.isBookmarked());

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, arraysHighlightSerup);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerMusicNoteType.setAdapter(adapter);
		spinnerMusicNoteType.setOnItemSelectedListener(this);
		spinnerMusicNoteType.setOnLongClickListener(this);

		// Position 0 means mPlayView is false and 1 means true, the same mapping onItemSelected
		// uses when writing it back.
		if (!PlayerService.mOptions.mPlayView) {
			spinnerMusicNoteType.setSelection(0);
		} else {
			spinnerMusicNoteType.setSelection(1);
		}

		SharedPreferences prefsInstrument = getSharedPreferences(
				"PREF_INSTRUMENT", Activity.MODE_PRIVATE);

		SharedPreferences pzrefsAccompaniment = getSharedPreferences(
				"PREF_ACCOMPANIMENT", Activity.MODE_PRIVATE);

		// The instrument defaults to index 4 and the accompaniment to 0; both spinners list the
		// same instrument array.
		int nInstrument = prefsInstrument.getInt("PREF_INSTRUMENT", 4);
		int nAccompaniment = pzrefsAccompaniment
				.getInt("PREF_ACCOMPANIMENT", 0);

		ArrayAdapter<String> adapterInstrument = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, getResources()
						.getStringArray(R.array.instrument_setup_array));

		adapterInstrument
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerInstrument.setAdapter(adapterInstrument);
		spinnerInstrument.setOnItemSelectedListener(this);
		spinnerInstrument.setOnLongClickListener(this);
		spinnerInstrument.setSelection(nInstrument);

		ArrayAdapter<String> adapterAccompaniment = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, getResources()
						.getStringArray(R.array.instrument_setup_array));

		adapterAccompaniment
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerAccompaniment.setAdapter(adapterAccompaniment);
		spinnerAccompaniment.setOnItemSelectedListener(this);
		spinnerAccompaniment.setOnLongClickListener(this);
		spinnerAccompaniment.setSelection(nAccompaniment);

		if (mCopyight != null) {
			textCopyright.setText(mCopyight);
		} else {
			linearCopyrigth.setVisibility(View.GONE);
		}

		fZoom = Float.parseFloat(decimal.format(fZoom));

		// For example, a saved zoom of 1 is shown as "1.0".
		mTextZoom.setText("" + (Float.parseFloat(decimal.format(fZoom))));

		mTextSound.setText("" + (mSoundVolume / 10));

		mCheckBookMark.setOnClickListener(this);

		builder.setView(layout);
		mAlertDialog = builder.show();

		// On API levels above 10, the dialog is sized to half the screen width.
		if (10 < Build.VERSION.SDK_INT) {
			int nWidth = getResources().getDisplayMetrics().widthPixels;
			mAlertDialog.getWindow().setLayout(nWidth / 2,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean bProc = false;

		switch (v.getId()) {
		case R.id.linear_part_tempo:
		case R.id.linear_part_key:
			bProc = true;
			break;

		default:
			break;
		}

		return bProc;
	}

	private void drawPartButton(final int nPart) {

		if (nPart == -1) {
			Toast.makeText(PlayerActivity.this, "이미지 로드 실패",
					Toast.LENGTH_SHORT).show();

			finish();
		}

		switch (nPart) {
		case 0:
			mBtnPart.setBackgroundResource(R.drawable.btn_part_u_normal);
			break;
		case 1:
			mBtnPart.setBackgroundResource(R.drawable.btn_part_s1);
			break;
		case 2:
			mBtnPart.setBackgroundResource(R.drawable.btn_part_s2);
			break;
		case 3:
			mBtnPart.setBackgroundResource(R.drawable.btn_part_s3);
			break;
		case 4:
			mBtnPart.setBackgroundResource(R.drawable.btn_part_s4);
			break;
		case 5:
			mBtnPart.setBackgroundResource(R.drawable.btn_part_s5);
			break;
		case 6:
			mBtnPart.setBackgroundResource(R.drawable.btn_part_s6);
			break;
		case 7:
			mBtnPart.setBackgroundResource(R.drawable.btn_part_s7);
			break;
		case 8:
			mBtnPart.setBackgroundResource(R.drawable.btn_part_s8);
			break;
		case 9:
			mBtnPart.setBackgroundResource(R.drawable.btn_part_s9);
			break;
		case 10:
			mBtnPart.setBackgroundResource(R.drawable.btn_part_s10);
			break;
		case 11:
			mBtnPart.setBackgroundResource(R.drawable.btn_part_s11);
			break;
		case 12:
			mBtnPart.setBackgroundResource(R.drawable.btn_part_s12);
			break;
		case 13:
			mBtnPart.setBackgroundResource(R.drawable.btn_part_s13);
			break;
		case 14:
			mBtnPart.setBackgroundResource(R.drawable.btn_part_s14);
			break;
		case 15:
			mBtnPart.setBackgroundResource(R.drawable.btn_part_s15);
			break;
		default:
			break;
		}
	}

	/**
	 * Stores the loop type reported by the service, so the next click cycles from it, and shows
	 * the matching image.
	 */
	private void loopButton(final int nLoopType) {
		mLoopType = nLoopType;

		if (nLoopType == 0) {
			mBtnLoop.setBackgroundResource(R.drawable.btn_loop_normal);
		} else if (nLoopType == 1) {
			mBtnLoop.setBackgroundResource(R.drawable.btn_loop_infinite);
		} else if (nLoopType == 2) {
			mBtnLoop.setBackgroundResource(R.drawable.btn_loop_repeat);
		}
	}

	private void loopChoice(final int nStartAndEnd) {
		// This shares mAlertDialog with the settings dialog, so asking for a loop point closes any
		// open settings dialog.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
		mLoopStartAndEnd = nStartAndEnd;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.midi_loop_choice);
		builder.setPositiveButton(R.string.ok, this);
		builder.setNeutralButton(R.string.cancel, this);
		mAlertDialog = builder.show();
		// The dialog stays open on outside touches, so an answer normally comes through the OK or
		// Cancel button.
		mAlertDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		int nId = parent.getId();
		switch (nId) {
		case R.id.spinner_music_note_type:
			if (position == 0) {
				mIsPlayView = false;
			} else {
				mIsPlayView = true;
			}

			if (mPrefsPlayView != null) {
				Editor editor = mPrefsPlayView.edit();
				editor.putBoolean(PREF_PLAY_VIEW, mIsPlayView);
				editor.commit();
			}

			mBoundService.setPlayView(mIsPlayView);
			break;
		case R.id.spinner_instrument:
			if (mInstrument == true) {
				mBoundService.setInstrument(position);
			}

			mInstrument = true;
			break;
		case R.id.spinner_accompaniment:
			if (mAccompaniment == true) {
				mBoundService.setAccompaniment(position);
			}

			mAccompaniment = true;
			break;
		default:
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (!mClick) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				if (mLoopStartAndEnd == 0) {
					mBoundService.setLoopStartSetting(true);
				} else if (mLoopStartAndEnd == 1) {
					mBoundService.setLoopEndSetting(true);
				}
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				if (mLoopStartAndEnd == 0) {
					mBoundService.setLoopStartSetting(false);
				} else if (mLoopStartAndEnd == 1) {
					mBoundService.setLoopEndSetting(false);
				}
				break;

			default:
				break;
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.spinner_music_note_type:
			mToast.setText(R.string.midi_music_note_type);
			mToast.show();
			break;
		case R.id.btn_part_zoom_down:
			mToast.setText(R.string.midi_zoom_down);
			mToast.show();
			break;
		case R.id.btn_part_zoom_up:
			mToast.setText(R.string.midi_zoom_up);
			mToast.show();
			break;
		case R.id.btn_part_sound_down:
			mToast.setText(R.string.midi_sound_down);
			mToast.show();
			break;
		case R.id.btn_part_sound_up:
			mToast.setText(R.string.midi_sound_up);
			mToast.show();
			break;
		case R.id.spinner_instrument:
			mToast.setText(R.string.midi_instrument);
			mToast.show();
			break;
		case R.id.spinner_accompaniment:
			mToast.setText(R.string.midi_accompaniment);
			mToast.show();
			break;
		case R.id.btn_menu:
			mToast.setText(R.string.midi_setting);
			mToast.show();
			break;
		case R.id.btn_part:
			mToast.setText(R.string.midi_part_select);
			mToast.show();
			break;
		case R.id.btn_back:
			mToast.setText(R.string.midi_back);
			mToast.show();
			break;
		case R.id.btn_play:
			mToast.setText(R.string.midi_play_stop);
			mToast.show();
			break;
		case R.id.btn_forward:
			mToast.setText(R.string.midi_forward);
			mToast.show();
			break;
		case R.id.linear_part_chorus:
		case R.id.btn_part_chorus:
			mToast.setText(R.string.midi_chorus);
			mToast.show();
			break;
		case R.id.linear_loop:
		case R.id.btn_loop:
			mToast.setText(R.string.midi_loop);
			mToast.show();
			break;
		case R.id.linear_part_tempo_down:
			mToast.setText(R.string.midi_tempo_down);
			mToast.show();
			break;
		case R.id.linear_part_tempo_up:
			mToast.setText(R.string.midi_tempo_up);
			mToast.show();
			break;
		case R.id.linear_part_key_down:
			mToast.setText(R.string.midi_key_down);
			mToast.show();
			break;
		case R.id.linear_part_key_up:
			mToast.setText(R.string.midi_key_up);
			mToast.show();
			break;
		case R.id.linear_verse:
		case R.id.btn_verse:
			mToast.setText(R.string.midi_verse_skip);
			mToast.show();
			break;

		default:
			break;
		}

		return true;
	}

	/**
	 * Called from the service's onClickEnabled callback; true blocks both click handlers.
	 */
	public void clickEnabled(boolean bClick) {
		mClick = bClick;
	}

	private void popupNotification() {
		// The help flag defaults to true, so the dialog appears until the user saves it unchecked.
		SharedPreferences prefs = getSharedPreferences(PREF_HELP,
				Activity.MODE_PRIVATE);
		mCheckShow = prefs.getBoolean(PREF_HELP, true);

		if (mCheckShow) {
			if (mAlertPopup != null) {
				mAlertPopup.dismiss();
				mAlertPopup = null;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_notification,
					(ViewGroup) findViewById(R.id.dialog_root));

			TextView text = (TextView) layout
					.findViewById(R.id.txt_notification_data);
			CheckBox check = (CheckBox) layout.findViewById(R.id.check_show);

			text.setText(getResources().getString(R.string.midi_help));
			// mCheckShow is reset to the checkbox's initial layout state, so pressing OK without
			// touching it saves that state.
			mCheckShow = check.isChecked();
			check.setOnClickListener(this);
			layout.findViewById(R.id.btn_ok).setOnClickListener(this);

			builder.setView(layout);
			mAlertPopup = builder.show();
		}
	}
}
