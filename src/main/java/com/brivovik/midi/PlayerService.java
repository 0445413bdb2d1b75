/*
 * Plays MIDI pages as a bound Android service and draws their sheet music with a moving highlight.
 * A page is chosen from the database by play type, or from a file path for type 5. Its bytes are
 * loaded from assets or a file and parsed into a MidiFile, which SheetMusic renders. MidiOptions
 * applies tempo, key, volume, instruments and muted parts, and the result is rewritten to a
 * private temporary file that a MediaPlayer plays. While the player runs, a Handler polls it to
 * move the highlight, apply verse, chorus and loop jumps, and advance or stop at the end. Clients
 * attach through the binder and five callback interfaces, and notification buttons and call state
 * feed the same play and page methods.
 */
package com.brivovik.midi;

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
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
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

import com.brivovik.activity.DefineCode;
import com.brivovik.activity.PlayerActivity;
import com.brivovik.database.DatabaseHelper;
import com.brivovik.midi.sheetmusic.ClefSymbol;
import com.brivovik.midi.sheetmusic.MidiFile;
import com.brivovik.midi.sheetmusic.MidiOptions;
import com.brivovik.midi.sheetmusic.SheetMusic;
import com.brivovik.midi.sheetmusic.TimeSigSymbol;
import com.brivovik.player.hymnlite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The player, parsed file, options and sheet are static, so they outlive a single service instance
 * and other classes can reach them. onCreate and onDestroy release the player.
 */
public class PlayerService extends Service {
	
	private static final String TAG = PlayerService.class.getName();
	public static int PART_TYPE = 0;
	/**
	 * Values for mLoopType. midiPlaying treats any value above LOOP_OFF as looping, then tells
	 * LOOP_REPEAT and LOOP_INFINITE apart.
	 */
	public static int LOOP_OFF = 0;
	public static int LOOP_INFINITE = 1;
	public static int LOOP_REPEAT = 2;
	/**
	 * Shared across instances, so onCreate releases a player left over from an earlier instance.
	 */
	public static MediaPlayer mMediaPlayer = null;
	public static MidiFile mMidiFile = null;
	public static MidiOptions mOptions = null;
	public static SheetMusic mSheet = null;
	/**
	 * Raw bytes of the page last read by loadMidiData. movePage parses them into mMidiFile.
	 */
	private static byte[] mData = null;
	private Context mContext;
	/**
	 * Program values handed to MidiOptions. movePage, setInstrument and setAccompaniment map the
	 * saved preference indexes 0 to 4 onto these constants.
	 */
	private final int INSTRUMENT_GRAND_PIANO = 0; //피아노(그랜드)
	private final int INSTRUMENT_FLUTE = 73; //플릇 
	private final int INSTRUMENT_TRUMPER = 56; //트럼펫 
	private final int INSTRUMENT_CHORCH_ORGAN  = 19; //교회용 오르간(처치오르간) 
	private final int INSTRUMENT_OBOE = 68;
	
	private SharedPreferences mPrefsZoom = null;
	private SharedPreferences mPrefsSound = null;
	private SharedPreferences mPrefsPlayView = null;
	private SharedPreferences mPrefsInstrument = null;
	private SharedPreferences mPrefsAccompaniment = null;
	
	public static final String PREF_ZOOM = "PREF_ZOOM";
	public static final String PREF_INSTRUMENT = "PREF_INSTRUMENT";
	public static final String PREF_ACCOMPANIMENT = "PREF_ACCOMPANIMENT";
	
	private int PLAY_LOOP_BALANCE = 3;
	/**
	 * Tempo and key move in steps of 2, so tempo covers ten steps on each side of 100 and key
	 * covers seven steps each way. Volume is on a 0 to 127 scale.
	 */
	private final float MAX_ZOOM = 2.5f;
	private final float MIN_ZOOM = 0.7f;
	private final int MAX_TEMPO = 120;
	private final int MIN_TEMPO = 80;
	private final int MAX_KEY = 14;
	private final int MIN_KEY = -14;
	private final int MAX_SOUND = 127;
	private final int MIN_SOUND = 0;
	/**
	 * What-codes for mMidiHandler. MSG_PLAYING drives the polling loop, and the two SET_MEDIA
	 * codes rebuild the temporary file either restarting at 0 or keeping the position.
	 */
	private static final int MSG_PLAYING = 1001;
	private static final int MSG_SET_MEDIA = 1002;
	private static final int MSG_SET_MEDIA_KEEP = 1003;
	/**
	 * NOTIFY_PLAYER is the notification id. NOTIFY_PLAY to NOTIFY_CLOSE travel as the data of
	 * intents sent to onStartCommand. Their values overlap the MSG_ codes, but they never reach
	 * the handler.
	 */
	public static final int NOTIFY_PLAYER = 1000;
	public static final int NOTIFY_PLAY = 1001;
	public static final int NOTIFY_PREV = 1002;
	public static final int NOTIFY_NEXT = 1003;
	public static final int NOTIFY_CLOSE = 1004;
	public static final int BLUETOOTH_PLAY = 1005;
	/**
	 * Private file that createMidiFile rewrites on each rebuild and playSound reads back.
	 */
	public final String TEMP_FILE_NAME = "playing.mid";
	/**
	 * Last highlighted position in milliseconds. It is passed to ShadeNotes as the previous
	 * position. movePage sets it to -10 and doStop sets it to 0.
	 */
	private int mPrevTimeMillicSec = 0;
	/**
	 * Loop ends in pulses. -10 marks an end not yet chosen; moveToClicked, changePlayButton and
	 * setLoop test for it.
	 */
	private int mLoopStartPulses = -10;
	private int mLoopEndPulses = -10;
	/**
	 * File tempo scaled by 100 / mOptions.tempo in midiSetStart. rewind and fastForward turn it
	 * into a seek step.
	 */
	private int mTempoChange;
	/**
	 * mShade1 highlights the play position, and mShade2 marks chosen loop points.
	 */
	private int mShade1;
	private int mShade2;
	/**
	 * Duration in milliseconds of the prepared player, set in midiSetStart. It bounds the progress
	 * bar and the polling loop.
	 */
	private int mMidiMaxTime;
	private String mTitle;
	/**
	 * True while the user drags the seek bar, so midiPlaying stops pushing the time display.
	 */
	private boolean mIsSeekPlayBarClick;
	private boolean mBookMark;
	private String[] mStrArrayPart = null;
	private Toast mToast = null;
	/**
	 * True while the ongoing notification is posted. setPlayButton refreshes the notification only
	 * then.
	 */
	public boolean mIsNotify = false;
	
	/**
	 * A feature is available only when the file reports non-zero pulses for it. mVerseOption
	 * cycles 0 to 2 and mChorusOption 0 to 1, and midiPlaying reads both to choose jumps.
	 */
	private boolean mAvailChorus = false;
	private int mChorusOption;
	private boolean mAvailVerse = false;
	private int mVerseOption;
	/**
	 * Zero means all parts sound. setPart sets a part number counted from 1.
	 */
	private int mPartType;
	private int mLoopType;
	
	/**
	 * Current position for each play type: contents and page for types 1 and 3, list and order for
	 * type 2. The Min and Max fields hold the bounds read in initialize, which getMidiFileInfo
	 * checks before moving.
	 */
	private String mListNo;
	private String mOrderNo;
	private String mPageName;
	private String mPageNo;
	private String mContentsNo;
	private String mCopyight;
	private String mMinContentsNo;
	private String mMaxContentsNo;
	private String mMinPageNo;
	private String mMaxPageNo;
	private String mMinOrderNo;
	private String mMaxOrderNo;
	private int mPlayType;
	
	private AudioManager mAudioManager = null;
	private ComponentName mRemoteControlResponder = null;
	private final IBinder mBinder = new PlayerServiceBinder();
	
	private OnChangeProgressCallback mProgressCallback = null;
	private OnChangeButtonCallback mButtonCallback = null;
	private OnChangeInfoCallback mInfoCallback = null;
	private OnChangeSheetMusic mSheetMusicCallback = null;
	private OnLoopChoice mLoopChoiceCallback = null;
	
	/**
	 * Progress values are milliseconds: the maximum comes from the prepared duration, the progress
	 * from the player position. onClickEnabled is sent true when a rebuild is queued and false
	 * when it finishes.
	 */
	public interface OnChangeProgressCallback {
		public void onChangeMax(int nMax);
		public void onChangeProgress(int nProgress);
		public void onClickEnabled(boolean bEnabled);
	}
	
	/**
	 * Verse and chorus buttons receive -1 when disabled, otherwise the current option.
	 */
	public interface OnChangeButtonCallback {
		public void onChangePlayButton(boolean bPlay);
		public void onChangeVerseButton(int nVerseOption);
		public void onChangeChorusButton(int nChorusOption);
		public void onChangePartButton(int nPartOption);
	}
	
	/**
	 * onChangeMrCount receives remaining and elapsed time. displayPlayTime rounds each to whole
	 * seconds and splits it into minutes and seconds.
	 */
	public interface OnChangeInfoCallback {
		public void onContentsInfo(int nPlayType, String strContentsNo, String strPageNo, String strListNo, String strOrderNo);
		public void onChangeTitle(String strTitle);
		public void onCopyight(String strCopyight);
		public void onPartCount(int nPartCount);
		public void onChangeMrCount(int nReMin, int nReSec, int nCurMin, int nCurSec);
	}
	
	/**
	 * Lets the client add and remove the SheetMusic view that createSheetMusic builds.
	 */
	public interface OnChangeSheetMusic {
		public void onCreateView(SheetMusic sheet);
		public void onRemoveView(SheetMusic sheet);
	}
	
	/**
	 * onStartChoice and onEndChoice fire after moveToClicked stores a loop start or end. The
	 * client then confirms or cancels through setLoopStartSetting and setLoopEndSetting.
	 */
	public interface OnLoopChoice {
		public void onLoopButton(int nLoopType);
		public void onStartChoice();
		public void onEndChoice();
	}
	
	/**
	 * Several methods call mInfoCallback, mProgressCallback, mLoopChoiceCallback and
	 * mSheetMusicCallback without a null check, so a client sets all of them before calling
	 * initialize.
	 */
	public void setOnChangeProgressCallback(OnChangeProgressCallback cb) {
		mProgressCallback = cb;
	}
		
	public void setOnChangeButtonCallback(OnChangeButtonCallback cb) {
		mButtonCallback = cb;
	}
	
	public void setOnChangeInfoCallback(OnChangeInfoCallback cb) {
		mInfoCallback = cb;
	}
	
	public void setOnChangeSheetMusic(OnChangeSheetMusic cb) {
		mSheetMusicCallback = cb;
	}
	
	public void setOnLoopChoice(OnLoopChoice cb) {
		mLoopChoiceCallback = cb;
	}
	
	public class PlayerServiceBinder extends Binder {
		/**
		 * Returns the service instance itself, so a bound client in the same process calls its
		 * methods directly.
		 */
		public PlayerService getService() {
			return PlayerService.this;
		}
	}
	
	public PlayerService() {
	}
		
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
		
