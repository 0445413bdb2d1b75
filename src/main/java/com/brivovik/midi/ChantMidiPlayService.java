/*
 * Plays MIDI song pages through the MidiPlayerMgr singleton and keeps the playback state: page
 * position, key, tempo, part, chorus and times. It pushes that state to a bound client through
 * three callback interfaces. After binding, the client calls initialize. That either posts a
 * MyHandler message at once, or first runs a MidiSamplingWaveOut calibration whose
 * onMidiSamplingWave stores a buffer count and then posts the same message. MyHandler loads the
 * navigation bounds from the database and calls movePage(0), which loads the page's MIDI bytes and
 * prepares the player; setPlayButton then starts, pauses or resumes it. While playing, a 500 ms
 * Timer posts updateSeekBarThread to the main thread, which acts on the player's status, while
 * notification buttons, media buttons and call-state changes feed back into setPlayButton and
 * movePage.
 */
package com.brivovik.midi;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.brivovik.activity.ChantMidiPlayActivity;
import com.brivovik.database.DatabaseHelper;
import com.brivovik.player.hymnlite.R;
import com.brivovik.util.ErrorDisplayManager;
import com.brivovik.util.ProgressTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class ChantMidiPlayService extends Service implements
		MidiSamplingWaveCallback {
	/**
	 * The tag is the activity's simple name, so the service's log lines appear under the same tag
	 * as the activity's.
	 */
	public static final String TAG = ChantMidiPlayActivity.class
			.getSimpleName();

	/**
	 * NOTIFY_PLAYER is both the id given to NotificationManager.notify/cancel and the base of the
	 * action codes; the notification buttons send these codes as the intent's data URI, and
	 * onStartCommand parses them back to an int.
	 */
	public static final int NOTIFY_PLAYER = 1000;
	public static final int NOTIFY_PLAY = NOTIFY_PLAYER + 1;
	public static final int NOTIFY_PREV = NOTIFY_PLAYER + 2;
	public static final int NOTIFY_NEXT = NOTIFY_PLAYER + 3;
	public static final int NOTIFY_CLOSE = NOTIFY_PLAYER + 4;

	/**
	 * Each name is used both as a preference file name and as the key inside it;
	 * PREF_MIDI_SAMPLING holds the buffer count written by onMidiSamplingWave, PREF_SDK_VERSION
	 * the SDK level it was measured on.
	 */
	public static final String PREF_MIDI_SAMPLING = "PREF_MIDI_SAMPLING";
	public static final String PREF_SDK_VERSION = "PREF_SDK_VERSION";

	/**
	 * Set only when a ringing call paused playback, so that returning to idle resumes only what
	 * the call paused.
	 */
	private boolean mIsPhoneState = false;

	/**
	 * Tempo direction; mTempoVal holds the size of the change, 0 to 3, and TEMPO_DOWN makes the
	 * displayed value carry a minus sign.
	 */
	private final int TEMPO_DEFUALT = 0;
	private final int TEMPO_DOWN = 1;
	private final int TEMPO_UP = 2;

	/**
	 * Step codes for changeKey, which keeps mKeyVal within -7..7.
	 */
	private final int KEY_DOWN = 4;
	private final int KEY_UP = 5;

	/**
	 * Set when GM install, MIDI loading or player init fails; displayPlayStatus then reports -1
	 * and movePage skips preparing playback.
	 */
	private boolean mIsErrorFlag = false;
	/**
	 * True while the body start time mMrMidiTime is still ahead of the shown position, as updated
	 * by displayPlayTime.
	 */
	private boolean mIsMrMidiTime = false;

	/**
	 * Taken from the option value in displayOptionButton and passed with the part to the button
	 * callback.
	 */
	private boolean mIsRepeatFlag = false;

	private Timer mTimer = null;
	private TimerTask mTimerTask;
	/**
	 * Created on the thread that builds the service; the timer task posts through it so status
	 * handling runs on that thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Becomes true when setPlayButton resumes from PAUSE and false on pause or seek; the PLAY
	 * branch of the updater only advances its time estimate while it is true.
	 */
	public boolean mIsMidiWaveStartFlag = false;

	private Toast mToast = null;
	public Context mContext = null;

	/**
	 * Whether the ongoing notification is shown; setPlayButton refreshes it after each toggle when
	 * true.
	 */
	public boolean mIsNotify = false;

	/**
	 * Navigation mode: 1 walks pages of one contents number, 2 walks order numbers of a list, 3
	 * walks bookmarks by insert time, and 4 turns off moving on at song end; getMidiFileInfo makes
	 * no neighbour query for any other value.
	 */
	private int mPlayType = 0;
	private String mPageNo = null;
	private String mContentsNo = null;
	/**
	 * Bounds filled by MyHandler; getMidiFileInfo compares the current numbers to them with equals
	 * and returns 0 at an end without querying.
	 */
	private String mMinContentsNo = null;
	private String mMaxContentsNo = null;
	private String mMinPageNo = null;
	private String mMaxPageNo = null;
	private String mMinOrderNo = null;
	private String mMaxOrderNo = null;
	/**
	 * The app's files directory, where installGMFile writes the gm assets and checkInstallGMFile
	 * looks for gm.cfg; also passed to the player's init.
	 */
	private String mStrRootPath = null;
	private String mListNo = null;
	private String mOrderNo = null;
	private String mPageName = null;
	/**
	 * Title shown in the notification, built at the end of getMidiFileInfo.
	 */
	private String mStrTitle = null;
	private String mStrMidiPath = null;
	private String mStrPageName = null;
	private String mStrLogicalTitle = null;
	private boolean mBookMark = false;
	private String mStrMusicNotePath = null;
	/**
	 * Minutes and seconds elapsed and remaining, rounded in displayPlayTime; mMrReSec is seconds
	 * left until the body start.
	 */
	private int mReMin = 0;
	private int mReSec = 0;
	private int mCurMin = 0;
	private int mCurSec = 0;
	private int mCurrTime = 0;
	private int mMrReSec = 0;
	/**
	 * Whole MIDI file as read by loadMidiData; mMidiDataSize is its length taken from available().
	 */
	private byte[] mMidiDataArray = null;
	private int mMidiDataSize = 0;
	private int mKeyVal = 0;
	private int mTempoVal = 0;
	private int mTempoType = 0;
	private int mTotalVerse = 0;
	private int mOneVerseValue = 0;
	private int mMrMidiTime = 0;
	/**
	 * Set to 1 when key or tempo is changed during playback; the setKey and setTempo methods
	 * ignore input while it is 1, and the updater clears it on its next status tick.
	 */
	public int mKeyTempoClickFlag = 0;

	/**
	 * mSelectedPart cycles 0..4 in changePart and reaches the player only through SetFourPart when
	 * playMidi initialises it; mChorusVal toggles between 0 and 1.
	 */
	private int mSelectedPart = 0;
	private int mChorusVal = 0;

	private int mMidiOptionValue = 0;

	/**
	 * mTotalDuration is in milliseconds; mCorrectionTime is added to each 500 ms tick in the PLAY
	 * estimate and is set by changeTempo to ±50, ±110 or ±180.
	 */
	private int mTotalDuration = 0;
	private int mCorrectionTime = 0;
	private String mStrMidiInfo = null;

	/**
	 * mSeekPlayBarClick is set by the client while the seek bar is dragged and cleared by
	 * progressChanged; mSeekBarProgress is the last position shown, in milliseconds.
	 */
	public boolean mSeekPlayBarClick = false;
	public int mSeekBarProgress = 0;

	/**
	 * 1 playing, 0 not playing, -1 error, as set by displayPlayStatus and sent to the play button
	 * callback and notification icon.
	 */
	public int mPlaying = 0;

	private ProgressTask mProgressTask = null;

	private MidiSamplingWaveOut mMidiSamplingWaveOut = null;

	/**
	 * Buffer count passed to player init, wave play and resume; 0 means no calibration result is
	 * stored.
	 */
	private int mBuffCount = 0;

	private MyHandler mMyHandler = null;

	private AudioManager mAudioManager = null;
	private ComponentName mRemoteControlResponder = null;

	/**
	 * Looked up by name through reflection and kept for the whole process; when a lookup fails the
	 * field stays null and registration is skipped.
	 */
	private static Method mRegisterMediaButtonEventReceiver;
	private static Method mUnregisterMediaButtonEventReceiver;

	public ChantMidiPlayService() {
	}

	/**
	 * Seek bar values, both in milliseconds.
	 */
	public interface OnChangeProgressCallback {
		public void onChangeProgress(final int progress);

		public void onChangeMax(final int maxvalue);
	}

	public interface OnChangeButtonCallback {
		public void onChangePartButton(final int selectedPart, final boolean isRepeat);

		public void onChangeChorusButton(final int chorusVal);

		public void onChangePlayButton(final int playing);
	}

	/**
	 * onChangeMrCount carries the rounded clock values from displayPlayTime; onContentsInfo
	 * carries the current page's details after each page change.
	 */
	public interface OnChangeInfoCallback {
		public void onChangeMidiInfo(final String strMidiInfo);

		public void onChangeMrCount(final int remin, final int resec,
				final int curmin, final int cursec, final int curTime,
				final int mrResec, final boolean isMrtime);

		public void onContentsInfo(final int midiOptionValue,
				final int selectedPart, final String strLogicalTitle,
				final String contentsno, final String pageno,
				final String strMidiPath, final String strPageName,
				final String strMusicNotePath, final boolean isBookMark,
				final String listno, final String orderno);
	}

	/**
	 * Set by the bound client; null until then.
	 */
	private OnChangeProgressCallback mProgressCallback = null;

	public void setOnChangeProgressCallback(
			final OnChangeProgressCallback callback) {
		mProgressCallback = callback;
	}

	private OnChangeButtonCallback mButtonCallback = null;

	public void setOnChangeButtonCallback(final OnChangeButtonCallback callback) {
		mButtonCallback = callback;
	}

	private OnChangeInfoCallback mInfoCallback = null;

	public void setOnChangeInfoCallback(final OnChangeInfoCallback callback) {
		mInfoCallback = callback;
	}

	/**
	 * Returns this service instance to an in-process client, which then sets the callbacks and
	 * calls initialize.
	 */
	public class ChantMidiPlayServiceBinder extends Binder {
		public ChantMidiPlayService getService() {
			return ChantMidiPlayService.this;
		}
	}

	private final IBinder mBinder = new ChantMidiPlayServiceBinder();

	@Override
	public IBinder onBind(final Intent intent) {
		return mBinder;
	}

	// Call Listener
	PhoneStateListener phoneStateListener = new PhoneStateListener() {

		// Ignored while the player is stopped; ringing while playing toggles to pause and
		// remembers it, and idle toggles back only if that pause came from the call; other states
		// such as off-hook do nothing.
		@Override
		public void onCallStateChanged(final int state,
				final String incomingNumber) {
			if (MidiPlayerMgr.get().GetMidiPlayerStatus() != MidiPlayerMgr.MIDI_STATUS_STOP) {
				Log.e(TAG, mPlaying + "");
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:	//전화가 오지 않는 상태
					if (mPlaying == 0 && mIsPhoneState) {
						setPlayButton();

						mIsPhoneState = false;
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING:	//전화가 걸려오는 상태
					if (mPlaying == 1) {
						mIsPhoneState = true;

						setPlayButton();
					}
					break;
				}
			}
		}
	};


	/**
	 * Starts listening to call state and registers ChantMidiPlayReceiver for media buttons;
	 * onDestroy undoes both.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		TelephonyManager tpm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		tpm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		mRemoteControlResponder = new ComponentName(getPackageName(),
				ChantMidiPlayReceiver.class.getName());
		initializeRemoteControlRegistrationMethods();
		registerRemoteControl();
	}

	/**
	 * The action code arrives as the intent's data URI string; an intent without data gives 0,
	 * which matches no case.
	 */
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		int nControl = 0;

		if (intent != null) {
			if (intent.getData() != null) {
				nControl = Integer.parseInt(intent.getData().toString());
			}
		}

		switch (nControl) {
		case NOTIFY_PLAYER:
			Log.e(TAG, "ddddddddddddddddddd");
			break;

		// Refreshes or clears the notification, then toggles playback; setPlayButton redraws the
		// notification again with the new play icon when it is shown.
		case NOTIFY_PLAY:
			if (mIsNotify) {
				showNotification();
			} else {
				cancelNotification();
			}

			setPlayButton();
			break;

		// movePage already stops old playback and prepares the new page, so setPlayButton sees a
		// stopped player and starts it from the beginning.
		case NOTIFY_PREV:
			if (movePage(-1)) {
				setPlayButton();
			}
			break;

		case NOTIFY_NEXT:
			if (movePage(1)) {
				setPlayButton();
			}
			break;

		// stopSelf leads to onDestroy, which stops the player and removes the notification.
		case NOTIFY_CLOSE:
			stopSelf();
			break;
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Stops and releases the player and wave output, cancels the timer through release(), removes
	 * the notification, then drops the call and media button listeners.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		MidiPlayerMgr.get().OnMidiHardStop();
		MidiPlayerMgr.get().OnMidiWaveReleasea();
		release();
		cancelNotification();
		MidiPlayerMgr.get().MidiMgrRelease();
		mIsMidiWaveStartFlag = false;

		TelephonyManager tpm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		tpm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		unregisterRemoteControl();
	}

	/**
	 * A missing register method throws before the unregister lookup, so both fields stay null and
	 * only a log line is left.
	 */
	private void initializeRemoteControlRegistrationMethods() {
		try {
			if (mRegisterMediaButtonEventReceiver == null) {
				mRegisterMediaButtonEventReceiver = AudioManager.class
						.getMethod("registerMediaButtonEventReceiver",
								new Class[] { ComponentName.class });
			}
			if (mUnregisterMediaButtonEventReceiver == null) {
				mUnregisterMediaButtonEventReceiver = AudioManager.class
						.getMethod("unregisterMediaButtonEventReceiver",
								new Class[] { ComponentName.class });
			}
		} catch (final NoSuchMethodException nsme) {
			Log.e(TAG, nsme.getMessage() + "");
		}
	}

	/**
	 * Reflection failures are logged and registration is skipped; playback does not depend on it.
	 */
	private void registerRemoteControl() {
		try {
			if (mRegisterMediaButtonEventReceiver != null) {
				mRegisterMediaButtonEventReceiver.invoke(mAudioManager,
						mRemoteControlResponder);
			}
		} catch (final InvocationTargetException ite) {
			Log.e(TAG, "unexpected " + ite);
		} catch (final IllegalAccessException ie) {
			Log.e(TAG, "unexpected " + ie);
		}
	}

	/**
	 * Failures are ignored so shutdown continues.
	 */
	private void unregisterRemoteControl() {
		try {
			if (mUnregisterMediaButtonEventReceiver != null) {
				mUnregisterMediaButtonEventReceiver.invoke(mAudioManager,
						mRemoteControlResponder);
			}
		} catch (final InvocationTargetException ite) {
			/* unhandled */
		} catch (final IllegalAccessException ie) {
			/* unhandled */
		}
	}

	/**
	 * Cancelling the task and timer stops further updater posts; the error flag is cleared for a
	 * later initialize.
	 */
	private void release() {
		if (mMidiDataArray != null) {
			mMidiDataArray = null;
		}

		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}

		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		if (mHandler != null) {
			mHandler = null;
		}

		mIsErrorFlag = false;
	}

	/**
	 * Must be called after binding and before any playback control. The context is cast to
	 * Activity for error dialogs and runOnUiThread, so it has to be an Activity. Both branches end
	 * in the same MyHandler message, directly or after calibration.
	 */
	public void initialize(final Context context, final String strContentsNo,
			final String strPageNo, final int nPlayType,
			final String strPageName, final String strListNo,
			final String strOrderNo) {
		// One toast is reused for key, tempo, verse and bookmark messages so new text replaces the
		// old one.
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.CENTER, 0, 30);

		mContext = context;
		mPlayType = nPlayType;
		mPageNo = strPageNo;
		mContentsNo = strContentsNo;
		mStrRootPath = getFilesDir().getAbsolutePath();
		mListNo = strListNo;
		mOrderNo = strOrderNo;
		mPageName = strPageName;

		// Created here without a Looper argument, so its messages run on the thread calling
		// initialize.
		mMyHandler = new MyHandler();

		final SharedPreferences prefs = getSharedPreferences(
				PREF_MIDI_SAMPLING, Activity.MODE_PRIVATE);
		// 0 when no calibration has been stored.
		mBuffCount = prefs.getInt(PREF_MIDI_SAMPLING, 0);

		final SharedPreferences prefSdkVersion = getSharedPreferences(
				PREF_SDK_VERSION, Activity.MODE_PRIVATE);
		final int nSavedSdkVersion = prefSdkVersion.getInt(PREF_SDK_VERSION, 0);

		// A stored count is reused only for the same SDK level; for example 15 stored at level 19
		// is reused on 19, while a device now reporting 21 calibrates again.
		if ((mBuffCount >= 1)
				&& (Build.VERSION.SDK_INT == nSavedSdkVersion)) {
			// The message carries no data; arriving at handleMessage is the signal.
			final Message msg = mMyHandler.obtainMessage();
			mMyHandler.sendMessage(msg);
		} else {
			// The progress dialog stays up during calibration and is cancelled in
			// onMidiSamplingWave.
			mProgressTask = new ProgressTask();
			mProgressTask.setProgress(mContext, "",
					getResources().getString(R.string.midi_setup_msg), false);
			mProgressTask.execute();

			// GM files are copied only when gm.cfg is missing; a failed copy shows a critical
			// error but calibration still runs.
			if (!checkInstallGMFile()) {
				if (!installGMFile()) {
					mIsErrorFlag = true;
					final ErrorDisplayManager error = new ErrorDisplayManager((Activity) mContext);
					error.SetError(
							ErrorDisplayManager.LOG_LEVEL.CRITICAL,
							R.string.midi_gminstall_err, false);
				}
			}

			// Minimum buffer for 44.1 kHz, stereo, 16-bit PCM; the wave output reports its timing
			// back through onMidiSamplingWave on this service.
			final int nBuffMinLen = AudioTrack
					.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
							AudioFormat.ENCODING_PCM_16BIT);
			mMidiSamplingWaveOut = new MidiSamplingWaveOut(
					AudioManager.STREAM_MUSIC, 44100,
					AudioFormat.CHANNEL_CONFIGURATION_STEREO,
					AudioFormat.ENCODING_PCM_16BIT, nBuffMinLen,
					AudioTrack.MODE_STREAM, this);

			mMidiSamplingWaveOut.initBuffer();
			mMidiSamplingWaveOut.play();
		}
	}

	/**
	 * nAmount is -1, 1 or 0, where 0 reloads the current page. getMidiFileInfo returns -1 for a
	 * lookup error and 0 at the first or last entry, and both give false with a toast. Otherwise
	 * the page is loaded from assets, old playback stopped, info refreshed and the player prepared
	 * but not started. True is returned even if loading failed, with mIsErrorFlag set.
	 */
	private boolean movePage(final int nAmount) {
		final int nRtn = getMidiFileInfo(mContentsNo, mPageNo, nAmount);

		boolean bResult = true;

		if (nRtn == -1) {
			Toast.makeText(this, R.string.midifile_infoerror, Toast.LENGTH_LONG).show();

			bResult = false;
		} else if (nRtn == 0) {
			if (nAmount == 1) {
				Toast.makeText(this, R.string.midi_last_info, Toast.LENGTH_LONG)
						.show();
			} else if (nAmount == -1) {
				Toast.makeText(this, R.string.midi_first_info,
						Toast.LENGTH_LONG).show();
			}

			bResult = false;
		} else {
			mIsErrorFlag = false;
			if (nRtn == 1) {
				// Flag 1 reads the path from the app's assets.
				if (!loadMidiData(mStrMidiPath, 1)) {
					final ErrorDisplayManager error = new ErrorDisplayManager((Activity) mContext);
					error.SetError(ErrorDisplayManager.LOG_LEVEL.CRITICAL,
							R.string.midifile_notfound, false);
					mIsErrorFlag = true;
				}
			} else {
				final ErrorDisplayManager error = new ErrorDisplayManager((Activity) mContext);
				error.SetError(ErrorDisplayManager.LOG_LEVEL.CRITICAL,
						R.string.midifile_infoerror, false);
				mIsErrorFlag = true;
			}

			// Contents "99" builds the image path from its page number; others take the MIDI path
			// with the matched ".mid" text replaced, for example "contents/3/12.mid" becoming
			// "contents/3/12.gif".
			if (mContentsNo.compareTo("99") == 0) {
				mStrMusicNotePath = "contents/" + mContentsNo + "/" + mPageNo
						+ ".gif";
			} else {
				mStrMusicNotePath = mStrMidiPath.replaceAll(".mid", ".gif");
			}

			// The old song is stopped before new data is prepared; the play button and clock are
			// reset on the UI thread and verse and duration go back to the player's defaults.
			if (MidiPlayerMgr.get().GetMidiPlayerStatus() != MidiPlayerMgr.MIDI_STATUS_STOP) {
				MidiPlayerMgr.get().OnMidiHardStop();
				updatePlayButtonThread();
				setDefaultInfo();
			}
			displayMidiInfo();

			// Flag 0 only initialises; starting is left to setPlayButton.
			if (!mIsErrorFlag) {
				playMidi(0);
			}

			// Contents info is sent even after a load error so the client still shows the new
			// page.
			mInfoCallback.onContentsInfo(mMidiOptionValue, mSelectedPart,
					mStrLogicalTitle, mContentsNo, mPageNo, mStrMidiPath,
					mStrPageName, mStrMusicNotePath, mBookMark, mListNo, mOrderNo);
		}

		return bResult;
	}

	/**
	 * Replays every cached value to the callbacks, so a newly attached client can draw the current
	 * state without waiting for the next change.
	 */
	public void redrawAll() {
		if (mProgressCallback != null) {
			mProgressCallback.onChangeMax(mTotalDuration);
			mProgressCallback.onChangeProgress(mSeekBarProgress);
		}

		if (mButtonCallback != null) {
			mButtonCallback.onChangeChorusButton(mChorusVal);
			mButtonCallback.onChangePartButton(mSelectedPart, mIsRepeatFlag);
			mButtonCallback.onChangePlayButton(mPlaying);
		}

		if (mInfoCallback != null) {
			mInfoCallback.onChangeMidiInfo(mStrMidiInfo);
			mInfoCallback.onChangeMrCount(mReMin, mReSec, mCurMin, mCurSec,
					mCurrTime, mMrReSec, mIsMrMidiTime);
			mInfoCallback.onContentsInfo(mMidiOptionValue, mSelectedPart,
					mStrLogicalTitle, mContentsNo, mPageNo, mStrMidiPath,
					mStrPageName, mStrMusicNotePath, mBookMark, mListNo,
					mOrderNo);
		}
	}

	/**
	 * Initialises the player only when the manager reports it is not yet initialised, and starts
	 * the play thread and timer only when nStartFlag is 1. Returns the player's code: 0 on
	 * success, -6 for no MIDI data, any other nonzero for a parse or init failure.
	 */
	private int playMidi(final int nStartFlag) {
		int nRet = 0;

		if (!MidiPlayerMgr.get().GetMidiInitStatus()) {
			// The part must be set before init because it is read during init.
			MidiPlayerMgr.get().SetFourPart(mSelectedPart);

			nRet = MidiPlayerMgr.get().OnMidiPlayArrayInit(mStrRootPath, mMidiDataArray,
					mMidiDataSize, mBuffCount);
			// On failure the data is dropped and the error flag set, so movePage and setPlayButton
			// will not start this page until it is loaded again.
			if (nRet != 0) {

				ErrorDisplayManager error = null;
				if (mContext != null) {
					error = new ErrorDisplayManager((Activity) mContext);
				}
				if (nRet == -6) {
					error.SetError(ErrorDisplayManager.LOG_LEVEL.CRITICAL,
							R.string.midi_nomififile_err, false);
				} else {
					error.SetError(ErrorDisplayManager.LOG_LEVEL.CRITICAL,
							R.string.midi_parseinit_err, false);
				}

				mIsErrorFlag = true;
				mMidiDataArray = null;
				mCorrectionTime = 0;

				displayMidiInfo();

				return nRet;
			}

			// Reads the options and applies the current key and tempo to the newly initialised
			// player.
			displayOptionButton();

			displayMidiInfo();

			// A nonzero body start time means there is a lead-in, which displayPlayTime counts
			// down.
			mMrMidiTime = MidiPlayerMgr.get().GetMidiBodyStartTime();
			if (mMrMidiTime != 0) {
				mIsMrMidiTime = true;
			} else {
				mIsMrMidiTime = false;
			}

			mTotalDuration = MidiPlayerMgr.get().GetMidiTotalDuration();

			displayPlayTime(0);

			// Registers this service with the manager.
			MidiPlayerMgr.get().SetChantMidiActivity(this);

			if (mProgressCallback != null) {
				mProgressCallback.onChangeMax(mTotalDuration);
				mProgressCallback.onChangeProgress(0);
			}
		}

		if (nStartFlag == 1) {
			// The timer is only started when the play thread started with 0.
			nRet = MidiPlayerMgr.get().OnMidiThreadStart();

			if (nRet == 0) {
				setTimer();
			}
		}

		return nRet;
	}

	/**
	 * Creates the task and timer only once; while a timer exists further calls add nothing. The
	 * first tick comes after 300 ms, then every 500 ms. Returns false if scheduling throws.
	 */
	public boolean setTimer() {
		if (mTimerTask == null) {
			mTimerTask = new TimerTask() {
				public void run() {
					updateSeekBarThread();
				}
			};
		}

		boolean bResult = true;

		try {
			if (mTimer == null) {
				mTimer = new Timer();
				mTimer.schedule(mTimerTask, 300L, 500L);
			}
		} catch (final Exception e) {
			bResult = false;
		}

		return bResult;
	}

	/**
	 * Runs on the Timer thread and posts the real work to mHandler, so player status and callbacks
	 * are handled on the main thread, one status per tick.
	 */
	protected void updateSeekBarThread() {
		final Runnable updater = new Runnable() {
			public void run() {
				// Once stopped, the timer is cancelled and cleared so the next setTimer makes a
				// fresh one.
				if (MidiPlayerMgr.get().GetMidiPlayerStatus() == MidiPlayerMgr.MIDI_STATUS_STOP) {
					if (mTimerTask != null) {
						mTimerTask.cancel();
						mTimerTask = null;
					}

					if (mTimer != null) {
						mTimer.cancel();
						mTimer = null;
					}
				}

				// Wave output starts now with the calibrated buffer count; the shown time is
				// capped at the total duration.
				if (MidiPlayerMgr.get().GetMidiPlayerStatus() == MidiPlayerMgr.MIDI_TIMERSTATUS_WAVEPLAYSTART) {
					MidiPlayerMgr.get().OnMidiWavePlay(mBuffCount);

					int nCurrTime = MidiPlayerMgr.get().GetCurrentMidiTime();
					if (nCurrTime > mTotalDuration) {
						nCurrTime = mTotalDuration;
					}

					displayPlayTime(nCurrTime);
					displayPlayStatus();

					if (mKeyTempoClickFlag == 1) {
						mKeyTempoClickFlag = 0;
					}

				} else if (MidiPlayerMgr.get().GetMidiPlayerStatus() == MidiPlayerMgr.MIDI_TIMERSTATUS_WAVESTOPSTART) {
					// End of song: the player is stopped and the display reset.
					MidiPlayerMgr.get().OnMidiHardStop();
					updatePlayButtonThread();
					setDefaultInfo();
					if (mKeyTempoClickFlag == 1) {
						mKeyTempoClickFlag = 0;
					}

					final SharedPreferences prefs = getSharedPreferences(
							"PREF_NEXT_PLAY", Activity.MODE_PRIVATE);
					final boolean isNextPlay = prefs.getBoolean(
							"PREF_NEXT_PLAY", false);

					// With PREF_NEXT_PLAY on and play type not 4, tempo, key, part and options go
					// back to default on the player, then the next entry is loaded and started.
					if (isNextPlay) {
						if (mPlayType != 4) {
							mMidiOptionValue = 0;
							mSelectedPart = 0;
							mKeyVal = 0;
							mTempoVal = 0;
							mTempoType = TEMPO_DEFUALT;
							mCorrectionTime = 0;

							MidiPlayerMgr.get().OnVEKey(mKeyVal, 3);
							MidiPlayerMgr.get().OnVETempo(mTempoVal,
									mTempoType);

							if (movePage(1)) {
								setPlayButton();
							}
						}
					}
				} else if (MidiPlayerMgr.get().GetMidiPlayerStatus() == MidiPlayerMgr.MIDI_STATUS_DOWAITPAUSESTART) {
					// A pending pause is completed here on the main thread.
					MidiPlayerMgr.get().OnDoWaitPause();
				} else if (MidiPlayerMgr.get().GetMidiPlayerStatus() == MidiPlayerMgr.MIDI_STATUS_DOWAITRESUMESTART) {
					// For a pending resume, the time is shown before output restarts.
					final int nTime = MidiPlayerMgr.get().GetCurrentMidiTime();

					displayPlayTime(nTime);

					MidiPlayerMgr.get().OnDoWaitResume(mBuffCount);

					if (mKeyTempoClickFlag == 1) {
						mKeyTempoClickFlag = 0;
					}
				} else if (MidiPlayerMgr.get().GetMidiPlayerStatus() == MidiPlayerMgr.MIDI_STATUS_CHORUSPLAYSTART) {
					// Chorus mode is reset and its button cleared, the clock jumps to the player's
					// chorus position, and the status is set back to PLAY so this runs only once.
					mChorusVal = 0;

					mButtonCallback.onChangeChorusButton(mChorusVal);

					final int nTime = MidiPlayerMgr.get().GetChorusDuration();

					displayPlayTime(nTime);
					MidiPlayerMgr.get().SetMidiPlayerStatus(MidiPlayerMgr.MIDI_STATUS_PLAY);
				} else if (MidiPlayerMgr.get().GetMidiPlayerStatus() == MidiPlayerMgr.MIDI_STATUS_PLAY) {
					if (mIsMidiWaveStartFlag && !mSeekPlayBarClick) {
						// Time is estimated, not read from the player: last shown progress plus
						// one 500 ms tick plus the tempo correction; for example 10000 with tempo
						// up 2 gives 10000 + 500 + 110 = 10610, then it is capped at the total.
						mCurrTime = mSeekBarProgress + 500 + mCorrectionTime;
						Log.e(TAG, "CorrectionTime : " + mCorrectionTime);

						if (mCurrTime > mTotalDuration) {
							mCurrTime = mTotalDuration;
						}

						displayPlayTime(mCurrTime);
					}
				}
			}
		};

		mHandler.post(updater);
	}

	/**
	 * Resets the verse offset shown in toasts and takes the player's default verse count and
	 * duration. The info string is sent to the callback but not stored in mStrMidiInfo.
	 */
	private void setDefaultInfo() {
		mOneVerseValue = 0;
		mTotalVerse = MidiPlayerMgr.get().GetMidiDefaultVerse();
		mTotalDuration = MidiPlayerMgr.get().GetMidiDefaultDuration();
		displayPlayTime(0);

		String strMidiInfo = null;

		// For example tempo down 2, key 3 and 4 verses give the tempo label followed by "-2", the
		// key label followed by "3" and the verse label followed by "4", separated by two spaces.
		if (mTempoType == TEMPO_DOWN) {
			strMidiInfo = String.format(
					"%s-%d  %s%d  %s%d",
					getResources().getString(R.string.midi_tempoval),
					mTempoVal, getResources().getString(R.string.midi_keyval),
					mKeyVal, getResources().getString(R.string.midi_verse),
					mTotalVerse);
		} else {
			strMidiInfo = String.format(
					"%s%d  %s%d  %s%d",
					getResources().getString(R.string.midi_tempoval),
					mTempoVal, getResources().getString(R.string.midi_keyval),
					mKeyVal, getResources().getString(R.string.midi_verse),
					mTotalVerse);
		}

		if (mInfoCallback != null) {
			mInfoCallback.onChangeMidiInfo(strMidiInfo);
		}
	}

	/**
	 * Runs the reset through the Activity's UI thread, since it may be called from movePage off
	 * that thread.
	 */
	public void updatePlayButtonThread() {
		final Activity activity = (Activity) mContext;

		activity.runOnUiThread(new Runnable() {
			public void run() {
				displayPlayTime(0);
				displayPlayStatus();
			}
		});
	}

	/**
	 * PLAY, PLAYWAIT and WAVEPLAYSTART count as playing; an error overrides the player status.
	 */
	public void displayPlayStatus() {
		if (mIsErrorFlag) {
			mPlaying = -1;
		} else {
			if ((MidiPlayerMgr.get().GetMidiPlayerStatus() != MidiPlayerMgr.MIDI_STATUS_PLAY)
					&& (MidiPlayerMgr.get().GetMidiPlayerStatus() != MidiPlayerMgr.MIDI_STATUS_PLAYWAIT)
					&& (MidiPlayerMgr.get().GetMidiPlayerStatus() != MidiPlayerMgr.MIDI_TIMERSTATUS_WAVEPLAYSTART)) {
				mPlaying = 0;
			} else {
				mPlaying = 1;
			}
		}

		if (mButtonCallback != null) {
			mButtonCallback.onChangePlayButton(mPlaying);
		}
	}

	/**
	 * Converts milliseconds to minutes and seconds, adding a second only when the leftover is
	 * above 500. For example position 65600 of 180000 gives 66 s, shown as 1:06, and remaining
	 * 114400 gives 114 s, shown as 1:54.
	 */
	public void displayPlayTime(final int nCurrTime) {
		int nRemainTime = 0;
		int nRest = 0;
		// Java's % keeps the sign, so once the position passes the body start the leftover is 0 or
		// negative and neither the +1 nor the flag set applies; for example body 3000 at position
		// 1200 gives 1800, so 1 s plus 1 for the 800 leftover gives 2 s, and the flag is set.
		final int nMrRemainTime = mMrMidiTime - nCurrTime;

		mMrReSec = nMrRemainTime / 1000;
		final int nMrReMillis = nMrRemainTime % 1000;

		if (nMrReMillis > 500) {
			mMrReSec++;
		}

		if (nMrReMillis > 0) {
			mIsMrMidiTime = true;
		}

		nRemainTime = mTotalDuration - nCurrTime;

		mCurSec = nCurrTime / 1000;
		nRest = nCurrTime % 1000;
		if (nRest > 500) {
			mCurSec++;
		}
		mCurMin = mCurSec / 60;
		mCurSec = mCurSec % 60;

		mReSec = nRemainTime / 1000;
		final int nReMillis = nRemainTime % 1000;

		if (nReMillis > 500) {
			mReSec++;
		}

		mReMin = mReSec / 60;
		mReSec = mReSec % 60;

		if (mInfoCallback != null) {
			mInfoCallback.onChangeMrCount(mReMin, mReSec, mCurMin, mCurSec,
					nCurrTime, mMrReSec, mIsMrMidiTime);
		}

		// The callback has already received one negative count with the flag true; the flag is
		// cleared only afterwards.
		if (mIsMrMidiTime && mMrReSec < 0) {
			mIsMrMidiTime = false;
		}

		// Remembered for the PLAY time estimate and for changeVerse.
		mSeekBarProgress = nCurrTime;

		if (mProgressCallback != null) {
			mProgressCallback.onChangeProgress(nCurrTime);
		}
	}

	/**
	 * Also reapplies the current key and tempo to the player just initialised, so they carry over
	 * to a new page unless the auto-next path reset them.
	 */
	public void displayOptionButton() {
		mMidiOptionValue = MidiPlayerMgr.get().GetOptVal();

		// Bit 4 of the option value turns repeat on, and its absence turns it off.
		if ((mMidiOptionValue & 4) == 4) {
			mIsRepeatFlag = true;
		} else {
			mIsRepeatFlag = false;
		}

		MidiPlayerMgr.get().OnVEKey(mKeyVal, 3);
		MidiPlayerMgr.get().OnVETempo(mTempoVal, mTempoType);
	}

	/**
	 * While stopped the verse count comes from the player's defaults; otherwise from its current
	 * total, which reflects verse changes. The string is stored for redrawAll.
	 */
	private void displayMidiInfo() {
		if (MidiPlayerMgr.get().GetMidiPlayerStatus() == MidiPlayerMgr.MIDI_STATUS_STOP) {
			mTotalVerse = MidiPlayerMgr.get().GetMidiDefaultVerse();
		} else {
			mTotalVerse = MidiPlayerMgr.get().OnGetTotalVerse();
		}

		if (mTempoType == TEMPO_DOWN) {
			mStrMidiInfo = String.format(
					"%s-%d  %s%d  %s%d",
					getResources().getString(R.string.midi_tempoval),
					mTempoVal, getResources().getString(R.string.midi_keyval),
					mKeyVal, getResources().getString(R.string.midi_verse),
					mTotalVerse);
		} else {
			mStrMidiInfo = String.format(
					"%s%d  %s%d  %s%d",
					getResources().getString(R.string.midi_tempoval),
					mTempoVal, getResources().getString(R.string.midi_keyval),
					mKeyVal, getResources().getString(R.string.midi_verse),
					mTotalVerse);
		}

		if (mInfoCallback != null) {
			mInfoCallback.onChangeMidiInfo(mStrMidiInfo);
		}
	}

	/**
	 * An empty name returns false with the current data untouched. Flag 1 opens an asset, anything
	 * else a file path. The old array is dropped only after the stream opened, so a failed open
	 * keeps the previous data.
	 */
	public boolean loadMidiData(final String strFileName, final int nFileFlag) {
		if (strFileName.length() == 0) {
			return false;
		}

		boolean bResult = true;

		final AssetManager assetMgr = getResources().getAssets();

		InputStream inputStream = null;
		try {
			inputStream = nFileFlag == 1 ? assetMgr.open(strFileName)
					: new FileInputStream(strFileName);

			if (inputStream != null) {
				if (mMidiDataArray != null) {
					mMidiDataArray = null;
				}

				// The buffer is sized from available() and filled by repeated reads, each after the
				// last, until it is full or the stream ends.
				mMidiDataSize = inputStream.available();

				mMidiDataArray = new byte[mMidiDataSize];

				int nOffset = 0;
				int nRead = 0;
				while (nOffset < mMidiDataSize && (nRead = inputStream.read(mMidiDataArray,
						nOffset, mMidiDataSize - nOffset)) != -1) {
					nOffset += nRead;
				}
			} else {
				bResult = false;
			}
		} catch (final FileNotFoundException e) {
			bResult = false;
		} catch (final IOException e) {
			bResult = false;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (final Exception e) {
				}
			}
		}

		return bResult;
	}

	/**
	 * Returns -1 for a missing contents number, a query exception, a missing detail row or an
	 * unreadable bookmark count. It returns 0 at a bound or when no neighbour row exists. On 1 it
	 * updates the current position, MIDI path, names, bookmark flag and title. When no neighbour
	 * query is built, as for nAmount 0, the current page is looked up again.
	 */
	private int getMidiFileInfo(final String strContentsNo,
			final String strPageNo, final int nAmount) {
		if ((strContentsNo == null) || (strContentsNo.length() < 1)) {
			return -1;
		}

		String query = null;
		String[] args = null;

		Cursor cursor = null;

		boolean bError = false;
		int result = -1;

		String strNewContentsNo = strContentsNo;
		String strNewPageNo = strPageNo;
		String strNewListNo = mListNo;
		String strNewOrderNo = mOrderNo;
		boolean bCloseCursor = false;

		try {
			if (mPlayType == 1) {
				// Contents "100" and "99" step by page_no within that contents; "98" steps by page
				// name; any other contents number builds no query, so the current page is
				// reloaded.
				if (strContentsNo.equals("100")
						|| strContentsNo.equals("99")) {
					if (nAmount == 1) {
						if (strPageNo.equals(mMaxPageNo)) {
							return 0;
						}

						query = "SELECT contents_no, page_no, page_nm, filepath, ins_dt"
								+ " FROM VMRCFLPG_T"
								+ " WHERE contents_no = ?"
								+ "    AND page_no > ?"
								+ "    AND use_yn = 'Y'"
								+ "ORDER BY page_no ASC LIMIT 1;";

						args = new String[] { strContentsNo, strPageNo };

						cursor = DatabaseHelper
								.getInstance(getApplicationContext())
								.rawQuery(query, args);

					} else if (nAmount == -1) {
						if (strPageNo.equals(mMinPageNo)) {
							return 0;
						}

						query = "SELECT contents_no, page_no, page_nm, filepath, ins_dt"
								+ " FROM VMRCFLPG_T"
								+ " WHERE contents_no = ?"
								+ "    AND page_no < ?"
								+ "    AND use_yn = 'Y'"
								+ "ORDER BY page_no DESC LIMIT 1; ";

						args = new String[] { strContentsNo, strPageNo };

						cursor = DatabaseHelper
								.getInstance(getApplicationContext())
								.rawQuery(query, args);
					}
				} else if (strContentsNo.equals("98")) {
					// No bound check is made for "98"; the end is detected by the neighbour query
					// returning no rows.
					if (nAmount == 1) {
						query = "SELECT contents_no, page_no, page_nm, filepath, ins_dt"
								+ " FROM VMRCFLPG_T"
								+ " WHERE"
								+ "    page_nm > ("
								+ " SELECT page_nm FROM VMRCFLPG_T WHERE contents_no = ? AND page_no = ? )"
								+ "    AND contents_no = ?"
								+ "    AND use_yn = 'Y' ORDER BY page_nm ASC LIMIT 1;";

						args = new String[] { strContentsNo, strPageNo,
								strContentsNo };

						cursor = DatabaseHelper
								.getInstance(getApplicationContext())
								.rawQuery(query, args);
					} else if (nAmount == -1) {
						query = "SELECT contents_no, page_no, page_nm, filepath, ins_dt"
								+ " FROM VMRCFLPG_T"
								+ " WHERE"
								+ "    page_nm < ("
								+ " SELECT page_nm FROM VMRCFLPG_T WHERE contents_no = ? AND page_no = ? )"
								+ "    AND contents_no = ?"
								+ "    AND use_yn = 'Y' ORDER BY page_nm DESC LIMIT 1;";

						args = new String[] { strContentsNo, strPageNo,
								strContentsNo };

						cursor = DatabaseHelper
								.getInstance(getApplicationContext())
								.rawQuery(query, args);
					}
				}
			} else if (mPlayType == 2) {
				// Steps by order_no within the list; the joins only add columns, and only list,
				// order, contents and page numbers are read from the result.
				if (nAmount == 1) {
					if (mOrderNo.equals(mMaxOrderNo)) {
						return 0;
					}

					query = "SELECT list_no, seq_no, order_no,"
							+ " a.contents_no, a.page_no, category_nm, logical_title, page_nm, b.filepath"
							+ " FROM vwsplstd_t a, vmrcflpg_t b, vmrcontm_t c, vmrcateg_t d"
							+ " WHERE "
							+ " a.contents_no = b.contents_no"
							+ "       AND a.contents_no = c.contents_no"
							+ "       AND a.page_no = b.page_no"
							+ "       AND c.category_no = d.category_no"
							+ "       AND list_no = ?" + "       AND order_no > ?"
							+ " ORDER BY order_no ASC LIMIT 1;";

					args = new String[] { mListNo, mOrderNo };

					cursor = DatabaseHelper
							.getInstance(getApplicationContext())
							.rawQuery(query, args);
				} else if (nAmount == -1) {
					if (mOrderNo.equals(mMinOrderNo)) {
						return 0;
					}

					query = "SELECT list_no, seq_no, order_no,"
							+ " a.contents_no, a.page_no, category_nm, logical_title, page_nm, b.filepath"
							+ " FROM vwsplstd_t a, vmrcflpg_t b, vmrcontm_t c, vmrcateg_t d"
							+ " WHERE "
							+ " a.contents_no = b.contents_no"
							+ "       AND a.contents_no = c.contents_no "
							+ "       AND a.page_no = b.page_no "
							+ "       AND c.category_no = d.category_no"
							+ "       AND list_no = ?" + "       AND order_no < ?"
							+ " ORDER BY order_no DESC  LIMIT 1;";

					args = new String[] { mListNo, mOrderNo };

					cursor = DatabaseHelper
							.getInstance(getApplicationContext())
							.rawQuery(query, args);
				}
			} else if (mPlayType == 3) {
				// "Next" means the next older bookmark, the latest ins_dt below the current one,
				// and "previous" the next newer, matching MyHandler where the min bound is the
				// newest bookmark and the max bound the oldest.
				if (nAmount == 1) {
					if (strContentsNo.equals(mMaxContentsNo)
							&& strPageNo.equals(mMaxPageNo)) {
						return 0;
					}

					query = "SELECT contents_no, page_no"
							+ " FROM VMRBMARK_T WHERE"
							+ "    ins_dt < ( SELECT ins_dt FROM VMRBMARK_T WHERE contents_no = ? AND page_no = ? )"
							+ " ORDER BY ins_dt DESC LIMIT 1;";

					args = new String[] { strContentsNo, strPageNo };

					cursor = DatabaseHelper
							.getInstance(getApplicationContext())
							.rawQuery(query, args);
				} else if (nAmount == -1) {
					if (strContentsNo.equals(mMinContentsNo)
							&& strPageNo.equals(mMinPageNo)) {
						return 0;
					}

					query = "SELECT contents_no, page_no"
							+ "   FROM VMRBMARK_T WHERE"
							+ "    ins_dt > (SELECT ins_dt FROM VMRBMARK_T "
							+ " WHERE contents_no = ? AND page_no = ? )"
							+ " ORDER BY ins_dt ASC LIMIT 1;";

					args = new String[] { strContentsNo, strPageNo };

					cursor = DatabaseHelper
							.getInstance(getApplicationContext())
							.rawQuery(query, args);
				}
			}
		} catch (final Exception e) {
			if (bCloseCursor) {
				cursor.close();
				cursor = null;
			}

			bError = true;
		}

		if (bError) {
			result = -1;
		} else {
			// A null cursor means no neighbour query ran, so the current numbers are kept; an
			// empty result means the end was reached.
			if (cursor != null) {
				if (cursor.getCount() <= 0) {
					cursor.close();

					return 0;
				}

				strNewPageNo = cursor.getString(cursor
						.getColumnIndex("page_no"));
				strNewContentsNo = cursor.getString(cursor
						.getColumnIndex("contents_no"));

				// List and order numbers change only in list mode; other modes keep the values
				// they had.
				if (mPlayType == 2) {
					strNewListNo = cursor.getString(cursor
							.getColumnIndex("list_no"));
					strNewOrderNo = cursor.getString(cursor
							.getColumnIndex("order_no"));
				}

				cursor.close();
			}

			// Detail lookup for the resolved page; the nested select adds the category name.
			query = "SELECT contents_type, language, logical_title, symbology_cd, physical_title,"
					+ "    physical_path, copyright, total_page ,"
					+ "    page_no, page_nm, page_desc,"
					+ "    filepath, filesize, cipher_cd, a.ins_dt,"
					+ "    (SELECT category_nm"
					+ "     FROM VMRCATEG_T"
					+ "    WHERE a.category_no = category_no) as category_nm"
					+ " FROM VMRCONTM_T a, VMRCFLPG_T b"
					+ " WHERE "
					+ "   a.contents_no = b.contents_no "
					+ "   AND a.contents_no = ? AND b.page_no = ?";

			args = new String[] { strNewContentsNo, strNewPageNo };

			cursor = DatabaseHelper.getInstance(getApplicationContext())
					.rawQuery(query, args);

			if (cursor != null && cursor.getCount() >= 1) {
				mStrMidiPath = cursor.getString(cursor
						.getColumnIndex("filepath"));
				mStrPageName = cursor.getString(cursor
						.getColumnIndex("page_nm"));
				mStrLogicalTitle = cursor.getString(cursor
						.getColumnIndex("logical_title"));

				cursor.close();

				// The current position changes only once the detail row is found, so a failed
				// lookup leaves it where it was.
				mContentsNo = strNewContentsNo;
				mPageNo = strNewPageNo;
				mListNo = strNewListNo;
				mOrderNo = strNewOrderNo;

				// Bookmarks for contents "97" are stored under "100", as changeBookMark() writes them.
				final String[] args1 = { strNewContentsNo.equals("97") ? "100" : strNewContentsNo,
						strNewPageNo, "0" };

				final String query1 = "SELECT COUNT(*) tot_cnt FROM VMRBMARK_T"
						+ " WHERE contents_no = ?" + " AND page_no = ?"
						+ " AND file_offset = ? ";

				cursor = DatabaseHelper.getInstance(getApplicationContext())
						.rawQuery(query1, args1);

				String exist = "";

				if (cursor != null) {
					exist = cursor.getString(cursor.getColumnIndex("tot_cnt"));

					try {
						final int nCount = Integer.parseInt(exist);
						if (nCount > 0) {
							mBookMark = true;
						} else {
							mBookMark = false;
						}
					} catch (final NumberFormatException nfe) {
						mBookMark = false;
						return -1;
					} finally {
						cursor.close();
					}
				}

				mContentsNo = strNewContentsNo;
				mPageNo = strNewPageNo;

				// Contents "98" uses the page name alone as the title; others put the page number,
				// a fixed label and the name.
				if (mContentsNo.equals("98")) {
					mStrTitle = mStrPageName;
				} else {
					mStrTitle = mPageNo + "장 " + mStrPageName;
				}

				result = 1;
			} else {
				if (cursor != null) {
					cursor.close();
				}

				result = -1;
			}
		}

		return result;
	}

	/**
	 * Copies every asset under "gm" into the files directory under the same name in 1 KB chunks. A
	 * failure on one file makes the result false but the loop continues with the rest.
	 */
	public boolean installGMFile() {
		final AssetManager assetMgr = getResources().getAssets();

		boolean bRtn = true;

		try {
			final String[] assets = assetMgr.list("gm");
			if (assets == null) {
				return false;
			}

			final int nCount = assets.length;
			byte[] buff = new byte[1024];
			int nRead = 0;

			InputStream is = null;
			FileOutputStream fos = null;

			for (int i = 0; i < nCount; ++i) {
				try {
					is = assetMgr.open("gm/" + assets[i]);
					fos = openFileOutput(assets[i], Context.MODE_WORLD_READABLE);

					nRead = 0;
					while ((nRead = is.read(buff)) > 0) {
						fos.write(buff, 0, nRead);
					}
				} catch (final Exception e) {
					bRtn = false;
				} finally {
					try {
						if (is != null) {
							is.close();
						}

						if (fos != null) {
							fos.close();
						}
					} catch (final Exception e) {
					}
				}
			}
		} catch (final Exception e) {
			bRtn = false;
		}

		return bRtn;
	}

	public boolean checkInstallGMFile() {
		File file = null;

		// gm.cfg alone is taken as the marker that the GM files are installed.
		file = new File(mStrRootPath + "/gm.cfg");

		return file.exists();
	}

	/**
	 * Toggles by player status. Stopped clears the init flag and releases the player, so
	 * playMidi(1) parses the current data again and starts. Playing states pause, pause resumes
	 * and redraws the capped time, and PAUSEWAIT starts wave output. Other statuses only refresh
	 * the play button, and the notification is then redrawn if shown.
	 */
	public void setPlayButton() {
		switch (MidiPlayerMgr.get().GetMidiPlayerStatus()) {
		case MidiPlayerMgr.MIDI_STATUS_STOP:
			MidiPlayerMgr.get().SetMidiInitStatus(false);
			MidiPlayerMgr.get().OnMidiRelease();
			playMidi(1);
			break;
		case MidiPlayerMgr.MIDI_STATUS_PLAY:
		case MidiPlayerMgr.MIDI_STATUS_PLAYWAIT:
		case MidiPlayerMgr.MIDI_STATUS_DOWAITRESUMESTART:
			MidiPlayerMgr.get().OnMidiPause();
			mIsMidiWaveStartFlag = false;
			mKeyTempoClickFlag = 0;
			break;
		case MidiPlayerMgr.MIDI_STATUS_PAUSE:
			MidiPlayerMgr.get().OnMidiResume(mBuffCount);
			int nCurrTime = MidiPlayerMgr.get().GetCurrentMidiTime();

			if (nCurrTime > mTotalDuration) {
				nCurrTime = mTotalDuration;
			}

			displayPlayTime(nCurrTime);

			mIsMidiWaveStartFlag = true;
			mKeyTempoClickFlag = 0;

			break;
		case MidiPlayerMgr.MIDI_STATUS_PAUSEWAIT:
			MidiPlayerMgr.get().OnMidiWavePlay(mBuffCount);
			break;
		}

		displayPlayStatus();

		if (mIsNotify) {
			showNotification();
		}
	}

	/**
	 * Playback stops first because the part only reaches the player during init; the part then
	 * cycles 0, 1, 2, 3, 4, 0 and applies at the next start.
	 */
	public void changePart() {
		if (MidiPlayerMgr.get().GetMidiPlayerStatus() != MidiPlayerMgr.MIDI_STATUS_STOP) {
			MidiPlayerMgr.get().OnMidiHardStop();
			updatePlayButtonThread();
			setDefaultInfo();
		}

		if (mSelectedPart == 4) {
			mSelectedPart = 0;
		} else {
			mSelectedPart++;
		}

		if (mButtonCallback != null) {
			mButtonCallback.onChangePartButton(mSelectedPart, mIsRepeatFlag);
		}
	}

	/**
	 * Flips the value first and flips it back if the player returns nonzero; for example 0 becomes
	 * 1, and a rejection restores 0 without updating the button.
	 */
	public void changeVerseOption() {
		mChorusVal = 1 - mChorusVal;

		final int nRet = MidiPlayerMgr.get().OnSetChorus(mChorusVal);

		if (nRet != 0) {
			mChorusVal = 1 - mChorusVal;
		} else {
			if (mButtonCallback != null) {
				mButtonCallback.onChangeChorusButton(mChorusVal);
			}
		}
	}

	/**
	 * Nothing happens at -7 or while the lock is set. The lock is only taken when the player is
	 * neither stopped nor paused, so while stopped or paused the key can change again at once.
	 */
	public void setKeyDown() {
		if (mKeyTempoClickFlag != 1) {
			if (mKeyVal != -7) {
				if ((MidiPlayerMgr.get().GetMidiPlayerStatus() != MidiPlayerMgr.MIDI_STATUS_STOP)
						&& (MidiPlayerMgr.get().GetMidiPlayerStatus() != MidiPlayerMgr.MIDI_STATUS_PAUSE)) {
					mKeyTempoClickFlag = 1;
				}

				changeKey(KEY_DOWN);
				MidiPlayerMgr.get().OnVEKey(mKeyVal, 3);

				mToast.setText(getResources().getString(R.string.midi_keyval)
						+ mKeyVal);
				mToast.show();
			}
		}
	}

	public void setKeyUp() {
		if (mKeyTempoClickFlag != 1) {
			if (mKeyVal != 7) {
				if ((MidiPlayerMgr.get().GetMidiPlayerStatus() != MidiPlayerMgr.MIDI_STATUS_STOP)
						&& (MidiPlayerMgr.get().GetMidiPlayerStatus() != MidiPlayerMgr.MIDI_STATUS_PAUSE)) {
					mKeyTempoClickFlag = 1;
				}

				changeKey(KEY_UP);
				MidiPlayerMgr.get().OnVEKey(mKeyVal, 3);

				mToast.setText(getResources().getString(R.string.midi_keyval)
						+ mKeyVal);
				mToast.show();
			}
		}
	}

	/**
	 * Stops at three steps down; the same lock rule as the key methods applies.
	 */
	public void setTempoDown() {
		if (mKeyTempoClickFlag != 1) {
			if (!(mTempoType == TEMPO_DOWN && mTempoVal == 3)) {
				if ((MidiPlayerMgr.get().GetMidiPlayerStatus() != MidiPlayerMgr.MIDI_STATUS_STOP)
						&& (MidiPlayerMgr.get().GetMidiPlayerStatus() != MidiPlayerMgr.MIDI_STATUS_PAUSE)) {
					mKeyTempoClickFlag = 1;
				}

				changeTempo(TEMPO_DOWN);
				MidiPlayerMgr.get().OnVETempo(mTempoVal, mTempoType);

				if (mTempoType == TEMPO_DOWN) {
					mToast.setText(getResources().getString(
							R.string.midi_tempoval)
							+ "-" + mTempoVal);
				} else {
					mToast.setText(getResources().getString(
							R.string.midi_tempoval)
							+ mTempoVal);
				}

				mToast.show();
			}
		}
	}

	/**
	 * Stops at three steps up; the toast shows a minus sign while the tempo is still on the slow
	 * side.
	 */
	public void setTempoUp() {
		if (mKeyTempoClickFlag != 1) {
			if (!(mTempoType == TEMPO_UP && mTempoVal == 3)) {
				if ((MidiPlayerMgr.get().GetMidiPlayerStatus() != MidiPlayerMgr.MIDI_STATUS_STOP)
						&& (MidiPlayerMgr.get().GetMidiPlayerStatus() != MidiPlayerMgr.MIDI_STATUS_PAUSE)) {
					mKeyTempoClickFlag = 1;
				}

				changeTempo(TEMPO_UP);
				MidiPlayerMgr.get().OnVETempo(mTempoVal, mTempoType);

				if (mTempoType == TEMPO_DOWN) {
					mToast.setText(getResources().getString(
							R.string.midi_tempoval)
							+ "-" + mTempoVal);
				} else {
					mToast.setText(getResources().getString(
							R.string.midi_tempoval)
							+ mTempoVal);
				}

				mToast.show();
			}
		}
	}

	/**
	 * Only a change the player accepts with 0 is applied; mOneVerseValue counts the net verses
	 * added, for example 2 after two plus presses, and setDefaultInfo resets it.
	 */
	public void setVersePlus() {
		final int nRet = MidiPlayerMgr.get().SetOneVersePlay(1);

		if (nRet == 0) {
			changeVerse();

			mOneVerseValue++;

			mToast.setText(getResources().getString(R.string.plus_verse)
					+ mOneVerseValue);
			mToast.show();
		}
	}

	public void setVerseMinus() {
		final int nRet = MidiPlayerMgr.get().SetOneVersePlay(-1);

		if (nRet == 0) {
			changeVerse();

			mOneVerseValue--;

			mToast.setText(getResources().getString(R.string.minus_verse)
					+ mOneVerseValue);
			mToast.show();
		}
	}

	/**
	 * The new maximum is set with progress 0, then displayPlayTime moves the bar back to the saved
	 * position.
	 */
	private void changeVerse() {
		int nSeekPosition = 0;

		mTotalDuration = MidiPlayerMgr.get().GetMidiTotalDuration();
		nSeekPosition = mSeekBarProgress;

		if (mProgressCallback != null) {
			mProgressCallback.onChangeMax(mTotalDuration);
			mProgressCallback.onChangeProgress(0);
		}

		displayPlayTime(nSeekPosition);
		displayMidiInfo();
	}

	/**
	 * A step against the current direction reduces the size, and at 0 the type returns to default
	 * with no correction. For example default then down gives DOWN 1 with -50, a second down gives
	 * DOWN 2 with -110, and an up gives DOWN 1 again. The size is capped at 3.
	 */
	private void changeTempo(final int nType) {
		if (mTempoType == TEMPO_DEFUALT) {
			mTempoType = nType;
			mTempoVal++;
		} else if (mTempoType == TEMPO_DOWN) {
			if (nType == TEMPO_DOWN) {
				mTempoVal++;
			} else {
				mTempoVal--;

				if (mTempoVal == 0) {
					mTempoType = TEMPO_DEFUALT;
					mCorrectionTime = 0;
				} else {
					mTempoType = TEMPO_DOWN;
				}
			}
		} else if (mTempoType == TEMPO_UP) {
			if (nType == TEMPO_UP) {
				mTempoVal++;
			} else {
				mTempoVal--;

				if (mTempoVal == 0) {
					mTempoType = TEMPO_DEFUALT;
					mCorrectionTime = 0;
				} else {
					mTempoType = TEMPO_UP;
				}
			}
		}

		if (mTempoVal > 3) {
			mTempoVal = 3;
		}

		if (mTempoType == TEMPO_DOWN) {
			if (mTempoVal == 1) {
				mCorrectionTime = -50;
			} else if (mTempoVal == 2) {
				mCorrectionTime = -110;
			} else if (mTempoVal == 3) {
				mCorrectionTime = -180;
			}
		} else if (mTempoType == TEMPO_UP) {
			if (mTempoVal == 1) {
				mCorrectionTime = 50;
			} else if (mTempoVal == 2) {
				mCorrectionTime = 110;
			} else if (mTempoVal == 3) {
				mCorrectionTime = 180;
			}
		}

		displayMidiInfo();
	}

	/**
	 * For example from 7 a further up stays 7.
	 */
	private void changeKey(final int nType) {
		if (nType == KEY_UP) {
			mKeyVal++;
		} else if (nType == KEY_DOWN) {
			mKeyVal--;
		}

		if (mKeyVal > 7) {
			mKeyVal = 7;
		} else if (mKeyVal < -7) {
			mKeyVal = -7;
		}

		displayMidiInfo();
	}

	/**
	 * Called when the user lets go of the seek bar. While stopped the bar snaps back to 0;
	 * otherwise the player seeks and the PLAY estimate stops until mIsMidiWaveStartFlag is set
	 * again.
	 */
	public void progressChanged(final int nProgress) {
		mSeekPlayBarClick = false;

		if (MidiPlayerMgr.get().GetMidiPlayerStatus() == MidiPlayerMgr.MIDI_STATUS_STOP) {
			if (mProgressCallback != null) {
				mProgressCallback.onChangeProgress(0);
			}
		} else {
			mIsMidiWaveStartFlag = false;

			MidiPlayerMgr.get().SetSeekPlay(nProgress);
		}
	}

	/**
	 * Toggles the bookmark for the current page, storing contents "97" under "100", and returns
	 * the new state. Adding inserts the local time as ins_dt, which orders bookmark navigation.
	 * Removing in bookmark mode with auto-next on first moves to the next bookmark, then deletes
	 * the old one and starts playback. Exceptions are logged and the flag is returned as it
	 * stands.
	 */
	public boolean changeBookMark() {
		try {
			String strContentsNo = mContentsNo;

			if (mContentsNo.equals("97")) {
				strContentsNo = "100";
			}
			if (!mBookMark) {
				final String query = "INSERT INTO VMRBMARK_T ("
						+ "    contents_no, page_no, file_offset, ins_dt"
						+ " ) VALUES (" + " ?, ?, ?,"
						+ " strftime('%Y%m%d%H%M%S','now','localtime')"
						+ " );";

				final String[] args = { strContentsNo, mPageNo, "0" };

				DatabaseHelper.getInstance(getApplicationContext()).insert(
						query, args);

				mBookMark = true;

				mToast.setText(R.string.add_bookmark);
				mToast.show();
			} else {
				// Captured before movePage changes mPageNo, so the deleted row is the page that
				// was showing.
				String strPageNo = mPageNo;
				if (mPlayType == 3) {
					final SharedPreferences prefs = getSharedPreferences(
							"PREF_NEXT_PLAY", Activity.MODE_PRIVATE);
					final boolean isNextPlay = prefs.getBoolean(
							"PREF_NEXT_PLAY", false);
					if (isNextPlay) {
						if (movePage(1)) {
							// The page now shown is itself a bookmark, so the flag stays true.
							mBookMark = true;

							final String[] args = { strContentsNo, strPageNo,
									"0" };

							final String query = "DELETE FROM VMRBMARK_T"
									+ " WHERE contents_no = ?"
									+ " AND page_no = ?"
									+ " AND file_offset = ?;";

							DatabaseHelper.getInstance(getApplicationContext())
									.delete(query, args);

							mToast.setText(getResources().getString(
									R.string.del_bookmark));
							mToast.show();

							setPlayButton();
							return mBookMark;
						} else {
							mBookMark = false;
						}
					} else {
						mBookMark = false;
					}
				} else {
					mBookMark = false;
				}

				final String[] args = { strContentsNo, strPageNo, "0" };

				final String query = "DELETE FROM VMRBMARK_T"
						+ " WHERE contents_no = ?" + " AND page_no = ?"
						+ " AND file_offset = ?;";

				DatabaseHelper.getInstance(getApplicationContext()).delete(
						query, args);

				mToast.setText(getResources().getString(R.string.del_bookmark));
				mToast.show();
			}
		} catch (final Exception e) {
			Log.e(TAG, "" + e.getMessage());
		}

		return mBookMark;
	}

	/**
	 * Removes the player notification by its fixed id and records that it is gone.
	 */
	public void cancelNotification() {
		final NotificationManager notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notiManager.cancel(NOTIFY_PLAYER);
		mIsNotify = false;
	}

	/**
	 * Builds the ongoing notification. Tapping it reopens the activity with FROM_SERVICE and the
	 * current contents and page. Below SDK 15 only the title is shown; otherwise four buttons send
	 * action codes back to onStartCommand.
	 */
	public void showNotification() {
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK);

		final NotificationManager notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		final Notification notification = new Notification(R.drawable.icon,
				getResources().getString(R.string.app_name),
				System.currentTimeMillis());

		final Intent activityIntent = new Intent(getApplicationContext(),
				ChantMidiPlayActivity.class);
		activityIntent.putExtra("FROM_SERVICE", true);
		activityIntent.putExtra("contents_no", mContentsNo);
		activityIntent.putExtra("page_no", mPageNo);
		activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		final PendingIntent contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, activityIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		final RemoteViews remoteViews = new RemoteViews(
				getPackageName(), R.layout.notification);

		if (sdkVersion < 15) {
			remoteViews.setViewVisibility(R.id.linear_noti_version1,
					View.VISIBLE);
			remoteViews.setTextViewText(R.id.text_noti1_title, mStrTitle);
		} else {
			final Intent intentRewind = new Intent(this,
					ChantMidiPlayService.class);
			intentRewind.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Each intent has different data, so the four PendingIntents stay distinct even though
			// they share request code 0.
			intentRewind.setData(Uri.parse(NOTIFY_PREV + ""));

			final Intent intentPlay = new Intent(this,
					ChantMidiPlayService.class);
			intentPlay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentPlay.setData(Uri.parse(NOTIFY_PLAY + ""));

			final Intent intentForward = new Intent(this,
					ChantMidiPlayService.class);
			intentForward.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentForward.setData(Uri.parse(NOTIFY_NEXT + ""));

			final Intent intentClose = new Intent(this,
					ChantMidiPlayService.class);
			intentClose.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentClose.setData(Uri.parse(NOTIFY_CLOSE + ""));

			final PendingIntent pendingRewind = PendingIntent.getService(
					getApplicationContext(), 0, intentRewind,
					PendingIntent.FLAG_UPDATE_CURRENT);
			final PendingIntent pendingPlay = PendingIntent.getService(
					getApplicationContext(), 0, intentPlay,
					PendingIntent.FLAG_UPDATE_CURRENT);
			final PendingIntent pendingForward = PendingIntent.getService(
					getApplicationContext(), 0, intentForward,
					PendingIntent.FLAG_UPDATE_CURRENT);
			final PendingIntent pendingColse = PendingIntent.getService(
					getApplicationContext(), 0, intentClose,
					PendingIntent.FLAG_UPDATE_CURRENT);

			remoteViews.setViewVisibility(R.id.linear_noti_version2,
					View.VISIBLE);
			remoteViews.setOnClickPendingIntent(R.id.btn_noti_rewind,
					pendingRewind);
			remoteViews.setOnClickPendingIntent(R.id.btn_noti_play,
					pendingPlay);
			remoteViews.setOnClickPendingIntent(R.id.btn_noti_forward,
					pendingForward);
			remoteViews.setOnClickPendingIntent(R.id.btn_noti_close,
					pendingColse);
			remoteViews.setTextViewText(R.id.text_noti2_title, mStrTitle);

			// The play button shows the stop image while playing.
			if (mPlaying == 1) {
				remoteViews.setImageViewResource(R.id.btn_noti_play,
						R.drawable.btn_noti_stop);
			} else {
				remoteViews.setImageViewResource(R.id.btn_noti_play,
						R.drawable.btn_noti_play);
			}
		}

		notification.contentView = remoteViews;
		notification.contentIntent = contentIntent;
		// Ongoing, so the user cannot swipe it away; cancelNotification removes it.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notiManager.notify(NOTIFY_PLAYER, notification);

		mIsNotify = true;
	}

	/**
	 * Called by MidiSamplingWaveOut with its measured interval. Releases the wave output, closes
	 * the progress dialog and stores the count together with the SDK level so initialize can skip
	 * calibration next time. Posting to MyHandler moves the remaining setup to the thread that
	 * called initialize.
	 */
	@Override
	public void onMidiSamplingWave(final long nMidiTimeOut) {
		// The cast binds to nMidiTimeOut before the division, so this is integer division of the
		// truncated interval. The count is then raised by half, rounding down. For example, 2000 / 185
		// = 10, and 10 + 5 = 15. A result of 0 or 1 is replaced by 2, so a stored count is always
		// at least 2.
		int nBuffCount = (int) nMidiTimeOut / 185;

		if (nBuffCount > 1) {
			nBuffCount += (nBuffCount / 2);
		} else {
			nBuffCount = 2;
		}

		if (mMidiSamplingWaveOut != null) {
			mMidiSamplingWaveOut.stop();
			mMidiSamplingWaveOut.release();
			mMidiSamplingWaveOut = null;
		}

		if (mProgressTask != null) {
			mProgressTask.cancel(true);
		}

		final SharedPreferences prefsMidiSampling = getSharedPreferences(
				PREF_MIDI_SAMPLING, Activity.MODE_PRIVATE);

		final SharedPreferences.Editor editorMidiSampling = prefsMidiSampling
				.edit();
		editorMidiSampling.putInt(PREF_MIDI_SAMPLING, nBuffCount);
		editorMidiSampling.commit();

		final SharedPreferences prefSdkVersion = getSharedPreferences(
				PREF_SDK_VERSION, Activity.MODE_PRIVATE);

		final SharedPreferences.Editor editorSdkVersion = prefSdkVersion.edit();
		editorSdkVersion.putInt(PREF_SDK_VERSION, Build.VERSION.SDK_INT);
		editorSdkVersion.commit();

		mBuffCount = nBuffCount;

		final Message msg = mMyHandler.obtainMessage();
		mMyHandler.sendMessage(msg);
	}

	/**
	 * Loads the navigation bounds for the play type, falls back to current values for any bound
	 * still null, loads the current page through movePage(0), and starts playback when
	 * PREF_AUTO_PLAY is on.
	 */
	class MyHandler extends Handler {

		@Override
		public void handleMessage(final Message msg) {
			String query = null;
			String[] args = null;

			Cursor cursor = null;

			try {
				if (mPlayType == 1) {
					// For contents "98" the bounds are the first and last page by page name; other
					// contents take the lowest and highest page_no.
					if (mContentsNo.equals("98")) {
						query = "SELECT a.contents_no, min_no, max_no FROM"
								+ "    (SELECT contents_no, page_no AS min_no"
								+ "    FROM VMRCFLPG_T"
								+ "    WHERE contents_no = 98 AND use_yn = 'Y'"
								+ "    ORDER BY page_nm ASC LIMIT 1) a,"
								+ "    (SELECT contents_no, page_no AS max_no"
								+ "    FROM VMRCFLPG_T"
								+ "    WHERE contents_no = 98 AND use_yn = 'Y'"
								+ "    ORDER BY page_nm DESC LIMIT 1) b;";
					} else {
						query = "SELECT contents_no, MIN(page_no) min_no, MAX(page_no) max_no"
								+ " FROM VMRCFLPG_T "
								+ "WHERE contents_no = ? AND use_yn = 'Y' "
								+ "ORDER BY page_no DESC;";

						args = new String[] { mContentsNo };
					}

				} else if (mPlayType == 2) {
					// Order-number bounds of the list.
					query = "SELECT list_no, MIN(order_no) min_no, MAX(order_no) max_no"
							+ " FROM vwsplstd_t "
							+ "WHERE list_no = ?;";

					args = new String[] { mListNo };

					cursor = DatabaseHelper
							.getInstance(getApplicationContext()).rawQuery(
									query, args);

					if (cursor != null) {
						if (cursor.getCount() > 0) {
							mMinOrderNo = cursor.getString(cursor
									.getColumnIndex("min_no"));
							mMaxOrderNo = cursor.getString(cursor
									.getColumnIndex("max_no"));
						}
						cursor.close();
					}

				} else if (mPlayType == 3) {
					// The min bound is the newest bookmark and the max the oldest, matching the
					// step direction in getMidiFileInfo.
					query = "SELECT a.contents_no AS min_contents_no, b.contents_no AS max_contents_no, min_no, max_no"
							+ " FROM"
							+ "    (SELECT contents_no, page_no AS min_no"
							+ "    FROM VMRBMARK_T ORDER BY ins_dt DESC LIMIT 1) a,"
							+ "    (SELECT contents_no, page_no AS max_no"
							+ "    FROM VMRBMARK_T ORDER BY ins_dt ASC LIMIT 1) b;";

					cursor = DatabaseHelper
							.getInstance(getApplicationContext()).rawQuery(
									query, null);

					if (cursor != null) {
						if (cursor.getCount() > 0) {
							mMinContentsNo = cursor.getString(cursor
									.getColumnIndex("min_contents_no"));
							mMaxContentsNo = cursor.getString(cursor
									.getColumnIndex("max_contents_no"));

							mMinPageNo = cursor.getString(cursor
									.getColumnIndex("min_no"));
							mMaxPageNo = cursor.getString(cursor
									.getColumnIndex("max_no"));
						}
						cursor.close();
					}
				}

				// The last built query runs here; for play type 1 this is its only run and fills
				// the page bounds.
				cursor = DatabaseHelper.getInstance(getApplicationContext())
						.rawQuery(query, args);

				if (cursor != null) {
					if (cursor.getCount() > 0) {
						mMinPageNo = cursor.getString(cursor
								.getColumnIndex("min_no"));
						mMaxPageNo = cursor.getString(cursor
								.getColumnIndex("max_no"));
					}
				}
			} catch (final Exception e) {
			}

			if (cursor != null) {
				cursor.close();
			}

			// A bound left null becomes the current value, so the boundary checks see the current
			// entry as both ends; for example an empty list lookup makes next and previous both
			// return 0 at once.
			mMinContentsNo = (mMinContentsNo == null) ? mContentsNo
					: mMinContentsNo;
			mMaxContentsNo = (mMaxContentsNo == null) ? mContentsNo
					: mMaxContentsNo;
			mMinPageNo = (mMinPageNo == null) ? mPageNo : mMinPageNo;
			mMaxPageNo = (mMaxPageNo == null) ? mPageNo : mMaxPageNo;
			mMinOrderNo = (mMinOrderNo == null) ? mOrderNo : mMinOrderNo;
			mMaxOrderNo = (mMaxOrderNo == null) ? mOrderNo : mMaxOrderNo;

			// nAmount 0 resolves and loads the current page and prepares the player without
			// starting it.
			movePage(0);

			final SharedPreferences prefs = getSharedPreferences(
					"PREF_AUTO_PLAY", Activity.MODE_PRIVATE);
			final boolean bAutoPlay = prefs.getBoolean("PREF_AUTO_PLAY",
					false);

			if (bAutoPlay) {
				setPlayButton();
			}
		}
	}
}
