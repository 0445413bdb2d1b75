/*
 * Runs the playback screen for a MIDI song that is played by ChantMidiPlayService, a separate
 * service this screen starts and then binds to. Button taps, key presses and seek-bar drags are
 * forwarded to the bound service. The service reports back through three callback objects: song
 * info and play time, seek progress, and button state. Those callbacks redraw the sheet-music
 * image, the option buttons and the time labels. Because of the binding lifecycle, mBoundService
 * stays null until onServiceConnected runs. onDestroy either leaves the service running with a
 * notification or stops it outright.
 */
package com.brivovik.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovik.midi.ChantMidiPlayService;
import com.brivovik.midi.PlayerService;
import com.brivovik.player.hymnlite.R;
import com.brivovik.util.APKExpansionSupport;
import com.brivovik.util.FileManager;
import com.brivovik.util.FptClient;
import com.brivovik.util.NetworkUtil;
import com.brivovik.util.ZipResourceFile;
import com.brivovik.widget.ImageZoomToMove;
import com.brivovik.widget.WaitDlg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * setOnClickListener(this) compiles only because this class is a View.OnClickListener, so the
 * onClick override below receives every tap on the buttons registered in onCreate.
 */
public class ChantMidiPlayActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener
{
    public static final String TAG = ChantMidiPlayActivity.class.getSimpleName();

    /**
     * PlaySeeklayout and PlayCtllayout are always faded out and back in together by
     * displayLayoutAnimation, and their visibility gates whether the MR countdown may appear.
     */
    private RelativeLayout PlaySeeklayout = null;
    private LinearLayout PlayCtllayout = null;
    private LinearLayout mMrCountLayout = null;
    private LinearLayout mLinearMusicNote = null;
    private SeekBar mSeekBar;

    private Button mBtnPlay = null;
    private ImageButton mBtnBookmark = null;
    private Button mBtnVerseMinus = null;
    private Button mBtnVersePlus = null;
    private Button mBtnRepeat = null;
    private Button mBtnPart = null;
    private Button mBtnDelete = null;
    private Button mBtnNoteDown = null;
    private Button mBtnSpeedUp = null;
    private Button mBtnSpeedDown = null;
    private Button mBtnKeyUp = null;
    private Button mBtnKeyDown = null;
    private ImageButton mImgBtnMusicNoteOnOff = null;

    private TextView mTxtCurDuration;
    private TextView mTxtRemainDuration;
    private TextView mTxtPageTitle;
    private TextView mTextMrConunt;
    private TextView mTextMidiInfo;
    private TextView mTextTitle;
    private Toast mToast = null;
    private ImageZoomToMove mImageZoomToMove = null;
    Paint PaintLayout = null;

    /**
     * Read from the PLAY_TYPE extra, with -1 when the extra is absent. Type 4 stops both
     * onUserLeaveHint and onDestroy from leaving a playback notification behind.
     */
    private int mPlayType = 0;
    /**
     * These song identifiers start as intent extras, but onContentsInfo later overwrites them with
     * whatever the service reports as the current song.
     */
    private String mContentsNo = null;
    private String mPageNo = null;
    private String mPageName = null;
    private String mStrMidiPath = null;
    private String mListNo = null;
    private String mSeqNo = null;
    private String mOrderNo = null;
    Intent mIntent = null;

    /**
     * Becomes true only after drawMusicNote has put a decoded bitmap on screen; onKeyUp checks it
     * before letting MENU toggle the download button.
     */
    private boolean mIsMusicNote = false;
    /**
     * True while the playback controls are hidden and the zoom view accepts touch gestures;
     * displayLayoutAnimation flips it on every call.
     */
    private boolean mIsTouchFlag = false;
    private boolean mIsNetworkMusicNote = false;
    /**
     * Set by displayPlayTime while a countdown value is being shown, so the countdown can be
     * restored after the controls are faded back in.
     */
    private boolean mIsTextMr = false;

    private Animation  mAnialphatrans = null;
    private Animation  mAnialphaopa = null;

    private Bitmap mBitmap = null;
    private String mStrMusicNotePath = null;