	/**
	 * Listens for call state so phoneStateListener can pause playback while the phone rings.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		mRemoteControlResponder = new ComponentName(this, PlayerReceiver.class);
		
		// Looks up the media button methods by reflection, then registers PlayerReceiver. If the
		// lookup failed, the register step does nothing.
		initializeRemoteControlRegistrationMethods();
		registerRemoteControl();

		// 음표 음영 색상
		mShade1 = Color.rgb(210, 205, 220);
		mShade2 = Color.rgb(80, 100, 250);
		
		// The player is static and may survive a previous instance, so it is released here before
		// any page loads.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	/**
	 * Caches the AudioManager methods in static fields, so the lookup runs once per process. A
	 * NoSuchMethodException leaves a field null, which the register and unregister methods treat
	 * as nothing to do.
	 */
	private void initializeRemoteControlRegistrationMethods() {
		try {
			if (mRegisterMediaButtonEventReceiver == null) {
				mRegisterMediaButtonEventReceiver = AudioManager.class.getMethod(
	        	        "registerMediaButtonEventReceiver",
	        	        new Class[] { ComponentName.class } );	
			}
		
			if (mUnregisterMediaButtonEventReceiver == null) {
				mUnregisterMediaButtonEventReceiver = AudioManager.class.getMethod(
	    	        "unregisterMediaButtonEventReceiver",
	    	        new Class[] { ComponentName.class } );
			}
		} catch (NoSuchMethodException nsme) {
			// Error message indicating that the requested feature does not exist in this SDK version.
			Log.e(TAG, "" + nsme.getMessage());
		}
	}
	
	private void registerRemoteControl() {
		try {
			if (mRegisterMediaButtonEventReceiver == null) {
				return;
			}
			mRegisterMediaButtonEventReceiver.invoke(mAudioManager, mRemoteControlResponder);
		} catch (InvocationTargetException ite) {
			Log.e(TAG, "unexpected " + ite);
		} catch (IllegalAccessException ie) {
			Log.e(TAG, "unexpected " + ie);
		}
	}
	
	/**
	 * Failures while unregistering are ignored.
	 */
	private void unregisterRemoteControl() {
		try {
			if (mUnregisterMediaButtonEventReceiver == null) {
				return;
			}
			mUnregisterMediaButtonEventReceiver.invoke(mAudioManager, mRemoteControlResponder);
		} catch (InvocationTargetException ite) {
		
		} catch (IllegalAccessException ie) {
		
		}
	}	

	/**
	 * The order matters here. The notification goes first, and doStop still needs the player and
	 * sheet. Only after that are the player, sheet, parsed file and handler released.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		mIsPlaying = false;
		mIsNotify = false;
		mPartType = 0;
		cancelNotification();
		doStop();
	
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		
		if (mSheet != null) {
			mSheet.remove();
			mSheet.invalidate();
			mSheet = null;
		}
		
		if (mMidiFile != null) {
			mMidiFile.remove();
			mMidiFile = null;
		}
		
		// Pending messages are removed before the handler reference is dropped. After that,
		// midiPlaying returns as soon as it sees the handler is null.
		if (mMidiHandler != null) {
			mMidiHandler.removeMessages(MSG_PLAYING);
			mMidiHandler.removeMessages(MSG_SET_MEDIA);
			mMidiHandler.removeMessages(MSG_SET_MEDIA_KEEP);
			mMidiHandler = null;
		}
		
		mOptions = null;
		mData = null;
		mContext = null;
		
		// Stops the call-state updates registered in onCreate.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	    
	    unregisterRemoteControl();
	}

	/**
	 * Static, so a lookup done by one instance is reused by later ones.
	 */
	private static Method mRegisterMediaButtonEventReceiver;
	private static Method mUnregisterMediaButtonEventReceiver;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The command is the intent data parsed as a decimal integer; for example, data "1002"
		// selects NOTIFY_PREV. Missing data leaves 0, which falls to the default case, and
		// non-numeric data makes Integer.parseInt throw.
		int nControl = 0;
		
		if (intent != null && intent.getData() != null) {
			nControl = Integer.parseInt((intent.getData().toString()));
		}
		
		switch(nControl) {
			case NOTIFY_PLAY:
				// Re-posts or cancels the notification to match mIsNotify before toggling
				// playback. setPlayButton then refreshes it again while it is shown.
				if (mIsNotify) {
					showNotification();
				} else {
					cancelNotification();
				}
				changePlayButton();
				break;
				
			case NOTIFY_PREV:
				// A successful movePage(-1) or movePage(1) also starts playing the new page.
				movePage(-1);
				break;
				
			case NOTIFY_NEXT:
				movePage(1);
				break;
				
			case NOTIFY_CLOSE:
				stopSelf();
				break;
			
			default:
				break;
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Set only when a ringing call paused active playback. The idle state therefore resumes only
	 * playback that this listener paused.
	 */
	private boolean mIsPhoneState = false;
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
	    @Override
	    public void onCallStateChanged(int state, String incomingNumber) {
	    	// Call state changes are ignored before any player exists.
	    	if (mMediaPlayer == null) {
				return;
			}
	    	
	        switch (state) {
	            case TelephonyManager.CALL_STATE_IDLE: {
	            	if(!mMediaPlayer.isPlaying() && mIsPhoneState) {
	            		playMediaPlaye();
	            		mIsPhoneState = false;
	            	}
	            	
	            	break;
	            }
	            
	            // Answering the call keeps the pause; the idle state after the call resumes
	            // playback.
	            case TelephonyManager.CALL_STATE_OFFHOOK: {
	                break;
	            }
	            case TelephonyManager.CALL_STATE_RINGING: {
            		if (mMediaPlayer.isPlaying()) {
            			mIsPhoneState = true;
            			pauseMediaPlaye();
	                }
	                break;
	            }
	            
	            default: {
	            	break;
	            }
	        }
	    }
	};
		
	/**
	 * Must run after the callbacks are set and before the other controls. It resets loop state,
	 * loads the clef and time signature images, stores the position arguments and reads the
	 * navigation bounds for the play type. It then loads the first page through movePage(0) and
	 * starts playback if the auto-play preference is on. strFilePath is read only for play type 5.
	 */
	public void initialize(Context context, int nPlayType, String strContentsNo, String strPageNo, 
			String strPageName, String strListNo, String strOrderNo, String strFilePath) {
		mPrevTimeMillicSec = 0;
		mLoopStartPulses = mLoopEndPulses = -10;
		// Stops a polling loop left running from an earlier page.
		mMidiHandler.removeMessages(MSG_PLAYING);
		
		mLoopType = LOOP_OFF;
		ClefSymbol.LoadImages(this);
		TimeSigSymbol.LoadImages(this);
		
		// One reused Toast serves tempo, key, loop and bookmark messages, and each message
		// replaces its text.
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.CENTER, 0, 30);
		
		mContext = context;
		mPlayType = nPlayType;
		mPageNo = strPageNo;
		mContentsNo = strContentsNo;
		mListNo = strListNo;
		mOrderNo = strOrderNo;
		mPageName = strPageName;
		
		Cursor cursor = null;
		try {
			String selection;
			String[] selectionArgs;
			// Bounds are the lowest and highest page numbers among the enabled pages of the
			// contents. Contents 98 instead ranks pages by page name and takes the page numbers of
			// the first and last names.
			if (mPlayType == 1) {
				if (strContentsNo.equals("98")) {
					// 악보
					selection = "SELECT a.contents_no, min_no, max_no " +
					"FROM " +
					"   (SELECT contents_no, page_no AS min_no " +
					"   FROM VMRCFLPG_T " +
					"   WHERE contents_no = 98 AND use_yn = 'Y' " +
					"   ORDER BY page_nm ASC LIMIT 1) a, " +
					"   (SELECT contents_no, page_no AS max_no " +
					"   FROM VMRCFLPG_T " +
					"   WHERE contents_no = 98 AND use_yn = 'Y' "  +
					"   ORDER BY page_nm DESC LIMIT 1) b;";

					selectionArgs = null;
				} else {
					selection = "SELECT contents_no, MIN(page_no) min_no, MAX(page_no) max_no FROM VMRCFLPG_T WHERE contents_no = ? AND use_yn = 'Y' ORDER BY page_no DESC;";
					selectionArgs = new String[] {strContentsNo};
				}
	
				cursor = DatabaseHelper.getInstance(getApplicationContext()).rawQuery(selection, selectionArgs);
				if (cursor != null && cursor.getCount() > 0) {
					mMinPageNo = cursor.getString(cursor.getColumnIndex("min_no"));
					mMaxPageNo = cursor.getString(cursor.getColumnIndex("max_no"));
				}
			} else if (mPlayType == 2) {
				// Bounds are the lowest and highest order numbers of the list.
				selection = "SELECT list_no, MIN(order_no) min_no, MAX(order_no) max_no FROM vwsplstd_t WHERE list_no = ?;";
				selectionArgs = new String[] {strListNo};
				
				cursor = DatabaseHelper.getInstance(getApplicationContext()).rawQuery(selection, selectionArgs);
				if (cursor != null && cursor.getCount() > 0) {
					mMinOrderNo = cursor.getString(cursor.getColumnIndex("min_no"));
					mMaxOrderNo = cursor.getString(cursor.getColumnIndex("max_no"));
				}
			} else if (mPlayType == 3) {
				// Bounds come from bookmarks: the newest becomes the minimum and the oldest the
				// maximum. This matches getMidiFileInfo, where moving forward goes to an older
				// bookmark.
				selection = 
					"SELECT a.contents_no AS min_contents_no, b.contents_no AS max_contents_no, min_no, max_no " +
					"FROM " +
					"   (SELECT contents_no, page_no AS min_no " +
					"   FROM VMRBMARK_T ORDER BY ins_dt DESC LIMIT 1) a, " +
					"   (SELECT contents_no, page_no AS max_no " +
					"   FROM VMRBMARK_T ORDER BY ins_dt ASC LIMIT 1) b;";
					
				cursor = DatabaseHelper.getInstance(getApplicationContext()).rawQuery(selection,null);
				if (cursor != null && cursor.getCount() > 0) {
					mMinContentsNo = cursor.getString(cursor.getColumnIndex("min_contents_no"));
					mMaxContentsNo = cursor.getString(cursor.getColumnIndex("max_contents_no"));
					mMinPageNo = cursor.getString(cursor.getColumnIndex("min_no"));
					mMaxPageNo = cursor.getString(cursor.getColumnIndex("max_no"));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
		}
		
		if(cursor != null) {
			cursor.close();
		}

		// Any bound still null falls back to the current value, so a missing row leaves nowhere to
		// move in that direction. The fields are not cleared beforehand, so a bound set by an
		// earlier initialize call stays when this query reads nothing.
		mMinContentsNo = mMinContentsNo == null ? mContentsNo : mMinContentsNo;
		mMaxContentsNo = mMaxContentsNo == null ? mContentsNo : mMaxContentsNo;
		mMinPageNo = mMinPageNo == null ? mPageNo : mMinPageNo;
		mMaxPageNo = mMaxPageNo == null ? mPageNo : mMaxPageNo;
		mMinOrderNo = mMinOrderNo == null ? mOrderNo : mMinOrderNo;
		mMaxOrderNo = mMaxOrderNo == null ? mOrderNo : mMaxOrderNo;
		
		// Clears a notification from the previous session and sets mIsNotify to false.
		cancelNotification();
		
		// Play type 5 plays an external file, bypasses the database and reads the chosen file with
		// loadMidiData flag 0. movePage then builds from the loaded bytes.
		if (mPlayType == 5) {
			File file = new File(strFilePath);
			mTitle = file.getName();
			
			if(!loadMidiData(strFilePath, 0)) {
				Toast.makeText(this, R.string.midifile_notfound, Toast.LENGTH_LONG).show();
				return;
			}
			
			mInfoCallback.onChangeTitle(mTitle);
		}
		
		// nAmount 0 loads without starting playback. For play type 5 it parses the bytes that
		// loadMidiData just read.
		movePage(0);
		
		SharedPreferences prefsPlaying;
		// Auto-play is a separate preference file with a key of the same name, defaulting to off.
		prefsPlaying = getSharedPreferences("PREF_AUTO_PLAY", Context.MODE_PRIVATE);
		boolean bAutoPlay = prefsPlaying.getBoolean("PREF_AUTO_PLAY", false);
		if (bAutoPlay) {
			playMediaPlaye();
		}
	}
	
	/**
	 * Loads the page nAmount steps away (-1, 0 or 1) and rebuilds everything that depends on it:
	 * MidiFile, MediaPlayer, MidiOptions with saved preferences, SheetMusic, loop and part state,
	 * and the verse and chorus buttons. It returns false if getMidiFileInfo reports an error or no
	 * neighbour, or if building the file or player throws. Play type 5 skips the lookup and
	 * reparses the current bytes.
	 */
	public boolean movePage(int nAmount) {
		boolean bResult = false;
		int nRtn;
		
		try {
			if (mPlayType != 5) {
				nRtn = getMidiFileInfo(mContentsNo, mPageNo, nAmount);
				
				// -1 means an error and 0 means no page in that direction. Only steps of +1 or -1
				// show a message for the 0 case.
				if (nRtn == -1) {
					Toast.makeText(this, R.string.midifile_infoerror, Toast.LENGTH_LONG).show();
					return bResult;
				} else if (nRtn == 0) {
					if (nAmount == 1) {
						Toast.makeText(this, R.string.midi_last_info, Toast.LENGTH_LONG).show();
					} else if (nAmount == -1) {
						Toast.makeText(this, R.string.midi_first_info, Toast.LENGTH_LONG).show();
					}
					
					return bResult;
				}
			}
			
			// getMidiFileInfo has already replaced mData through loadMidiData, so the new MidiFile
			// holds the new page.
			mMidiFile = null;
			mMidiFile = new MidiFile(mData);
			mCopyight = mMidiFile.getMidiCopyight();
			mInfoCallback.onCopyight(mCopyight);
			
			// The old player is released and a fresh one created. midiSetStart below gives it its
			// data source.
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			
			mMediaPlayer = new MediaPlayer();
		} catch (Exception e) {
			e.printStackTrace();
			return bResult;
		}
		
		// A new MidiOptions object replaces the old one, so its tempo, key and mute settings are
		// dropped on every page change. Only the saved preferences below carry over.
		mOptions = null;
		mOptions = new MidiOptions(mMidiFile);
		mInfoCallback.onPartCount(mOptions.mStrTrackName.length);
		
		// Setting mSheet to null first means createSheetMusic does not call onRemoveView for the
		// old sheet.
		mSheet = null;
		createSheetMusic(mOptions);
		
		// Each preference object is fetched on first use and kept.
		if (mPrefsZoom == null) {
			mPrefsZoom = getSharedPreferences(PREF_ZOOM, Context.MODE_PRIVATE);
		}
		if (mPrefsSound == null) {
			mPrefsSound = getSharedPreferences("PREF_SOUND", Context.MODE_PRIVATE);
		}
		if (mPrefsPlayView == null) {
			mPrefsPlayView = getSharedPreferences("PREF_PLAY_VIEW", Context.MODE_PRIVATE);
		}
		if (mPrefsInstrument == null) {
			mPrefsInstrument = getSharedPreferences(PREF_INSTRUMENT, Context.MODE_PRIVATE);
		}
		if (mPrefsAccompaniment == null) {
			mPrefsAccompaniment = getSharedPreferences(PREF_ACCOMPANIMENT, Context.MODE_PRIVATE);
		}
		
		// Defaults when nothing is saved: volume 40 out of 100, instrument index 4 and
		// accompaniment index 0.
		int nSoundVolume = mPrefsSound.getInt("PREF_SOUND", 40);
		int nInstrument = mPrefsInstrument.getInt(PREF_INSTRUMENT, 4);
		int nAccompaniment = mPrefsAccompaniment.getInt(PREF_ACCOMPANIMENT, 0);
		
		// Maps a saved index from 0 to 4 onto a program constant. Any other value leaves the
		// MidiOptions default.
		switch (nInstrument) {
			case 0:
				mOptions.mInstrument = INSTRUMENT_GRAND_PIANO;
				break;
				
			case 1:
				mOptions.mInstrument = INSTRUMENT_CHORCH_ORGAN;
				break;
				
			case 2:
				mOptions.mInstrument = INSTRUMENT_TRUMPER;
				break;
				
			case 3:
				mOptions.mInstrument = INSTRUMENT_FLUTE;
				break;
				
			case 4:
				mOptions.mInstrument = INSTRUMENT_OBOE;
				break;
				
			default:
				break;
		}
		
		switch (nAccompaniment) {
			case 0:
				mOptions.mAccompaniment = INSTRUMENT_GRAND_PIANO;
				break;
				
			case 1:
				mOptions.mAccompaniment = INSTRUMENT_CHORCH_ORGAN;
				break;
				
			case 2:
				mOptions.mAccompaniment = INSTRUMENT_TRUMPER;
				break;
				
			case 3:
				mOptions.mAccompaniment = INSTRUMENT_FLUTE;
				break;
				
			case 4:
				mOptions.mAccompaniment = INSTRUMENT_OBOE;
				break;
				
			default:
				break;
		}
		
		mOptions.mPlayView = mPrefsPlayView.getBoolean("PREF_PLAY_VIEW", false);
		// Scales the 0 to 100 preference onto 0 to 127. The default 40 gives 40 × 1.27 = 50.8,
		// rounded to 51.
		float fSoundVolume = (float)nSoundVolume * (MAX_SOUND / 100f);
		mOptions.mSound = Math.round(fSoundVolume);
		// Resets the highlight position, the verse and chorus choices and the part selection (to
		// all parts) for the new page.
		mPrevTimeMillicSec = -10;
		mChorusOption = 0;
		mVerseOption = 0;
		mPartType = 0;
		
		mSheet.setZoom(mPrefsZoom.getFloat(PREF_ZOOM, 1.0f));
		// midiSetStart runs synchronously here, not through the handler, so mMidiMaxTime already
		// holds the new duration when onChangeMax reads it below.
		midiSetStart(false);
		
		// A new page always starts with looping off and both loop ends unset.
		mSheet.setLoop(false);
		mLoopStartPulses = mLoopEndPulses = -10;
		mSheet.setLoopStartPosition(mLoopStartPulses);
		mSheet.setLoopEndPosition(mLoopEndPulses);
		mLoopType = LOOP_OFF;
		mLoopChoiceCallback.onLoopButton(LOOP_OFF);
		
		mProgressCallback.onChangeMax(mMidiMaxTime);
		
		// A file with zero chorus pulses has no chorus section, so the button gets -1 to disable
		// it. Otherwise it gets option 0.
		if (mMidiFile.getPulsesChorus() == 0) {
			mAvailChorus = false;
			mButtonCallback.onChangeChorusButton(-1);
		} else {
			mAvailChorus = true;
			mButtonCallback.onChangeChorusButton(0);
		}
		
		if (mMidiFile.getPulsesVerseTime() == 0) {
			mAvailVerse = false;
			mButtonCallback.onChangeVerseButton(-1);
		} else {
			mAvailVerse = true;
			mButtonCallback.onChangeVerseButton(0);
		}
		
		setPartButton(mPartType);
		// Stepping to another page plays it at once; the initial load (nAmount 0) does not.
		if (nAmount != 0) {
			playMediaPlaye();
		}
		
		bResult = true;
		return bResult;
	}
	
	
	public boolean isBookmarked() {
		return mBookMark;
	}
	
	/**
	 * Last state sent to the play button. isPlaying below asks the player itself instead.
	 */
	private boolean mIsPlaying = false;
	public boolean isPlaying() {
		if (mMediaPlayer != null) {
			return mMediaPlayer.isPlaying();
		}
		return false;
	}
	
	/**
	 * Advances to the next part. setPart returns 0 after the last one, so repeated calls cycle
	 * through the parts and back to all parts.
	 */
	public int changePart() {
		mPartType++;
		return setPart(mPartType);
	}
	
	/**
	 * Called while the seek bar moves. It updates the time display and, only while paused, moves
	 * the highlight; the player itself seeks in seekBarStop.
	 */
	public void seekTo(int nProgress) {
		if (mMediaPlayer == null || mSheet == null) {
			return;
		}
		displayPlayTime(nProgress);
		
		if (!mMediaPlayer.isPlaying()) {
			// Positions at or past the end are not shaded.
			if (nProgress < mMidiMaxTime) {
				mSheet.ShadeNotes(nProgress, mPrevTimeMillicSec, mShade1, true);
				mPrevTimeMillicSec = nProgress;
			}
		}
	}
	
	public void seekBarStart() {
		mIsSeekPlayBarClick = true;
	}
	
	/**
	 * Ends the drag and seeks the player to the released position. The next poll shades from
	 * there.
	 */
	public void seekBarStop(int nProgress) {
		mIsSeekPlayBarClick = false;
		
		if (mMediaPlayer != null) {
			mIsSeekPlayBarClick = false;
			mMediaPlayer.seekTo(nProgress);
		}
	}
	
	// tempo -
	public synchronized void setTempoDown() {
		// Lowers mOptions.tempo by 2 with a floor of 80 and shows the offset from 100; for
		// example, tempo 96 shows (96 - 100) / 2 = -2. At the floor the value is clamped and
		// shown, but no rebuild is queued. Otherwise the file is rebuilt keeping the current
		// position.
		int nTempo;
		mOptions.tempo -= 2;
		
		if (mOptions.tempo < MIN_TEMPO) {
			mOptions.tempo = MIN_TEMPO;
			
			nTempo = (mOptions.tempo - 100) / 2;
			mToast.setText(getResources().getString(R.string.midi_tempoval) + nTempo);
			mToast.show();
		} else {
			nTempo = (mOptions.tempo - 100) / 2;
			mToast.setText(getResources().getString(R.string.midi_tempoval) + nTempo);
			mToast.show();
			
			handlerMediaSetting(true);
		}
	}
	
	// tempo +
	public synchronized void setTempoUp() {
		// Mirror of setTempoDown with a ceiling of 120, which shows as (120 - 100) / 2 = 10.
		int nTempo;
		mOptions.tempo += 2;
		
		if (mOptions.tempo > MAX_TEMPO) {
			mOptions.tempo = MAX_TEMPO;
			
			nTempo = (mOptions.tempo - 100) / 2;
			mToast.setText(getResources().getString(R.string.midi_tempoval) + nTempo);
			mToast.show();
		} else {
			nTempo = (mOptions.tempo - 100) / 2;
			mToast.setText(getResources().getString(R.string.midi_tempoval) + nTempo);
			mToast.show();
			
			handlerMediaSetting(true);
		}
	}
	
	// key -
	public synchronized void setKeyDown() {
		// Lowers the transposition by 2 with a floor of -14 and shows half of it, so -14 shows -7.
		// Only an unclamped change queues a rebuild that keeps the position.
		int nKey;
		mOptions.transpose -= 2;
		
		if (mOptions.transpose < MIN_KEY) {
			mOptions.transpose = MIN_KEY;
			
			nKey = mOptions.transpose / 2;
			mToast.setText(getResources().getString(R.string.midi_keyval) + nKey);
			mToast.show();
		} else {
			nKey = mOptions.transpose / 2;
			mToast.setText(getResources().getString(R.string.midi_keyval) + nKey);
			mToast.show();
			
			handlerMediaSetting(true);
		}
	}
	
	// key +
	public synchronized void setKeyUp() {
		// Mirror of setKeyDown with a ceiling of 14, shown as 7.
		int nKey;
		mOptions.transpose += 2;
		
		if (mOptions.transpose > MAX_KEY) {
			mOptions.transpose = MAX_KEY;
			
			nKey = mOptions.transpose / 2;
			mToast.setText(getResources().getString(R.string.midi_keyval) + nKey);
			mToast.show();
		} else {
			nKey = mOptions.transpose / 2;
			mToast.setText(getResources().getString(R.string.midi_keyval) + nKey);
			mToast.show();
			
			handlerMediaSetting(true);
		}
	}
	
	// Score Zoom In Button
	public float setZoomIn() {
		float fZoom;
		// Rounds the saved zoom to one decimal before adding 0.1, so float drift does not build
		// up: a stored 1.0999999 formats as 1.1 and becomes 1.2. Locale.US keeps a dot as the
		// separator so Float.parseFloat accepts the text. Above 2.5 nothing is applied or saved,
		// but the candidate, for example 2.6, is still returned.
		DecimalFormat decimal = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
		fZoom = Float.parseFloat(decimal.format(mPrefsZoom.getFloat(PREF_ZOOM, 1.0f))) + 0.1f;
		
		if (fZoom <= MAX_ZOOM) {
			mSheet.setZoom(fZoom);
			mSheet.redraw();
			
			SharedPreferences.Editor editor = mPrefsZoom.edit();
			editor.putFloat(PREF_ZOOM, fZoom);
			editor.commit();
		}
		
		return fZoom;
	}
	
	// Score Zoom Out Button
	public float setZoomOut() {
		// Same rounding minus 0.1, with a floor of 0.7. A rejected value such as 0.6 is returned
		// without being applied or saved.
		float fZoom;
		DecimalFormat decimal = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
		fZoom = Float.parseFloat(decimal.format(mPrefsZoom.getFloat(PREF_ZOOM, 1.0f))) - 0.1f;
		
		if (fZoom >= MIN_ZOOM) {
			mSheet.setZoom(fZoom);
			mSheet.redraw();
			SharedPreferences.Editor editor = mPrefsZoom.edit();
			editor.putFloat(PREF_ZOOM, fZoom);
			editor.commit();
		}
		
		return fZoom;
	}
	
	/**
	 * Greys out the verse and chorus buttons where those sections exist, without changing the
	 * options.
	 */
	public void changeDisable() {
		if (mAvailVerse) {
			if (mButtonCallback != null) {
				mButtonCallback.onChangeVerseButton(-1);
			}
		}
		
		if (mAvailChorus) {
			if (mButtonCallback != null) {
				mButtonCallback.onChangeChorusButton(-1);
			}
		}
	}
	
	/**
	 * Cycles through 0, 1, 2 and back to 0. Choice 2 falls back to 0 once the position is past the
	 * verse time, and choice 1 once past the end time, because midiPlaying acts as soon as the
	 * position reaches those points. Choosing 2 also clears the chorus choice and disables its
	 * button; otherwise the chorus button shows its choice again.
	 */
	public void changeVerseOption() { 
		if (mAvailVerse) {
			mVerseOption = (mVerseOption + 1) % 3;
			
			if (((mPrevTimeMillicSec > mMidiFile.getMillicSecVerseTime()) && (mVerseOption == 2)) 
					|| ((mPrevTimeMillicSec > mMidiFile.getMillicSecEndTime()) && (mVerseOption == 1))) {
				mVerseOption = 0;
			}
			
			setVerseButton(mVerseOption);
			if (mVerseOption == 2) {
				mChorusOption = 0;
				setChorusButton(-1);
			} else if (mAvailChorus) {
				setChorusButton(mChorusOption);
			}
		}
	}
	
	// Sound Up button
	public void setSoundUp(int nSoundVolume) {
		// Stores the value as given, without the 1.27 scaling that movePage applies to the
		// preference, and rebuilds keeping the position.
		mOptions.mSound = nSoundVolume;
		handlerMediaSetting(true);
	}
	
	// Sound Down button
	public synchronized void setSoundDown(int nSoundVolume) {
		mOptions.mSound = nSoundVolume;
		handlerMediaSetting(true);
	}
	
	public void setPlayView(boolean isPlayView) {
		// Only stores the flag; no rebuild is queued here.
		mOptions.mPlayView = isPlayView;
	}
	
	/**
	 * Ignored while all parts sound (mPartType 0), so neither the options nor the preference
	 * change. Otherwise it maps the index as movePage does, saves it and rebuilds keeping the
	 * position.
	 */
	public void setInstrument(int nInstrument) {
		if (mPartType == 0) {
			return;
		}
		
		switch (nInstrument) {
			case 0:
				mOptions.mInstrument = INSTRUMENT_GRAND_PIANO;
				break;
				
			case 1:
				mOptions.mInstrument = INSTRUMENT_CHORCH_ORGAN;
				break;
				
			case 2:
				mOptions.mInstrument = INSTRUMENT_TRUMPER;
				break;
				
			case 3:
				mOptions.mInstrument = INSTRUMENT_FLUTE;
				break;
				
			case 4:
				mOptions.mInstrument = INSTRUMENT_OBOE;
				break;
			
			default:
				break;
		}
		
		mPrefsInstrument = getSharedPreferences(PREF_INSTRUMENT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefsInstrument.edit();
		editor.putInt(PREF_INSTRUMENT, nInstrument);
		editor.commit();
		
		handlerMediaSetting(true);
	}
	
	/**
	 * Same rules as setInstrument, applied to the accompaniment program and its own preference.
	 */
	public void setAccompaniment(int nAccompaniment) {
		if (mPartType == 0) {
			return;
		}
		
		switch (nAccompaniment) {
			case 0:
				mOptions.mAccompaniment = INSTRUMENT_GRAND_PIANO;
				break;
				
			case 1:
				mOptions.mAccompaniment = INSTRUMENT_CHORCH_ORGAN;
				break;
				
			case 2:
				mOptions.mAccompaniment = INSTRUMENT_TRUMPER;
				break;
				
			case 3:
				mOptions.mAccompaniment = INSTRUMENT_FLUTE;
				break;
				
			case 4:
				mOptions.mAccompaniment = INSTRUMENT_OBOE;
				break;
		
			default:
				break;
		}
		
		mPrefsAccompaniment = getSharedPreferences(PREF_ACCOMPANIMENT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefsAccompaniment.edit();
		editor.putInt(PREF_ACCOMPANIMENT, nAccompaniment);
		editor.commit();
		
		handlerMediaSetting(true);
	}
		
	/**
	 * Toggles between 0 and 1. It is blocked while verse choice 2 is active, because that choice
	 * ends the page at the verse time.
	 */
	public void changeChorusOption() {
		if (mAvailChorus) {
			if (mVerseOption == 2) {
				return;
			}
			mChorusOption = (mChorusOption + 1) % 2;
			setChorusButton(mChorusOption);
		}
	}

	/**
	 * The three button helpers skip the call when no button callback is set.
	 */
	private void setVerseButton(int nVerseOption) {
		if (mButtonCallback != null) {
			mButtonCallback.onChangeVerseButton(nVerseOption);
		}
	}

	private void setChorusButton(int nChorusOption) {
		if (mButtonCallback != null) {
			mButtonCallback.onChangeChorusButton(nChorusOption);
		}
	}
	
	private void setPartButton(int nPartOption) {
		if (mButtonCallback != null) {
			mButtonCallback.onChangePartButton(nPartOption);
		}
	}
	
	/**
	 * Pushes the whole current state to a client that has just reattached: buttons, loop mode,
	 * title, position, progress, times, and the sheet highlight and loop marks. The context is
	 * replaced last, so sheets built later use the new one.
	 */
	public void redrawAll(Context context) {
		if (mAvailVerse) {
			setVerseButton(mVerseOption);
		} else {
			setVerseButton(-1);
		}
		
		if (mAvailChorus) {
			setChorusButton(mChorusOption);
		} else {
			setChorusButton(-1);
		}
		
		mButtonCallback.onChangePlayButton(mIsPlaying);
		mLoopChoiceCallback.onLoopButton(mLoopType);
		mInfoCallback.onChangeTitle(mTitle);
		mInfoCallback.onContentsInfo(mPlayType, mContentsNo, mPageNo, mListNo, mOrderNo);
		setPartButton(mPartType);
		mProgressCallback.onChangeMax(mMidiMaxTime);
		mProgressCallback.onChangeProgress(mPrevTimeMillicSec);
		if (mMediaPlayer != null) {
			displayPlayTime(mMediaPlayer.getCurrentPosition());
		}
		
		if (mLoopChoiceCallback != null) {
			mLoopChoiceCallback.onLoopButton(mLoopType);
		}
		
		mSheet.setPlayer(this);
		mSheet.ShadeNotes(mPrevTimeMillicSec, -10, mShade1, true);
		// Loop marks are restored only in repeat mode; other modes have none.
		if (mLoopType == LOOP_REPEAT) {
			mSheet.setLoop(true);
			mSheet.setLoopStartPosition(mLoopStartPulses);
			mSheet.setLoopEndPosition(mLoopEndPulses);
		}
		
		mContext = context;
	}
	
	/**
	 * Toggles between play and pause. In repeat mode both loop ends must be chosen (not -10)
	 * first; otherwise only a hint is shown.
	 */
	public void changePlayButton() {
		if (mMediaPlayer != null) {
			boolean isPlaying = mMediaPlayer.isPlaying();
			
			if (mLoopType == LOOP_REPEAT) {
				if (mLoopStartPulses >= 0 && mLoopEndPulses >= 0) {
					if(isPlaying) {
						pauseMediaPlaye();
					} else {
						playMediaPlaye();
					}
				} else {
					mToast.setText(getResources().getString(R.string.midi_loop_setting));
					mToast.show();
				}
			} else {
				if(isPlaying) {
					pauseMediaPlaye();
				} else {
					playMediaPlaye();
				}
			}
		}
	}
	
	/**
	 * Keeps the button, and the notification while shown, in step with the play state.
	 */
	public void setPlayButton(boolean bPlay) {
		mIsPlaying = bPlay; 
		
		if (mButtonCallback != null) {
			mButtonCallback.onChangePlayButton(mIsPlaying);
		}
		
		if (mIsNotify) {
			showNotification();
		}
	}
	
	/**
	 * Chooses which entry of mOptions.mute is set true, with nPartType counted from 1. For files
	 * with parts, only index nPartType - 1 is flagged while nPartType is within getPartType; a
	 * larger value clears all flags and returns 0. For example, with getPartType 3, calls with 1,
	 * 2 and 3 flag indexes 0, 1 and 2, and a call with 4 clears them. Other files use the mute
	 * array length as the limit instead.
	 */
	private int setPart(int nPartType) {
		int i;
		if (mMidiFile.getIsPart()) {
			for (i = 0; i < mOptions.mute.length; i++) {
				if (mOptions.mStrTrackName[i] != null) {
					// Only entries with a track name are touched. The Toast shows the matching
					// mStrArrayPart label when one exists.
					if (mMidiFile.getPartType() >= nPartType && i == nPartType - 1) {
						mOptions.mute[i] = true;

						mSheet.createBufferCanvas();
						mPartType = nPartType;
						
						if ((mStrArrayPart != null) && (mStrArrayPart.length > i) 
								&& (mStrArrayPart[i] != null)) {
							Toast.makeText(this, mStrArrayPart[i], Toast.LENGTH_SHORT).show();
						}
					} else {
						mOptions.mute[i] = false;
					}
				}
			}
			
			if (nPartType > mMidiFile.getPartType()) {
				// 모든 파트
				for (i = 0; i < mOptions.mute.length; i++) {
					mOptions.mute[i] = false;
				}
				
				mSheet.createBufferCanvas();
				mPartType = 0;
			}
		} else {
			// Here mPartType keeps the value changePart gave it; only the all-tracks branch resets
			// it.
			if (mOptions.mStrTrackName != null) {
				i = nPartType - 1;
				
				if (mOptions.mute.length > i) {
					for (int n = 0; n < mOptions.mute.length; n++) {
						if (n == i) {
							mOptions.mute[n] = true;
						} else {
							mOptions.mute[n] = false;	
						}
					}
					
					mSheet.createBufferCanvas();
					if (mOptions.mStrTrackName.length > i && mOptions.mStrTrackName[i] != null) {
						Toast.makeText(this, mOptions.mStrTrackName[i], Toast.LENGTH_SHORT).show();
					}
				} else {
					// 모든 트랙
					for (int n = 0; n < mOptions.mute.length; n++) {
						mOptions.mute[n] = false;
					}
					
					mSheet.createBufferCanvas();
					mPartType = 0;
				}
			}
		}
		// setLoop(LOOP_OFF) stops playback if it is running. The rebuild then restarts at 0, since
		// false does not keep the position.
		setLoop(LOOP_OFF);
		handlerMediaSetting(false);
		
		return mPartType;
	}
	
	public void cancelNotification() {
		NotificationManager notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notiManager.cancel(NOTIFY_PLAYER);
		mIsNotify = false;
	}
	
	/**
	 * Builds the ongoing notification from R.layout.notification. Tapping it opens PlayerActivity
	 * with the current position extras and FROM_SERVICE set. Below SDK 15 only the title row is
	 * shown. From 15 on, the rewind, play, forward and close buttons send PendingIntents back to
	 * this service, where onStartCommand decodes them, and the play button image follows
	 * mIsPlaying.
	 */
	public void showNotification() {
		//SdkVersion 가져오기
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		String content = mTitle;
		RemoteViews remoteViews;
		
		NotificationManager notiManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon, getResources().getString(R.string.app_name), System.currentTimeMillis());
		Intent activityIntent = new Intent(getApplicationContext(), PlayerActivity.class);
		activityIntent.putExtra("FROM_SERVICE", true);
		activityIntent.putExtra("contents_no", mContentsNo);
		activityIntent.putExtra("page_no", mPageNo);
		activityIntent.putExtra("list_no", mListNo);
		activityIntent.putExtra("order_no", mOrderNo);
		activityIntent.putExtra("PLAY_TYPE", mPlayType);
		activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews = new RemoteViews(getPackageName(), R.layout.notification);
		
		if (sdkVersion < 15) {
			remoteViews.setViewVisibility(R.id.linear_noti_version1, View.VISIBLE);
			remoteViews.setTextViewText(R.id.text_noti1_title, content);
		} else {
			// All four PendingIntents use request code 0. Their data URIs differ, so they stay
			// distinct and FLAG_UPDATE_CURRENT does not merge them.
			Intent prevIntent = new Intent(this, PlayerService.class);
			prevIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			prevIntent.setData(Uri.parse(NOTIFY_PREV + ""));
			
			Intent playIntent = new Intent(this, PlayerService.class);
			playIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			playIntent.setData(Uri.parse(NOTIFY_PLAY + ""));
			
			Intent nextIntent = new Intent(this, PlayerService.class);
			nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			nextIntent.setData(Uri.parse(NOTIFY_NEXT + ""));
			
			Intent closeIntent = new Intent(this, PlayerService.class);
			closeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			closeIntent.setData(Uri.parse(NOTIFY_CLOSE + ""));
			
			PendingIntent pendingPrev = PendingIntent.getService(getApplicationContext(), 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent pendingPlay = PendingIntent.getService(getApplicationContext(), 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent pendingNext = PendingIntent.getService(getApplicationContext(), 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent pendingColse = PendingIntent.getService(getApplicationContext(), 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						
			remoteViews.setViewVisibility(R.id.linear_noti_version2, View.VISIBLE);
			
			remoteViews.setOnClickPendingIntent(R.id.btn_noti_rewind, pendingPrev);
			remoteViews.setOnClickPendingIntent(R.id.btn_noti_play, pendingPlay);
			remoteViews.setOnClickPendingIntent(R.id.btn_noti_forward, pendingNext);
			remoteViews.setOnClickPendingIntent(R.id.btn_noti_close, pendingColse);
			
			remoteViews.setTextViewText(R.id.text_noti2_title, content);
			if (mIsPlaying) {
				remoteViews.setImageViewResource(R.id.btn_noti_play, R.drawable.btn_noti_stop);
			} else {
				remoteViews.setImageViewResource(R.id.btn_noti_play, R.drawable.btn_noti_play);
			}
		}
		
		notification.contentView = remoteViews;
		notification.contentIntent = contentIntent;
		// FLAG_ONGOING_EVENT keeps the notification from being swiped away; cancelNotification
		// removes it.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		
		notiManager.notify(NOTIFY_PLAYER, notification);
		mIsNotify = true;
	}
	
	/**
	 * Writes the file with the current options applied into the private temporary file that
	 * playSound opens next. Failures are only logged.
	 */
	private void createMidiFile() {
		try {
			FileOutputStream dest = openFileOutput(TEMP_FILE_NAME, Context.MODE_PRIVATE);
			mMidiFile.ChangeSound(dest, mOptions);
			dest.close();
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
		}
	}
	
	/**
	 * Replaces the sheet view. Any old sheet goes to onRemoveView, and a new one is built with
	 * mContext from the parsed file and options and handed to onCreateView. setMidiFile then
	 * records the file, options and sheet, and callOnDraw draws it.
	 */
	public void createSheetMusic(MidiOptions options) {
		if (mSheet != null) {
			mSheetMusicCallback.onRemoveView(mSheet);
		}
		
		mSheet = new SheetMusic(mContext);
		mSheet.init(mMidiFile, options);
		mSheet.setPlayer(this);

		mSheetMusicCallback.onCreateView(mSheet);
		
		setMidiFile(mMidiFile, options, mSheet);
		mSheet.callOnDraw();
		
	}
	
	/**
	 * When the same parsed file is passed again, the sheet is also shaded at the stored position;
	 * a different file only replaces the references. From createSheetMusic the file is always
	 * mMidiFile, so the shading branch runs whenever mMidiFile is non-null.
	 */
	public void setMidiFile(MidiFile file, MidiOptions opt, SheetMusic s) {
		if (file == mMidiFile && mMidiFile != null) {
			mOptions = opt;
			mSheet = s;
			mSheet.setPlayer(this);
			mSheet.ShadeNotes(mPrevTimeMillicSec, -1, mShade1, true);
		} else {
			mMidiFile = file;
			mOptions = opt;
			mSheet = s;
			mSheet.setPlayer(this);
		}
	}
	
	/**
	 * Finds the page nAmount steps away and makes it current. A neighbour query chosen by play
	 * type and contents number runs first; nAmount 0, or a case with no query, keeps the current
	 * contents and page. The file path and page name are then read, the position fields committed,
	 * the bookmark flag refreshed and the bytes loaded from assets.
	 */
	private int getMidiFileInfo(String strContentsNo, String strPageNo, int nAmount) {
		// 0 : data 다음 데이터가 없음
		// 1 : 성공
		// -1 : 에러
		int nResult = -1;
		
		// 컨텐츠번호가 없으면 에러
		if (strContentsNo == null || strContentsNo.length() < 1) {
			return nResult;
		}
		
		String strNextContentsNo = strContentsNo;
		String strNextPageNo = strPageNo;
		String strPageName = null;
		String strListNo, strOrderNo;
		
		strListNo = mListNo;
		strOrderNo = mOrderNo;
		
		boolean bError = false;
		String strSelect;
		String[] arrSelection;
		Cursor cursor = null;
		String strTemp;
		
		try {
			if (mPlayType == 1) {
				// Contents 97 steps by page number and stops at the bounds from initialize without
				// querying. Play type 1 contents other than 97 and 98 run no neighbour query, so
				// the current page is reloaded.
				if (strContentsNo.equals("97")) {
					if (nAmount == 1) {
						if (strPageNo.equals(mMaxPageNo)) {
							return 0;
						} else {
							// 다음페이지
							strSelect = "SELECT contents_no, page_no, page_nm, filepath, ins_dt FROM VMRCFLPG_T WHERE contents_no = ? " +
							"   AND page_no > ? " +
							"   AND use_yn = 'Y'" +
							"ORDER BY page_no ASC LIMIT 1;";
							
							arrSelection = new String[] {strContentsNo, strPageNo};
							cursor = DatabaseHelper.getInstance(getApplicationContext()).rawQuery(strSelect, arrSelection);
						}
					} else if (nAmount == -1) {
						if (strPageNo.equals(mMinPageNo)) {
							return 0;
						} else {
							// 이전페이지
							strSelect = "SELECT contents_no, page_no, page_nm, filepath, ins_dt FROM VMRCFLPG_T WHERE contents_no = ? " +
							"   AND page_no < ? " +
							"   AND use_yn = 'Y'" +
							"ORDER BY page_no DESC LIMIT 1; ";
							
							arrSelection = new String[] {strContentsNo, strPageNo};
							cursor = DatabaseHelper.getInstance(getApplicationContext()).rawQuery(strSelect, arrSelection);
						}
					}
				} else if (strContentsNo.equals("98")) {
					// Contents 98 steps in page-name order: the subquery finds the current page's
					// name, and the outer query finds the nearest name above or below it. There is
					// no bound check here; an empty result returns 0 below.
					if (nAmount == 1) {
						strSelect = "SELECT contents_no, page_no, page_nm, filepath, ins_dt FROM VMRCFLPG_T WHERE " +
						"   page_nm > ( SELECT page_nm FROM VMRCFLPG_T WHERE contents_no = ? AND page_no = ? ) " +
						"   AND contents_no = ? " +
						"   AND use_yn = 'Y' ORDER BY page_nm ASC LIMIT 1;";
						
						arrSelection = new String[] {strContentsNo, strPageNo, strContentsNo};
						cursor = DatabaseHelper.getInstance(getApplicationContext()).rawQuery(strSelect, arrSelection);
					} else if (nAmount == -1) {
						strSelect = "SELECT contents_no, page_no, page_nm, filepath, ins_dt FROM VMRCFLPG_T WHERE " +
						"   page_nm < ( SELECT page_nm FROM VMRCFLPG_T WHERE contents_no = ? AND page_no = ? ) " +
						"   AND contents_no = ? " +
						"   AND use_yn = 'Y' ORDER BY page_nm DESC LIMIT 1;";
						
						arrSelection = new String[] {strContentsNo, strPageNo, strContentsNo};
						cursor = DatabaseHelper.getInstance(getApplicationContext()).rawQuery(strSelect, arrSelection);
					}
				}
			} else if (mPlayType == 2) {
				// Steps through the list by order number. The neighbour row supplies list, order,
				// contents and page.
				if (nAmount == 1) {
					if (mOrderNo.equals(mMaxOrderNo)) {
						return 0;
					} else {
						strSelect = "SELECT list_no, seq_no, order_no, a.contents_no, a.page_no, " +
						"category_nm, logical_title, page_nm, b.filepath " +
						"FROM vwsplstd_t a, vmrcflpg_t b, vmrcontm_t c, vmrcateg_t d " +
						"WHERE  a.contents_no = b.contents_no " +
						"      AND a.contents_no = c.contents_no " +
						"      AND a.page_no = b.page_no " +
						"      AND c.category_no = d.category_no " +
						"      AND list_no = ? " +
						"      AND order_no > ?" +
						" ORDER BY order_no ASC LIMIT 1;";
						
						arrSelection = new String[] {mListNo, mOrderNo};
						cursor = DatabaseHelper.getInstance(getApplicationContext()).rawQuery(strSelect, arrSelection);
					}
				} else if (nAmount == -1) {
					if (mOrderNo.equals(mMinOrderNo)) {
						return 0;
					} else {
						strSelect = "SELECT list_no, seq_no, order_no, a.contents_no, a.page_no, " +
						"category_nm, logical_title, page_nm, b.filepath " +
						"FROM vwsplstd_t a, vmrcflpg_t b, vmrcontm_t c, vmrcateg_t d " +
						"WHERE  a.contents_no = b.contents_no " +
						"      AND a.contents_no = c.contents_no " +
						"       AND a.page_no = b.page_no " +
						"       AND c.category_no = d.category_no " +
						"      AND list_no = ? " +
						"      AND order_no < ?" +
						" ORDER BY order_no DESC  LIMIT 1;";
						
						arrSelection = new String[] {mListNo, mOrderNo};
						cursor = DatabaseHelper.getInstance(getApplicationContext()).rawQuery(strSelect, arrSelection);
					}
				}
			} else if (mPlayType == 3) {
				// Bookmarks step by insertion time, and forward means the next older one. Contents
				// 97 is stored in the bookmark table as 100, so the key is translated before the
				// subquery.
				if (nAmount == 1) {
					if (strContentsNo.equals(mMaxContentsNo) && strPageNo.equals(mMaxPageNo)) {
						return 0;
					} else {
						if (strContentsNo.equals("97")) {
							strTemp = "100";
						} else {
							strTemp = strContentsNo;
						}
						
						strSelect = "SELECT contents_no, page_no FROM VMRBMARK_T WHERE " +
						"   ins_dt < ( SELECT ins_dt FROM VMRBMARK_T WHERE contents_no = ? AND page_no = ? ) " +
						"ORDER BY ins_dt DESC LIMIT 1;";
						
						arrSelection = new String[] {strTemp, strPageNo};
						cursor = DatabaseHelper.getInstance(getApplicationContext()).rawQuery(strSelect, arrSelection);
					}
				} else if (nAmount == -1) {
					if (strContentsNo.equals(mMinContentsNo) && strPageNo.equals(mMinPageNo)) {
						return 0;
					} else {
						strSelect = "SELECT contents_no, page_no " +
						"  FROM VMRBMARK_T " +
						"WHERE    ins_dt > (" +
						"SELECT ins_dt FROM VMRBMARK_T " +
						" WHERE contents_no = ? AND page_no = ? ) ORDER BY ins_dt ASC LIMIT 1;";
						
						arrSelection = new String[] {strContentsNo.equals("97") ? "100" : strContentsNo, strPageNo};
						cursor = DatabaseHelper.getInstance(getApplicationContext()).rawQuery(strSelect, arrSelection);
					}
				}
			}
		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			bError = true;
		}
		
		if(bError) {
			return nResult;
		}
		
		// cursor is null when no neighbour query ran, for example with nAmount 0, so the current
		// contents and page are used.
		if (cursor != null) {
			if (cursor.getCount() <= 0) {
				cursor.close();
				return 0;
			}
			
			strNextPageNo = cursor.getString(cursor.getColumnIndex("page_no"));
			strNextContentsNo = cursor.getString(cursor.getColumnIndex("contents_no"));
			
			if (mPlayType == 2) {
				strListNo = cursor.getString(cursor.getColumnIndex("list_no"));
				strOrderNo = cursor.getString(cursor.getColumnIndex("order_no"));
			}
			
			cursor.close();
			cursor = null;
		}
		
		// Reverse translation: a bookmark row naming 100 is looked up in the contents tables as
		// 97.
		if (strNextContentsNo.equals("100")) {
			strTemp = "97";
		} else {
			strTemp  = strNextContentsNo;
		}
		
		strSelect = "SELECT contents_type, language, logical_title, symbology_cd, physical_title, " +
		"   physical_path, copyright, total_page , " +
		"   page_no, page_nm, page_desc, " +
		"   filepath, filesize, cipher_cd, a.ins_dt, " +
		"   (SELECT category_nm " +
		"    FROM VMRCATEG_T " +
		"   WHERE a.category_no = category_no) as category_nm " +
		"FROM VMRCONTM_T a, VMRCFLPG_T b " +
		"WHERE " +
		"   a.contents_no = b.contents_no " +
		"   AND a.contents_no = ? AND b.page_no = ?";
		
		try {
			cursor = DatabaseHelper.getInstance(getApplicationContext()).rawQuery(strSelect, new String[] {strTemp, strNextPageNo});
		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		
		// No matching page row is treated as an error rather than as the end.
		if (cursor == null) {
			return -1;
		}
			
		if (cursor.getCount() < 1) {
			cursor.close();
			return -1;
		}
		
		String strFilePath = cursor.getString(cursor.getColumnIndex("filepath"));
		strPageName = cursor.getString(cursor.getColumnIndex("page_nm"));
		
		cursor.close();
		cursor = null;
		
		// The position fields change here, before the bookmark lookup and file load below. A -1
		// from the load therefore leaves them on the new page.
		mContentsNo = strNextContentsNo;
		mPageNo = strNextPageNo;
		mListNo = strListNo;
		mOrderNo = strOrderNo;
		
		if (mContentsNo.equals("97")) {
			strNextContentsNo = "100";
		}
		
		// Counts bookmark rows for this page with file_offset 0, the offset changeBookMark writes.
		// Any count above 0 sets mBookMark, and a query failure counts as not bookmarked.
		strSelect = "SELECT COUNT(*) tot_cnt FROM VMRBMARK_T WHERE contents_no = ? AND page_no = ? AND file_offset = ? ";
		
		arrSelection = new String[] {strNextContentsNo, mPageNo, "0"};
		mBookMark = false;
		try{
			strTemp = "0";
			cursor = DatabaseHelper.getInstance(getApplicationContext()).rawQuery(strSelect, arrSelection);
			if (cursor != null) {
				strTemp = cursor.getString(cursor.getColumnIndex("tot_cnt"));
			}
			
			if (Integer.parseInt(strTemp) > 0) {
				mBookMark = true;
			} else {
				mBookMark = false;
			}
		} catch (Exception e) {
			mBookMark = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		// Flag 1 reads the path from the app's assets.
		if (!loadMidiData(strFilePath, 1)) {
			Toast.makeText(this, R.string.midifile_notfound, Toast.LENGTH_LONG).show();
			return -1;
		}
		
		// Contents 98 uses the page name alone as the title; other contents prefix the page number
		// and a suffix.
		if (mContentsNo.equals("98")) {
			mTitle = strPageName;
		} else {
			mTitle = mPageNo + "장 " + strPageName;
		}
		
		mInfoCallback.onChangeTitle(mTitle);
		mInfoCallback.onContentsInfo(mPlayType, mContentsNo, mPageNo, mListNo, mOrderNo);
		
		return 1;
	}
	
	/**
	 * Toggles the bookmark for the current page and returns the new state. Adding inserts a row
	 * stamped with local time as yyyyMMddHHmmss, which play type 3 uses for ordering. Removing in
	 * play type 3 with auto-next on first moves to the next bookmark, so the walk continues, and
	 * then deletes the old page's row. The old key is captured before the move because movePage
	 * changes mContentsNo and mPageNo.
	 */
	public boolean changeBookMark() {
		try {
			String strNextNo = mContentsNo;
			if (mContentsNo.equals("97")) {
				strNextNo = "100";
			}
			
			if (!mBookMark) {
				String strSelect = "INSERT INTO VMRBMARK_T (" +
				"   contents_no, page_no, file_offset, ins_dt ) VALUES " +
				"( ?, ?, ?, strftime('%Y%m%d%H%M%S','now','localtime') );";
				
				String[] arrSelect = new String[] {strNextNo, mPageNo, "0"};
				
				DatabaseHelper.getInstance(getApplicationContext()).insert(strSelect, arrSelect);
				mBookMark = true;
				mToast.setText(R.string.add_bookmark);
				mToast.show();
			} else {
				String strPageNo = mPageNo;
				
				if (mPlayType == 3) {
					SharedPreferences prefsPlaying = getSharedPreferences("PREF_NEXT_PLAY", Context.MODE_PRIVATE);
					boolean bNext = prefsPlaying.getBoolean("PREF_NEXT_PLAY", false);
					
					if (bNext) {
						if (movePage(1)) {
							// The new page came from the bookmark list, so it counts as
							// bookmarked.
							mBookMark = true;
							String[] arrSelect = new String[] {strNextNo, strPageNo, "0"};
							String strDelete = "DELETE FROM VMRBMARK_T WHERE contents_no = ? AND page_no = ? AND file_offset = ?;";
							DatabaseHelper.getInstance(getApplicationContext()).delete(strDelete, arrSelect);
							mToast.setText(getResources().getString(R.string.del_bookmark));
							mToast.show();
							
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
				
				String[] arrSelect = new String[] {strNextNo, strPageNo, "0"};
				String strDelete = "DELETE FROM VMRBMARK_T WHERE contents_no = ? AND page_no = ? AND file_offset = ?;";
				DatabaseHelper.getInstance(getApplicationContext()).delete(strDelete, arrSelect);
				mToast.setText(getResources().getString(R.string.del_bookmark));
				mToast.show();
			}
		} catch (Exception e) {
			// Database failures are only logged, and mBookMark keeps whatever was set before the
			// failure.
			Log.e(TAG, "" + e.getMessage());
		}
		
		return mBookMark;
	}

	/**
	 * Replaces mData with the whole file. nFileFlag 1 opens strFileName as an asset path; any
	 * other value opens it as a file system path. An empty name or any open or read error returns
	 * false, and the buffer is sized from available() before reading.
	 */
	private boolean loadMidiData(String strFileName, int nFileFlag) {
		boolean bResult = true;
		if (strFileName.length() == 0) {
			bResult = false;
			return bResult;
		}
		
		AssetManager assetMgr= getResources().getAssets();
		InputStream is = null;
		try {
			if (nFileFlag == 1) {
				is = assetMgr.open(strFileName);
			} else {
				is = new FileInputStream(strFileName);
			}
			if (is != null) {
				if (mData != null) {
					mData = null;
				}
				
				int nMidiDataSize = is.available();
				mData = new byte[nMidiDataSize];
				// fill the buffer without overwriting bytes already read
				int nOffset = 0;
				int nRead;
				while (nOffset < mData.length && (nRead = is.read(mData, nOffset, mData.length - nOffset)) != -1) {
					nOffset += nRead;
				}
			} else {
				bResult = false;
			}
		} catch (FileNotFoundException fnfe) {
			bResult = false;
		} catch (IOException ioe) {
			bResult = false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}

		return bResult;
	}

	
	/**
	 * Counts the tracks flagged true in mOptions.tracks. Play and pause do nothing when the count
	 * is 0.
	 */
	private int numberTracks() {
		int result = 0;
		for (int i = 0; i < mOptions.tracks.length; i++) {
			if (mOptions.tracks[i])
				result++;
		}
		return result;
	}
	
	/**
	 * Loads the private file into the player. reset returns a used player to the idle state that
	 * setDataSource needs, and the player keeps its own descriptor, so the stream is closed right
	 * after. prepare is synchronous, so getDuration is valid as soon as it returns. Errors are
	 * only logged.
	 */
	private void playSound(String filename) {
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
		}

		try {
			FileInputStream input = openFileInput(filename);
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(input.getFD());
			input.close();
			mMediaPlayer.prepare();
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
		}
	}
	
	/**
	 * Starts the player, updates the button and notification, and posts the first MSG_PLAYING,
	 * which keeps the polling loop going. Returns early before anything is loaded or when no track
	 * is flagged.
	 */
	public void playMediaPlaye() {
		Log.e(TAG, "playMediaPlaye()");
		if (mMidiFile == null || mSheet == null) {
			return;
		}
		
		if (numberTracks() == 0) {
			// No tracks are checked 
			return;
		}
		
		mMediaPlayer.start();
		setPlayButton(true);
		Message message = mMidiHandler.obtainMessage(MSG_PLAYING);
		mMidiHandler.sendMessage(message);
	}
	
	/**
	 * Removing the pending MSG_PLAYING stops the polling loop; playMediaPlaye restarts it.
	 */
	public void pauseMediaPlaye() {
		Log.e(TAG, "pauseMediaPlaye()");
		if (mMidiFile == null || mSheet == null) {
			return;
		}
		
		if (numberTracks() == 0) {
			// No tracks are checked 
			return;
		}
		
		mMediaPlayer.pause();
		setPlayButton(false);
		mMidiHandler.removeMessages(MSG_PLAYING);
	}
	
	/**
	 * Returns to the start. It clears the verse, chorus and loop choices, stops the player and
	 * re-prepares it from the temporary file, because a stopped MediaPlayer must be prepared again
	 * before start. The buttons, highlight, progress and time display then go back to 0.
	 */
	public void doStop() {
		mVerseOption = 0;
		mChorusOption = 0;
		mLoopType = LOOP_OFF;
		
		if (mLoopChoiceCallback != null) {
			mLoopChoiceCallback.onLoopButton(mLoopType);
		}
		
		mPrevTimeMillicSec = 0;
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
		
		playSound(TEMP_FILE_NAME);
		
		if (mAvailVerse) {
			setVerseButton(mVerseOption);
		} else {
			setVerseButton(-1);
		}
		
		if (mAvailChorus) {
			setChorusButton(mChorusOption);
		} else {
			setChorusButton(-1);
		}
		
		if (mSheet != null) {
			mSheet.ShadeNotes(0, 0, mShade1, true);
		}
		setPlayButton(false);
		
		if (mProgressCallback != null) {
			mProgressCallback.onChangeProgress(0);
		}
		displayPlayTime(0);
	}
	
	/**
	 * Seeks back by one measure. (mTempoChange / nQuarter) * nMeasure is divided by 1000 and
	 * subtracted from the player position in milliseconds. For example, 500000, 480 and 1920 give
	 * 1041 × 1920 = 1998720, a step of 1998 ms; integer division truncates at each stage. The
	 * target is floored at 0.
	 */
	public void rewind() {
		if(mMidiFile == null || mSheet == null || mMediaPlayer == null) {
			return;
		}
		
		
		int nMeasure = mMidiFile.getTime().getMeasure();
		int nQuarter = mMidiFile.getTime().getQuarter();
		int nCurrent = (mTempoChange / nQuarter) * nMeasure;
		int nMoveSeek = mMediaPlayer.getCurrentPosition() - (nCurrent / 1000); 
		
		if (nMoveSeek < 0) {
			nMoveSeek = 0;
		}
		
		mSheet.ShadeNotes(nMoveSeek, mMediaPlayer.getCurrentPosition(), mShade1, true);
		mMediaPlayer.seekTo(nMoveSeek);
		if (mProgressCallback != null) {
			mProgressCallback.onChangeProgress(nMoveSeek);
		}
	}
	
	/**
	 * Same step forward. A target past mMidiMaxTime is pulled back to mMidiMaxTime - 1.
	 */
	public void fastForward() {
		if(mMidiFile == null || mSheet == null || mMediaPlayer == null) {
			return;
		}
		
		int nMeasure = mMidiFile.getTime().getMeasure();
		int nQuarter = mMidiFile.getTime().getQuarter();
		int nCurrent = (mTempoChange / nQuarter) * nMeasure;
		int nMoveSeek = mMediaPlayer.getCurrentPosition() + (nCurrent / 1000); 
		
		if (nMoveSeek > mMidiMaxTime) {
			nMoveSeek = mMidiMaxTime - 1;
		}

		mSheet.ShadeNotes(nMoveSeek, mMediaPlayer.getCurrentPosition(), mShade1, true);
		mMediaPlayer.seekTo(nMoveSeek);
		if (mProgressCallback != null) {
			mProgressCallback.onChangeProgress(nMoveSeek);
		}
	}
	
    /**
     * Created while the service is built on the main thread, so every message, rebuild and poll
     * runs in turn on the main looper.
     */
    private Handler mMidiHandler = new MidiHandler();
    
    class MidiHandler extends Handler {
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		
			switch (msg.what) {
				// Handle the next MidiEvent
		        case MSG_PLAYING: {
		        	midiPlaying();
					break;
				}
		        
		        case MSG_SET_MEDIA: {
		        	midiSetStart(false);
		        	break;
		        }
		        
		        case MSG_SET_MEDIA_KEEP: {
		        	midiSetStart(true);
		        	break;
		        }
		        
		        default:
					break;
			}
    	}
    }
	
	/**
	 * Queues a rebuild on the handler instead of running it at once. onClickEnabled(true) is sent
	 * now, and midiSetStart sends false when done. Passing true keeps the current position and
	 * play state; false restarts at 0.
	 */
	private void handlerMediaSetting(boolean bMaintainCurrntMid) {
		mProgressCallback.onClickEnabled(true);
		Message message;
        if (bMaintainCurrntMid) {
        	message = mMidiHandler.obtainMessage(MSG_SET_MEDIA_KEEP);
        } else {
        	message = mMidiHandler.obtainMessage(MSG_SET_MEDIA);
        }
        mMidiHandler.sendMessage(message);
	}
	
	/**
	 * Rebuilds playback from mOptions. When keeping the position, it stops the poll loop,
	 * remembers whether the player was playing and reads the current pulse from the sheet. It then
	 * writes the temporary file, re-prepares the player, takes the new duration as mMidiMaxTime,
	 * converts the pulse back to milliseconds under the new tempo, seeks, reshades and resumes if
	 * it was playing. Holding the position in pulses keeps the same musical spot across a tempo
	 * change.
	 */
	private synchronized void midiSetStart(boolean bMaintainCurrntMid) {
		Log.e(TAG, "midiSetStart()");
		// For example, a file tempo of 500000 at mOptions.tempo 80 gives 500000 × 100 / 80 =
		// 625000.
		mTempoChange = mMidiFile.getTime().getTempo() * 100 / mOptions.tempo;
		
		int nCurrent = 0;
		boolean bPlaying = false;
		
		if (bMaintainCurrntMid) {
			mMidiHandler.removeMessages(MSG_PLAYING);
			bPlaying = mMediaPlayer.isPlaying();
			nCurrent = mSheet.getCurrentPluses();
		}
		createMidiFile();
		playSound(TEMP_FILE_NAME);

		if (mMidiFile != null) {
			mMidiMaxTime = mMediaPlayer.getDuration();
			mProgressCallback.onChangeMax(mMidiMaxTime);
		}
		
		if (bMaintainCurrntMid) {
			nCurrent = MidiFile.getMidiCurrentMillicSec(nCurrent);
			mMediaPlayer.seekTo(nCurrent);
			displayPlayTime(nCurrent);
			mSheet.ShadeNotes(nCurrent, mPrevTimeMillicSec, mShade1, true);
			
			if (bPlaying) {
				playMediaPlaye();
			}
		} else {
			displayPlayTime(0);
		}
		mProgressCallback.onClickEnabled(false);
	}
	
	/**
	 * One poll. It reads the position and play state, applies the verse, chorus and loop jumps,
	 * shades the sheet, and then either re-posts itself while playing before the end or hands over
	 * to nextPlayMode. The message goes out with no delay, so polls run back to back on the
	 * looper.
	 */
	private void midiPlaying() {
		if (mMediaPlayer == null || mMidiHandler == null) {
			if (mMidiHandler != null) {
				mMidiHandler.removeMessages(MSG_PLAYING);
			}
    		return;
    	}
		
		int nMidiCurrentPosition = mMediaPlayer.getCurrentPosition();
    	boolean bMediaPlaying = mMediaPlayer.isPlaying();
    	
    	// Verse choice 1: on reaching the end tag, the player jumps back to the verse time once
    	// and the choice resets. When the end tag is at or past the duration, a stopped player
    	// also counts as reaching it and is restarted.
    	if (mAvailVerse) {
			int nEndTimeTag = mMidiFile.getMillicSecEndTime();
			
			if (mVerseOption == 1) {
				if (nEndTimeTag >= mMidiMaxTime) {
					if (nMidiCurrentPosition >= nEndTimeTag || !bMediaPlaying) {
						mMediaPlayer.seekTo(mMidiFile.getMillicSecVerseTime());
						mVerseOption = 0;
						setVerseButton(mVerseOption);
						
						nMidiCurrentPosition = mMediaPlayer.getCurrentPosition();
						if (!bMediaPlaying) {
							mMediaPlayer.start();
							bMediaPlaying = mMediaPlayer.isPlaying();
						}
					}
				} else {
					if (nMidiCurrentPosition >= nEndTimeTag) {
						mMediaPlayer.seekTo(mMidiFile.getMillicSecVerseTime());
						mVerseOption = 0;
						setVerseButton(mVerseOption);
						
						nMidiCurrentPosition = mMediaPlayer.getCurrentPosition();
						if (!bMediaPlaying) {
							mMediaPlayer.start();
							bMediaPlaying = mMediaPlayer.isPlaying();
						}
					}
				}
			} else {
				// Chorus choice 1 makes the same jump, to the chorus time. It is checked only when
				// verse choice 1 is not active.
				if (mAvailChorus) {
					if (mChorusOption == 1) {
						if (nEndTimeTag >= mMidiMaxTime) {
							if (nMidiCurrentPosition >= nEndTimeTag || !bMediaPlaying) {
								mMediaPlayer.seekTo(mMidiFile.getMillicSecChorus());
								mChorusOption = 0;
								setChorusButton(mChorusOption);
								
								nMidiCurrentPosition = mMediaPlayer.getCurrentPosition();
								if (!bMediaPlaying) {
									mMediaPlayer.start();
									bMediaPlaying = mMediaPlayer.isPlaying();
								}
							}
						} else {
							if (nMidiCurrentPosition >= nEndTimeTag) {
								mMediaPlayer.seekTo(mMidiFile.getMillicSecChorus());
								nMidiCurrentPosition = mMediaPlayer.getCurrentPosition();
								mChorusOption = 0;
								setChorusButton(mChorusOption);
								
								nMidiCurrentPosition = mMediaPlayer.getCurrentPosition();
								if (!bMediaPlaying) {
									mMediaPlayer.start();
									bMediaPlaying = mMediaPlayer.isPlaying();
								}
							}
						}
					}
				}
				
				// Verse choice 2 ends the page once the position reaches the verse time.
				if (mVerseOption == 2) {
					if (nMidiCurrentPosition >= mMidiFile.getMillicSecVerseTime()) {
						nextPlayMode();
						return;
					}
				}
			}
		}
    	
    	// Repeat mode converts the pulse ends to milliseconds and seeks to the start whenever the
    	// position falls outside them. When the end lies at or past the duration, a stopped player
    	// also restarts at the start.
    	if (mLoopType > 0) {
    		if (mLoopType == LOOP_REPEAT) {
    			if (mMidiFile.getMidiCurrentMillicSec(mLoopEndPulses) >= mMidiMaxTime) {
    				if (nMidiCurrentPosition < mMidiFile.getMidiCurrentMillicSec(mLoopStartPulses)
    						|| nMidiCurrentPosition > mMidiFile.getMidiCurrentMillicSec(mLoopEndPulses)
    						|| !bMediaPlaying) {
    					mMediaPlayer.seekTo(mMidiFile.getMidiCurrentMillicSec(mLoopStartPulses));
						nMidiCurrentPosition = mMediaPlayer.getCurrentPosition();
						if (!bMediaPlaying) {
							mMediaPlayer.start();
							bMediaPlaying = mMediaPlayer.isPlaying();
						}
    				}
    			} else {
    				if (nMidiCurrentPosition < mMidiFile.getMidiCurrentMillicSec(mLoopStartPulses)
    						|| nMidiCurrentPosition > mMidiFile.getMidiCurrentMillicSec(mLoopEndPulses)) {
    					mMediaPlayer.seekTo(mMidiFile.getMidiCurrentMillicSec(mLoopStartPulses));
						nMidiCurrentPosition = mMediaPlayer.getCurrentPosition();
						if (!bMediaPlaying) {
							mMediaPlayer.start();
							bMediaPlaying = mMediaPlayer.isPlaying();
						}
    				}
    			}
			} else if (mLoopType == LOOP_INFINITE) {
				if (nMidiCurrentPosition < mMidiMaxTime && bMediaPlaying) {
					if (nMidiCurrentPosition >= mMidiMaxTime) {
						mMediaPlayer.seekTo(0);
						nMidiCurrentPosition = mMediaPlayer.getCurrentPosition();
						if (!bMediaPlaying) {
							mMediaPlayer.start();
							bMediaPlaying = mMediaPlayer.isPlaying();
						}
					}
				} else {
					mMediaPlayer.seekTo(0);
					nMidiCurrentPosition = mMediaPlayer.getCurrentPosition();
					if (!bMediaPlaying) {
						mMediaPlayer.start();
						bMediaPlaying = mMediaPlayer.isPlaying();
					}
				}
			}
		}
    	
		// While the seek bar is dragged, the display follows the drag instead.
		if (!mIsSeekPlayBarClick) {
			displayPlayTime(nMidiCurrentPosition);
		}
		
		mSheet.ShadeNotes(nMidiCurrentPosition, mPrevTimeMillicSec, mShade1, true);
		mPrevTimeMillicSec = nMidiCurrentPosition;
		
		// Polling stops once the player has stopped or reached the duration. The looping branches
		// above have already restarted the player, so they keep polling.
		if (bMediaPlaying && mMidiMaxTime > nMidiCurrentPosition) {
			Message message = mMidiHandler.obtainMessage(MSG_PLAYING);
	    	mMidiHandler.sendMessage(message);
		} else {
			nextPlayMode();
		}
	}

	/**
	 * Runs at the end of a page. With the auto-next preference on and play type not 4, it loads
	 * and plays the next page and falls back to doStop when there is none; otherwise it stops.
	 */
	private void nextPlayMode() {
		mMidiHandler.removeMessages(MSG_PLAYING);
		SharedPreferences prefsPlaying = getSharedPreferences("PREF_NEXT_PLAY", Context.MODE_PRIVATE);
		boolean bNext = prefsPlaying.getBoolean("PREF_NEXT_PLAY", false);
		
		if (bNext && mPlayType != 4) {
			if (!movePage(1)) {
				doStop();
			}
		} else {
			doStop();
		}
	}

	/**
	 * Rounds elapsed and remaining time to seconds each, going up only when the leftover is above
	 * 500 ms. With mMidiMaxTime 180000 and 61700 ms elapsed: 61 s plus 1 gives 1:02, and 118300 ms
	 * remaining gives 118 s, shown as 1:58. The progress callback gets the raw milliseconds.
	 */
	public void displayPlayTime(int nCurrTime) {
		int nRemainTime = mMidiMaxTime - nCurrTime;
		int nCurSec = nCurrTime/1000;
		int nRest = nCurrTime%1000;
		
		if (nRest > 500) {
			nCurSec++;
		}
		
		int nCurMin = nCurSec/60;
		nCurSec = nCurSec%60;
		
		int nReSec = nRemainTime/1000;
		int nRemain = nRemainTime%1000;
		
		if (nRemain > 500) {
			nReSec++;
		}
		
		int nReMin = nReSec/60;
		nReSec = nReSec%60;
		
		if (mProgressCallback != null) {
			mProgressCallback.onChangeProgress(nCurrTime);
		}
		if (mInfoCallback != null) {
			mInfoCallback.onChangeMrCount(nReMin, nReSec, nCurMin, nCurSec);
		}
	}
	
	/**
	 * Handles a tap on the sheet, and is ignored once both loop ends are set. It clears the
	 * highlight and asks the sheet for the pulse pair under the point. Only in repeat mode does it
	 * store the first tap's first value as the loop start, and a later tap's second value as the
	 * end when the tap lies after the start; other modes just clear the highlight.
	 */
	public void moveToClicked(int x, int y) {
		if (mMidiFile == null || mSheet == null) {
			return;
		}
		
		if (mLoopStartPulses != -10 && mLoopEndPulses != -10) {
			return;
		}
	
		mSheet.ShadeNotes(-10, mPrevTimeMillicSec, mShade1, false);
		int[] nTime = mSheet.PulseTimeForPoint(new Point(x, y));
		
		if (nTime == null) {
			mSheet.ShadeNotes(-10, 0, mShade1, false);
			return;
		}
		
		int nStartPointTime = MidiFile.getMidiCurrentMillicSec(nTime[0]);
		if (mLoopType == LOOP_REPEAT) {
			if (mLoopStartPulses == -10) {
				mLoopStartPulses = nTime[0];
				
				if (mLoopStartPulses == 0) {
					mSheet.ShadeNotes(nStartPointTime, mPrevTimeMillicSec, mShade2, false);
				} else {
					mSheet.ShadeNotes(nStartPointTime, 0, mShade2, false);
				}
				
				mLoopChoiceCallback.onStartChoice();
			} else {
				if (mLoopStartPulses < nTime[0]) {
					mLoopEndPulses = nTime[1];
					mSheet.setLoopEndPosition(mLoopEndPulses);
					mSheet.ShadeNotes(nStartPointTime, 0, mShade2, false);
					mLoopChoiceCallback.onEndChoice();
				} else {
					mToast.setText(getResources().getString(R.string.midi_loop_select_again));
					mToast.show();
				}
			}
		}
	}

	/**
	 * Confirms or cancels the start chosen in moveToClicked. Cancelling resets it to -10, so the
	 * next tap picks a start again.
	 */
	public void setLoopStartSetting(boolean isOkAndCancel) {
		if (isOkAndCancel) {
			mSheet.setLoopStartPosition(mLoopStartPulses);
			
			mToast.setText(R.string.midi_loop_endtag);
			mToast.show();
		} else {
			mLoopStartPulses = -10;
			mSheet.setLoopStartPosition(mLoopStartPulses);
			mSheet.createBufferCanvas();
		}
	}
	
	/**
	 * Confirming needs nothing here, since moveToClicked already handed the end to the sheet.
	 * Cancelling resets only the end, so the next tap picks a new end for the same start.
	 */
	public void setLoopEndSetting(boolean isOkAndCancel) {
		if (!isOkAndCancel) {
			mLoopEndPulses = -10;
			mSheet.setLoopEndPosition(mLoopEndPulses);
			mSheet.createBufferCanvas();
		}
	}
	
	/**
	 * Switches loop mode, and does nothing before a sheet exists. Running playback is stopped and
	 * both loop ends reset, so a repeat range is always chosen afresh. Repeat mode disables the
	 * verse and chorus buttons and asks for a start tap, off restores them, and infinite mode
	 * changes only the loop button.
	 */
	public void setLoop(int nLoopType) {
		if (mSheet != null) {
			if (mMediaPlayer.isPlaying()) {
				mMidiHandler.removeMessages(MSG_PLAYING);
				doStop();
			}
			
			mLoopType = nLoopType;
			
			if (mLoopChoiceCallback != null) {
				mLoopChoiceCallback.onLoopButton(mLoopType);
			}
			
			mLoopStartPulses = mLoopEndPulses = -10;
			mSheet.setLoopStartPosition(mLoopStartPulses);
			mSheet.setLoopEndPosition(mLoopEndPulses);
			
			if (mLoopType == LOOP_REPEAT) {
				mSheet.setLoop(true);
				setVerseButton(-1);
				setChorusButton(-1);
				
				mToast.setText(R.string.midi_loop_starttag);
				mToast.show();
			}
			
			if (mLoopType == LOOP_OFF) {
				if (mAvailVerse) {
					setVerseButton(mVerseOption);
				} else {
					setVerseButton(-1);
				}
				
				if (mAvailChorus) {
					setChorusButton(mChorusOption);
				} else {
					setChorusButton(-1);
				}
				
				mSheet.setLoop(false);
			}
			
			mSheet.createBufferCanvas();
		}
	}
}