    /**
     * Keeps bindService and unbindService paired, so repeated onResume calls never bind twice and
     * onDestroy never unbinds twice.
     */
    private boolean mIsBound = false;
    /**
     * Taken from the STOP extra; when true, onServiceConnected reinitializes the service even if
     * it already holds a song.
     */
    private boolean mIsStop = false;
    private String mStrRootPath = null;
    /**
     * Set in onServiceConnected, and cleared on disconnect or when onDestroy stops the service.
     * The click, seek and leave-hint handlers call it directly.
     */
    private ChantMidiPlayService mBoundService = null;
    /**
     * Read once in onCreate; later changes to the preference have no effect on an open screen.
     */
    private boolean mUseBgSetting = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chantmidiplayactivity);

        // Stops any running PlayerService before this screen starts its own ChantMidiPlayService.
        Intent intentPlayerService = new Intent(this, PlayerService.class);
        stopService(intentPlayerService);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        mIsStop = intent.getBooleanExtra("STOP", false);
        mPlayType = intent.getIntExtra("PLAY_TYPE", -1);

        // Which extras are read depends on the play type. Types 1 and 3 carry a page name, and
        // type 2 also carries list, sequence and order numbers. Any other value, including the -1
        // default, reads only contents and page numbers, leaving mPageName null until the service
        // reports it.
        if (mPlayType == 1 || mPlayType == 3)
        {
            mContentsNo = intent.getStringExtra("contents_no");
            mPageNo = intent.getStringExtra("page_no");
            mPageName = intent.getStringExtra("page_nm");
        }
        else if (mPlayType == 2)
        {
            mListNo = intent.getStringExtra("list_no");
            mSeqNo = intent.getStringExtra("seq_no");
            mPageName = intent.getStringExtra("page_nm");
            mContentsNo = intent.getStringExtra("contents_no");
            mPageNo = intent.getStringExtra("page_no");
            mOrderNo = intent.getStringExtra("order_no");
        }
        else
        {
            mContentsNo = intent.getStringExtra("contents_no");
            mPageNo = intent.getStringExtra("page_no");
        }

        // Absolute prefix for sheet-music files; mStrMusicNotePath is relative and is joined to it
        // with a slash.
        mStrRootPath = getFilesDir().getAbsolutePath();

        mTextTitle = (TextView)findViewById(R.id.text_title);
        mBtnPlay = (Button)findViewById(R.id.playbtn);
        mBtnBookmark = (ImageButton)findViewById(R.id.bookmarkbtn);
        mBtnVersePlus = (Button)findViewById(R.id.verseplusbtn);
        mBtnVerseMinus = (Button)findViewById(R.id.verseminusbtn);
        mBtnRepeat = (Button)findViewById(R.id.repeatbtn);
        mBtnPart = (Button)findViewById(R.id.fourpartsel);
        mBtnDelete = (Button)findViewById(R.id.scanitemdelete);
        mBtnNoteDown = (Button)findViewById(R.id.gifdownbtn);
        mBtnSpeedUp = (Button)findViewById(R.id.speedupbtn);
        mBtnSpeedDown = (Button)findViewById(R.id.speeddownbtn);
        mBtnKeyUp = (Button)findViewById(R.id.keyupbtn);
        mBtnKeyDown = (Button)findViewById(R.id.keydownbtn);
        mImgBtnMusicNoteOnOff = (ImageButton)findViewById(R.id.img_btn_musicnote_on_off);

        mImgBtnMusicNoteOnOff.setOnClickListener(this);
        mBtnPlay.setOnClickListener(this);
        mBtnBookmark.setOnClickListener(this);
        mBtnVerseMinus.setOnClickListener(this);
        mBtnVersePlus.setOnClickListener(this);
        mBtnRepeat.setOnClickListener(this);
        mBtnPart.setOnClickListener(this);
        mBtnDelete.setOnClickListener(this);
        mBtnNoteDown.setOnClickListener(this);
        mBtnSpeedUp.setOnClickListener(this);
        mBtnSpeedDown.setOnClickListener(this);
        mBtnKeyUp.setOnClickListener(this);
        mBtnKeyDown.setOnClickListener(this);

        mSeekBar = (SeekBar)findViewById(R.id.seekslider);
        mTxtCurDuration = (TextView)findViewById(R.id.passduration);
        mTxtRemainDuration = (TextView)findViewById(R.id.remainduration);
        mTextMidiInfo = (TextView)findViewById(R.id.midiinfotxtview);
        mTxtPageTitle = (TextView)findViewById(R.id.scanfiletitle);
        mTextMrConunt = (TextView)findViewById(R.id.text_mrcount);
        mSeekBar.setOnSeekBarChangeListener(this);

        PlaySeeklayout = (RelativeLayout)findViewById(R.id.seekframe);
        PlayCtllayout = (LinearLayout)findViewById(R.id.mainctrlbackl);
        mMrCountLayout = (LinearLayout)findViewById(R.id.linear_mrcount_bg);
        mLinearMusicNote = (LinearLayout)findViewById(R.id.linear_musicimageview);

        // Zoom view starts with touch handling off; displayLayoutAnimation turns it on only while
        // the controls are hidden.
        mImageZoomToMove = new ImageZoomToMove(ChantMidiPlayActivity.this);
        mImageZoomToMove.setTouchSetting(false, false);

        // The Paint serves only to build ARGB colors. Black with alpha 112 gives the seek frame a
        // translucent backdrop, and alpha 0 makes the control bar fully transparent.
        PaintLayout = new Paint();
        PaintLayout.setColor(Color.BLACK);
        PaintLayout.setAlpha(112);
        PlaySeeklayout.setBackgroundColor(PaintLayout.getColor());
        PaintLayout.setAlpha(0);
        PlayCtllayout.setBackgroundColor(PaintLayout.getColor());

        mToast = Toast.makeText(ChantMidiPlayActivity.this, "", Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER, 0, 30);

        // The preference file and the key share the same name; a missing value means background
        // play is off.
        SharedPreferences pref = getSharedPreferences("PREF_BACKGROUND_PLAY", Context.MODE_PRIVATE);
        mUseBgSetting = pref.getBoolean("PREF_BACKGROUND_PLAY", false);

        // The service is started before it is bound. A started service keeps running after
        // unbinding until stopService is called, and onDestroy relies on that to keep playback
        // alive.
        Intent serviceIntent = new Intent(ChantMidiPlayActivity.this, ChantMidiPlayService.class);
        startService(serviceIntent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Binding is asynchronous. On the first resume mBoundService is still null, so the
        // notification is cancelled later in onServiceConnected. On later resumes the existing
        // binding lets it be cancelled here at once.
        doBindService();

        if (mBoundService != null)
        {
            mBoundService.cancelNotification();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();

        // When the user leaves for another app, a notification is shown only if background play is
        // enabled, the service is not in state 0, and the type is not 4. Otherwise, state 1 gets
        // the same toggle the play button sends, and any notification is removed.
        if (mUseBgSetting == true && mBoundService.mPlaying != 0 && mPlayType != 4)
        {
            mBoundService.showNotification();
        }
        else
        {
            if (mBoundService.mPlaying == 1)
                mBoundService.setPlayButton();

            mBoundService.cancelNotification();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // This also keeps the service alive when it reports an existing notification via
        // mIsNotify, even while not playing. Only the unbind happens here, and the started service
        // keeps running. The other branch also stops the service and drops the reference.
        if ((mUseBgSetting == true && (mBoundService.mPlaying != 0 || mBoundService.mIsNotify) && mPlayType != 4))
        {
            doUnbindService();
            mBoundService.showNotification();
        }
        else
        {
            doUnbindService();

            Intent serviceIntent = new Intent(ChantMidiPlayActivity.this, ChantMidiPlayService.class);
            stopService(serviceIntent);
            mBoundService = null;
        }

        // Clears the connection and callback references once the binding has been released.
        mConnection = null;
        mInfoCallback = null;
        mProgressCallback = null;
        mButtonCallback = null;
    }

    /**
     * Receives the service instance from its binder. The three callbacks are registered first so
     * that initialize or redrawAll can report through them immediately.
     */
    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            mBoundService = ((ChantMidiPlayService.ChantMidiPlayServiceBinder)service).getService();

            mBoundService.setOnChangeProgressCallback(mProgressCallback);
            mBoundService.setOnChangeButtonCallback(mButtonCallback);
            mBoundService.setOnChangeInfoCallback(mInfoCallback);
            mBoundService.cancelNotification();

            // A null mContext indicates the service was never initialized. That case, or an
            // explicit STOP request, loads the song from this screen's fields. Otherwise redrawAll
            // is called instead of initialize, so the service's current song is kept rather than
            // reset.
            if (mIsStop == true || mBoundService.mContext == null)
            {
                mBoundService.initialize(ChantMidiPlayActivity.this, mContentsNo, mPageNo, mPlayType, mPageName, mListNo, mOrderNo);
            }
            else
            {
                mBoundService.redrawAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            mBoundService = null;
        }
    };

    /**
     * Marks the binding as active after requesting it; onServiceConnected may arrive later.
     */
    private void doBindService()
    {
        if (mIsBound == false)
        {
            bindService(new Intent(ChantMidiPlayActivity.this, ChantMidiPlayService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
        mIsBound = true;
    }

    /**
     * Unbinds at most once per binding; a second call does nothing because mIsBound is already
     * false.
     */
    private void doUnbindService()
    {
        if (mIsBound == true)
        {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * Service-to-screen channel for song details and timing. Every view access is null-guarded or
     * made from helpers that expect onCreate to have run.
     */
    ChantMidiPlayService.OnChangeInfoCallback mInfoCallback = new ChantMidiPlayService.OnChangeInfoCallback()
    {
        @Override
        public void onChangeMidiInfo(String strMidiInfo)
        {
            if (mTextMidiInfo != null)
                mTextMidiInfo.setText(strMidiInfo);
        }

        // The fields are copied before drawMusicNote runs because it reads mStrMusicNotePath,
        // mContentsNo, mPageNo and mPageName. The option buttons are then drawn from the service's
        // bit mask and selected part.
        @Override
        public void onContentsInfo(int nMidiOptionValue, int nSelectedPart, String strLogicalTitle, String strContentsNo, String strPageNo
                , String strMidiPath, String strPageName, String strMusicNotePath, boolean isBookMark, String strListNo, String strOrderNo)
        {
            mContentsNo = strContentsNo;
            mPageNo = strPageNo;
            mStrMidiPath = strMidiPath;
            mPageName = strPageName;
            mStrMusicNotePath = strMusicNotePath;
            mListNo = strListNo;
            mOrderNo = strOrderNo;

            if (mTextTitle != null)
            {
                mTextTitle.setText(strLogicalTitle);
            }

            drawMusicNote();
            displayOptionButton(nMidiOptionValue, nSelectedPart);
            setBookMarkButton(isBookMark);
        }

        @Override
        public void onChangeMrCount(int nReMin, int nReSec, int nCurMin, int nCurSec, int nCurrTime, int nMrReSec, boolean isMrMidiTime)
        {
            displayPlayTime(nReMin, nReSec, nCurMin, nCurSec, nCurrTime, nMrReSec, isMrMidiTime);
        }
    };

    /**
     * The service drives the seek bar directly. Setting progress here also triggers
     * onProgressChanged, but with fromUser false.
     */
    ChantMidiPlayService.OnChangeProgressCallback mProgressCallback = new ChantMidiPlayService.OnChangeProgressCallback()
    {
        @Override
        public void onChangeProgress(int nProgress)
        {
            if (mSeekBar != null)
                mSeekBar.setProgress(nProgress);
        }

        @Override
        public void onChangeMax(int nMax)
        {
            if (mSeekBar != null)
                mSeekBar.setMax(nMax);
        }
    };

    ChantMidiPlayService.OnChangeButtonCallback mButtonCallback = new ChantMidiPlayService.OnChangeButtonCallback()
    {
        // State 1 shows the pause icon and 0 shows the play icon. Any other value disables the
        // button and leaves its icon unchanged; no branch here enables it again.
        @Override
        public void onChangePlayButton(int nPlaying)
        {
            if (mBtnPlay != null)
            {
                if (nPlaying == 1)
                {
                    mBtnPlay.setBackgroundResource(R.drawable.btn_pause_xml);
                }
                else if (nPlaying == 0)
                {
                    mBtnPlay.setBackgroundResource(R.drawable.btn_play_xml);
                }
                else
                {
                    mBtnPlay.setEnabled(false);
                }
            }
        }

        @Override
        public void onChangeChorusButton(int nChorusOption)
        {
            // Only option 0 shows the normal repeat icon; every other value shows the pressed
            // icon.
            if (nChorusOption == 0)
            {
                mBtnRepeat.setBackgroundResource(R.drawable.btn_repeat_normal_xml);
            }
            else
            {
                mBtnRepeat.setBackgroundResource(R.drawable.btn_repeat_press_xml);
            }
        }

        @Override
        public void onChangePartButton(int nSelectedPart, boolean isRepeatFlag)
        {
            changePart(nSelectedPart, isRepeatFlag);
        }
    };

    /**
     * Only user drags are sent to the service. Progress set by onChangeProgress arrives with
     * fromUser false and is ignored, so service updates do not echo back as seeks.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if (fromUser)
            mBoundService.progressChanged(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        // Clears the service's mSeekPlayBarClick flag as soon as a drag starts; nothing is sent
        // when the drag ends.
        mBoundService.mSeekPlayBarClick = false;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Digit keys only move focus to a button and return false, so the key event continues
        // through default handling. BACK closes the screen and consumes the event.
        boolean bRtn = false;

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_0:
                mBtnBookmark.requestFocus();
                break;
            case KeyEvent.KEYCODE_1:
                mBtnPart.requestFocus();
                break;
            case KeyEvent.KEYCODE_2:
                mBtnKeyUp.requestFocus();
                break;
            case KeyEvent.KEYCODE_3:
                mBtnRepeat.requestFocus();
                break;
            case KeyEvent.KEYCODE_4:
                mBtnSpeedDown.requestFocus();
                break;
            case KeyEvent.KEYCODE_BACK:
                finish();
                bRtn = true;
                break;
            case KeyEvent.KEYCODE_5:
                mBtnPlay.requestFocus();
                break;
            case KeyEvent.KEYCODE_6:
                mBtnSpeedUp.requestFocus();
                break;
            case KeyEvent.KEYCODE_7:
                mBtnVerseMinus.requestFocus();
                break;
            case KeyEvent.KEYCODE_8:
                mBtnKeyDown.requestFocus();
                break;
            case KeyEvent.KEYCODE_9:
                mBtnVersePlus.requestFocus();
                break;
            case KeyEvent.KEYCODE_MENU:
                // MENU toggles the download button only while a sheet-music image is shown;
                // otherwise the event is not consumed.
                if (mIsMusicNote)
                {
                    if (mBtnNoteDown.getVisibility() != View.VISIBLE)
                    {
                        mBtnNoteDown.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mBtnNoteDown.setVisibility(View.GONE);
                    }

                    bRtn = true;
                }
                break;
        }

        return bRtn;
    }

    @Override
    public void onClick(View v)
    {
        // Every button except download and the note toggle is forwarded to the bound service. The
        // bookmark handler redraws its icon from the state changeBookMark returns.
        switch (v.getId())
        {
            case R.id.playbtn:
                mBoundService.setPlayButton();
                break;
            case R.id.verseplusbtn:
                mBoundService.setVersePlus();
                break;
            case R.id.verseminusbtn:
                mBoundService.setVerseMinus();
                break;
            case R.id.repeatbtn:
                mBoundService.changeVerseOption();
                break;
            case R.id.fourpartsel:
                mBoundService.changePart();
                break;
            case R.id.gifdownbtn:
                downloadMusicNote();
                break;
            case R.id.speedupbtn:
                mBoundService.setTempoUp();
                break;
            case R.id.speeddownbtn:
                mBoundService.setTempoDown();
                break;
            case R.id.keyupbtn:
                mBoundService.setKeyUp();
                break;
            case R.id.keydownbtn:
                mBoundService.setKeyDown();
                break;
            case R.id.bookmarkbtn:
                setBookMarkButton(mBoundService.changeBookMark());
                break;
            case R.id.img_btn_musicnote_on_off:
                displayLayoutAnimation();
                break;
        }
    }

    /**
     * Remaining time gets a leading minus. For example, nReMin 3 and nReSec 5 give "-3:05", and
     * nCurMin 0 and nCurSec 7 give "0:07 " with a trailing space.
     */
    private void displayPlayTime(int nReMin, int nReSec, int nCurMin, int nCurSec, int nCurrTime, int nMrReSec, boolean isMrMidiTime)
    {
        String strRemain = String.format("-%d:%02d", nReMin, nReSec);
        mTxtRemainDuration.setText(strRemain);

        strRemain = String.format("%d:%02d ", nCurMin, nCurSec);
        mTxtCurDuration.setText(strRemain);

        // When isMrMidiTime is false, the countdown layout and mIsTextMr stay as they were.
        if (isMrMidiTime == true)
        {
            // A negative count ends the countdown and hides it. A count of zero or more is shown
            // only once nCurrTime is nonzero, and the layout appears only while the control bar is
            // visible. For example, nMrReSec 4 with the controls visible shows "4".
            if (nMrReSec < 0)
            {
                mIsTextMr = false;
                mMrCountLayout.setVisibility(View.INVISIBLE);
            }
            else if (nCurrTime != 0 && nMrReSec >= 0)
            {
                mIsTextMr = true;
                if (mMrCountLayout.getVisibility() != View.VISIBLE && PlayCtllayout.getVisibility() == View.VISIBLE)
                {
                    mMrCountLayout.setVisibility(View.VISIBLE);
                }
                mTextMrConunt.setText("" + nMrReSec);
            }
        }
    }

    /**
     * Requires a network first; when there is none, checkNetwork's dialog offers a retry that
     * calls this method again. The note is redrawn only after a successful download.
     */
    private void downloadMusicNote()
    {
        if (checkNetwork() == true)
        {
            mIsNetworkMusicNote = ftpDownload(getRemoteMusicNotePath());

            if (mIsNetworkMusicNote == true)
                drawMusicNote();
        }
    }

    /**
     * For contents "98" the remote path is built from the page number, so page "12" gives
     * "gospel/2/12.gif". All other contents use the path the service supplied.
     */
    public String getRemoteMusicNotePath()
    {
        String strPath = null;

        if (mContentsNo.equals("98"))
            strPath = "gospel/2/" + mPageNo + ".gif";
        else
            strPath = mStrMusicNotePath;

        return strPath;
    }

    /**
     * Returns false as soon as the dialog is shown, without waiting for the user. A retry tap
     * later reruns downloadMusicNote from the start.
     */
    public boolean checkNetwork()
    {
        boolean bRet = true;

        if (NetworkUtil.chkNetStatus(getApplicationContext()) == false)
        {
            bRet = false;
            new AlertDialog.Builder(ChantMidiPlayActivity.this).setTitle(getResources().getString(R.string.attention)).setMessage(getResources().getString(R.string.network_message))
                    .setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            downloadMusicNote();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    }).show();
        }

        return bRet;
    }

    public boolean ftpDownload(String fileName)
    {
        boolean bRtn = false;

        // A missing or directory path fails without showing the retry dialog.
        File fFile = (fileName == null) ? null : new File(fileName);
        if (fFile == null || fFile.isDirectory())
        {
            bRtn = false;
        }
        else
        {
            // The remote path is split into directory and file name. For example,
            // "gospel/2/12.gif" gives directory "gospel/2" and file "12.gif".
            String strServerPath = fFile.getParent();
            String strServerFile = fFile.getName();

            // A progress dialog is shown around the download call and dismissed by stopProgress
            // below, whether or not the download succeeded.
            WaitDlg waitDlg = new WaitDlg(this, "\ub2e4\uc6b4\ub85c\ub4dc \uc911...", getResources().getString(R.string.midi_music_note_dn_msg));
            waitDlg.start();

            FptClient ftp = new FptClient("music-server.example", 21, "YOUR_FTP_USER", "YOUR_FTP_PASSWORD");
            // The file is saved under the root path plus mStrMusicNotePath, which is the same
            // location drawMusicNote reads afterwards.
            bRtn = ftp.asyncDownload(strServerPath, strServerFile, mStrRootPath + "/" + mStrMusicNotePath, 6000L);

            if (waitDlg != null)
            {
                waitDlg.stopProgress();
            }

            // A failed download shows the same retry dialog as a missing network, and a retry
            // restarts from downloadMusicNote.
            if (bRtn == false)
            {
                new AlertDialog.Builder(ChantMidiPlayActivity.this).setTitle(getResources().getString(R.string.attention)).setMessage(getResources().getString(R.string.network_message))
                        .setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                downloadMusicNote();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }

        return bRtn;
    }

    /**
     * Falls back to the default background in three cases: there is no note path, the file does
     * not exist, or the file cannot be decoded. A file that fails to decode is deleted so that a
     * later download can replace it.
     */
    public void drawMusicNote()
    {
        if (mStrMusicNotePath == null || mStrMusicNotePath.length() == 0)
        {
            drawDefaultBackground();
            return;
        }

        String strNotePath = mStrRootPath + "/" + mStrMusicNotePath;

        if (isMusicNote(strNotePath) == false)
        {
            drawDefaultBackground();
            return;
        }

        if (loadBitmap(strNotePath) == false)
        {
            drawDefaultBackground();
            FileManager.deleteFile(strNotePath);

            return;
        }

        // Puts the zoom view in place of any earlier child and shows a white backdrop behind the
        // image.
        mImageZoomToMove.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mImageZoomToMove.setImageBitmap(mBitmap);
        mLinearMusicNote.removeAllViews();
        mLinearMusicNote.addView(mImageZoomToMove);
        mLinearMusicNote.setBackgroundResource(R.color.color_white);

        // Once the image is displayed, the download button and text title are hidden and focus
        // moves to the play button.
        mBtnNoteDown.setVisibility(View.INVISIBLE);
        mTxtPageTitle.setVisibility(View.INVISIBLE);

        mIsMusicNote = true;
        mBtnPlay.requestFocus();
    }

    /**
     * A missing file returns false after first creating its parent directories, so a later
     * download has a folder to write into. A SecurityException from mkdirs is ignored and the
     * result is still false.
     */
    public boolean isMusicNote(String strPath)
    {
        File file = new File(strPath);
        if (!file.exists())
        {
            String toPath = file.getParent();
            try
            {
                File fToPath = new File(toPath);
                fToPath.mkdirs();
            }
            catch (SecurityException ex)
            {
            }
            return false;
        }

        return true;
    }

    /**
     * An empty name fails without opening anything. mBitmap is replaced by the decode result even
     * when that is null. Any exception while opening or decoding also yields false. The stream is
     * closed in finally either way.
     */
    public boolean loadBitmap(String strFileName)
    {
        boolean bRtn = true;

        if (strFileName.length() == 0)
            return false;

        InputStream is = null;
        try
        {
            is = new FileInputStream(strFileName);
            if (null != is)
            {
                mBitmap = BitmapFactory.decodeStream(is);
                if (mBitmap == null)
                {
                    bRtn = false;
                }
            }
        } catch (Exception e)
        {
            bRtn = false;
        }
        finally
        {
            if (null != is)
            {
                try
                {
                    is.close();
                }
                catch (Exception e)
                {
                }
            }
        }

        return bRtn;
    }

    /**
     * Removes any image and shows the default background with a text title in its place.
     */
    public void drawDefaultBackground()
    {
        mLinearMusicNote.removeAllViews();
        mLinearMusicNote.setBackgroundResource(R.drawable.bg_gospel);

        String strTitleName = null;
        // For contents "98" the title is the page name alone. Otherwise it is the page number, a
        // fixed suffix character, a space, and the page name.
        if (mContentsNo.equals("98"))
        {
            strTitleName = mPageName;
        }
        else
        {
            strTitleName = mPageNo + "\uc7a5 " + mPageName;
        }

        mTxtPageTitle.setText(strTitleName);
        mTxtPageTitle.setVisibility(View.VISIBLE);
        // OR-ing FAKE_BOLD_TEXT_FLAG into the existing flags adds bold without clearing the
        // TextView's other paint flags.
        mTxtPageTitle.setPaintFlags(mTxtPageTitle.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        mBtnNoteDown.setVisibility(View.VISIBLE);
        
        mIsMusicNote = false;
    }

    private void expansionMusicNote()
    {
        try
        {
            ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(getApplication(), 26, 0);
            InputStream fileStream = expansionFile.getInputStream(mPageNo + ".gif");
            mBitmap = BitmapFactory.decodeStream(fileStream);

            mImageZoomToMove.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mImageZoomToMove.setImageBitmap(mBitmap);
            mLinearMusicNote.removeAllViews();
            mLinearMusicNote.addView(mImageZoomToMove);
            mLinearMusicNote.setBackgroundResource(R.color.color_white);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Both animations are loaded lazily on the first toggle and reused after that. Each call
     * alternates between hiding the controls and showing them again, based on mIsTouchFlag.
     */
    private void displayLayoutAnimation()
    {
        if (mAnialphatrans == null)
        {
            mAnialphatrans = AnimationUtils.loadAnimation(this,  R.anim.alphatrans);
        }

        if (mAnialphaopa == null)
        {
            mAnialphaopa = AnimationUtils.loadAnimation(this,  R.anim.alphaopa);
        }

        // Hiding fades out the seek frame and the control bar, along with the countdown if it is
        // showing. It then lets the image accept zoom and move gestures.
        if (mIsTouchFlag == false)
        {
            PlaySeeklayout.startAnimation(mAnialphatrans);
            PlaySeeklayout.setVisibility(View.INVISIBLE);
            PlayCtllayout.startAnimation(mAnialphatrans);
            PlayCtllayout.setVisibility(View.INVISIBLE);

            if (mMrCountLayout.getVisibility() == View.VISIBLE)
            {
                mMrCountLayout.startAnimation(mAnialphatrans);
                mMrCountLayout.setVisibility(View.INVISIBLE);
            }

            mImgBtnMusicNoteOnOff.setBackgroundResource(R.drawable.img_musicnote_off_xml);
            mImageZoomToMove.setTouchSetting(true, true);
            mIsTouchFlag = true;
        }
        else
        {
            PlaySeeklayout.startAnimation(mAnialphaopa);
            PlaySeeklayout.setVisibility(View.VISIBLE);
            PlayCtllayout.startAnimation(mAnialphaopa);
            PlayCtllayout.setVisibility(View.VISIBLE);

            mImgBtnMusicNoteOnOff.setBackgroundResource(R.drawable.img_musicnote_on_xml);
            mImageZoomToMove.setTouchSetting(false, false);

            // Show the MR countdown again when it is hidden and a countdown is active
            boolean bState = mMrCountLayout.getVisibility() == View.VISIBLE ? false : true;
            if (bState == mIsTextMr)
            {
                mMrCountLayout.startAnimation(mAnialphaopa);
                mMrCountLayout.setVisibility(View.VISIBLE);
            }

            // requestFocusFromTouch gives the play button focus even while the device is in touch
            // mode, where plain requestFocus might not take it.
            mBtnPlay.requestFocusFromTouch();
            mIsTouchFlag = false;
        }
    }

    /**
     * nMidiOptionValue is a bit mask. Bit 4 enables repeat, bit 8 enables the part selector, and
     * bit 1 enables both verse buttons. For example, 13 (8+4+1) enables all three, while 4 enables
     * only repeat.
     */
    public void displayOptionButton(int nMidiOptionValue, int nSelectedPart)
    {
        if ((nMidiOptionValue & 4) == 4)
        {
            mBtnRepeat.setEnabled(true);
            mBtnRepeat.setFocusable(true);
            mBtnRepeat.setBackgroundResource(R.drawable.btn_repeat_normal_xml);
        }
        else
        {
            mBtnRepeat.setEnabled(false);
            mBtnRepeat.setFocusable(false);
            mBtnRepeat.setBackgroundResource(R.drawable.btn_repeat_disable);
        }

        if ((nMidiOptionValue & 8) == 8)
        {
            mBtnPart.setEnabled(true);
            mBtnPart.setFocusable(true);

            // Selected parts 0 to 4 each get their own icon; any other value keeps the part
            // button's previous background.
            switch (nSelectedPart)
            {
                case 0:
                    mBtnPart.setBackgroundResource(R.drawable.btn_part_xml);
                    break;
                case 1:
                    mBtnPart.setBackgroundResource(R.drawable.btn_part_s_xml);
                    break;
                case 2:
                    mBtnPart.setBackgroundResource(R.drawable.btn_part_a_xml);
                    break;
                case 3:
                    mBtnPart.setBackgroundResource(R.drawable.btn_part_t_xml);
                    break;
                case 4:
                    mBtnPart.setBackgroundResource(R.drawable.btn_part_b_xml);
                    break;
            }
        }
        else
        {
            mBtnPart.setEnabled(false);
            mBtnPart.setFocusable(false);
            mBtnPart.setBackgroundResource(R.drawable.btn_part_disable);
        }

        if ((nMidiOptionValue & 1) == 1)
        {
            mBtnVerseMinus.setEnabled(true);
            mBtnVerseMinus.setFocusable(true);

            mBtnVersePlus.setEnabled(true);
            mBtnVersePlus.setFocusable(true);
        }
        else
        {
            mBtnVerseMinus.setEnabled(false);
            mBtnVerseMinus.setFocusable(false);

            mBtnVersePlus.setEnabled(false);
            mBtnVersePlus.setFocusable(false);
        }
    }

    /**
     * Repeat is enabled only for part 0 with isRepeatFlag set. Part 0 also enables both verse
     * buttons without checking the option bits. Parts 1 to 4 hide the countdown and disable both
     * verse buttons, and other values change only the repeat button.
     */
    private void changePart(int nSelectedPart, boolean isRepeatFlag)
    {
        if (nSelectedPart == 0 && isRepeatFlag == true)
        {
            mBtnRepeat.setEnabled(true);
            mBtnRepeat.setFocusable(true);
            mBtnRepeat.setBackgroundResource(R.drawable.btn_repeat_normal_xml);
        }
        else
        {
            mBtnRepeat.setEnabled(false);
            mBtnRepeat.setFocusable(false);
            mBtnRepeat.setBackgroundResource(R.drawable.btn_repeat_disable);
        }

        switch (nSelectedPart)
        {
            case 0:
                mBtnPart.setBackgroundResource(R.drawable.btn_part_xml);
                mBtnVerseMinus.setEnabled(true);
                mBtnVerseMinus.setFocusable(true);

                mBtnVersePlus.setEnabled(true);
                mBtnVersePlus.setFocusable(true);
                break;
            case 1:
                mBtnPart.setBackgroundResource(R.drawable.btn_part_s_xml);
                mMrCountLayout.setVisibility(View.INVISIBLE);
                mBtnVerseMinus.setEnabled(false);
                mBtnVerseMinus.setFocusable(false);

                mBtnVersePlus.setEnabled(false);
                mBtnVersePlus.setFocusable(false);
                break;
            case 2:
                mBtnPart.setBackgroundResource(R.drawable.btn_part_a_xml);
                mMrCountLayout.setVisibility(View.INVISIBLE);
                mBtnVerseMinus.setEnabled(false);
                mBtnVerseMinus.setFocusable(false);

                mBtnVersePlus.setEnabled(false);
                mBtnVersePlus.setFocusable(false);
                break;
            case 3:
                mBtnPart.setBackgroundResource(R.drawable.btn_part_t_xml);
                mMrCountLayout.setVisibility(View.INVISIBLE);
                mBtnVerseMinus.setEnabled(false);
                mBtnVerseMinus.setFocusable(false);

                mBtnVersePlus.setEnabled(false);
                mBtnVersePlus.setFocusable(false);
                break;
            case 4:
                mBtnPart.setBackgroundResource(R.drawable.btn_part_b_xml);
                mMrCountLayout.setVisibility(View.INVISIBLE);
                mBtnVerseMinus.setEnabled(false);
                mBtnVerseMinus.setFocusable(false);

                mBtnVersePlus.setEnabled(false);
                mBtnVersePlus.setFocusable(false);
                break;
        }
    }

    /**
     * true shows the icon for removing the bookmark, and false shows the icon for adding one.
     */
    private void setBookMarkButton(boolean isBookMark)
    {
        if (isBookMark)
        {
            mBtnBookmark.setBackgroundResource(R.drawable.btn_bookmark_cancel);
        }
        else
        {
            mBtnBookmark.setBackgroundResource(R.drawable.btn_bookmark_add);
        }
    }
}
