/*
 * Process-wide singleton that drives MIDI playback through the native engine wrapper VEMidiJniMgr
 * and a MidiWaveOut PCM track, and keeps one shared status code. A session runs in this order:
 * OnMidiFileOpenInit or OnMidiPlayArrayInit set up the engine and create the track,
 * OnMidiThreadStart starts the engine on a daemon thread, and OnMidiWavePlay starts the track.
 * MidiStatus turns engine events into follow-up status codes. Pause, resume, seek and tempo or key
 * changes pause or restart only the track, and they keep the service's mIsMidiWaveStartFlag in
 * step. OnMidiSoftStop releases the engine only, while OnMidiHardStop also ends the play thread
 * and clears the init flag.
 */
package com.brivovik.midi;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

public class MidiPlayerMgr 
{

	private static final String TAG = MidiPlayerMgr.class.getName();
	public static final String LOG_TAG = "MidiPlayerMgr__";

	public static final int MIDI_STATUS_STOP		= 0x00; // Midi Stop
	public static final int MIDI_STATUS_PLAY		= 0x01; // Midi Play
	public static final int MIDI_STATUS_PAUSE		= 0x02; // Midi Pause
	public static final int MIDI_STATUS_WAIT		= 0x03; // Midi Wait
	public static final int MIDI_STATUS_DOBUFFWAIT	= 0x04; // Read Buff Start
	public static final int MIDI_STATUS_DOBUFFPLAY	= 0x05; // Read Buff End
	public static final int MIDI_STATUS_OPTIONWORKWAIT	= 0x06; // Option Command Block Start
	public static final int MIDI_STATUS_OPTIONWORKPLAY	= 0x07; // Option Command Block End
	public static final int MIDI_STATUS_CHORUSPLAY	= 0x08; // Play Chorus
	public static final int MIDI_STATUS_PLAYWAIT	= 0x0B; // Play a Wait state
	public static final int MIDI_STATUS_PAUSEWAIT	= 0x0C; // Pause Wait state

	public static final int MIDI_STATUS_DOWAITPAUSESTART = 0x11; // Playback is waiting.
	public static final int MIDI_STATUS_DOWAITRESUMESTART = 0x12; // Playback is waiting.
	public static final int MIDI_STATUS_CHORUSPLAYSTART  = 0x13; // Chorus recovery is waiting
	public static final int MIDI_TIMERSTATUS_WAVEPLAYSTART = 0x0F; // In 1st wave on
	public static final int MIDI_TIMERSTATUS_WAVESTOPSTART = 0x10; // Request waiting in 1st wave off

	public static final String MIDI_ORI_CURRTIME			= "CURRENT_TIME";
	public static final String MIDI_ORI_TEMPO				= "TEMPOVAL";
	public static final String MIDI_ORI_KEY					= "KEYVAL";
	public static final String MIDI_FORPART_VAL				= "FORPART";
	public static final String MIDI_ORI_TEMPO_TYPE			= "TEMPOTYPE";
	public static final String MIDI_ORI_MODE				= "MIDIMODE";
	public static final String MIDI_ORI_CONTENTSNO			= "CONTENTSNO";
	public static final String MIDI_ORI_PAGENO				= "PAGENO";
	public static final String MIDI_SHOW_LAYOUT				= "TOUCH";
	public static final String MIDI_SHOW_CTRL				= "CTRLSHOW";
	public static final String MIDI_ORI_WAVESTART			= "WAVESTARTFLAG";
	public static final String MIDI_CLICK_MOVEFILE			= "CLICK_MOVEF";
	public static final String MIDI_CLICK_TEMPOKEY			= "CLICK_TEMKEY";


	private static MidiPlayerMgr m_Instance					= null; // Instance
	private boolean m_bMidiInit								= false; // Midi Initialized Status
	public ChantMidiPlayService m_ChantPlayerService		= null;	// Player Service
	/**
	 * The play thread and the callers write this status, so it is volatile to make each write
	 * visible to the other threads.
	 */
	private volatile int m_nMidiStatus = MIDI_STATUS_STOP; // Midi State Status

	/**
	 * Created lazily by OnMidiWaveInit. It stays null until then, and again after a successful
	 * OnMidiWaveReleasea.
	 */
	MidiWaveOut MidiAudioOut	= null; // Midi Wave Out.
	/**
	 * Set by OnMidiThreadStart and cleared by OnMidiPlayStop once the thread has ended.
	 */
	MidiPlayThread MidiThread	= null; // Midi Play Thread.

	// constructor
	private MidiPlayerMgr()
	{
		m_nMidiStatus = MIDI_STATUS_STOP;
		m_bMidiInit = false;	
	}

	// Create an instance.
	public static MidiPlayerMgr get()
	{
		// Creation is synchronized so that two concurrent first calls get the same instance.
		synchronized(MidiPlayerMgr.class)
		{
			if (m_Instance == null)
			{
				m_Instance = new MidiPlayerMgr();
			}
		}
		return m_Instance;
	}

	// Release
	public void MidiMgrRelease()
	{
		// Only the static reference is dropped. The next get() builds a fresh manager with STOP
		// status and no track, while this object keeps its own track and thread fields.
		if (m_Instance != null)
		{
			m_Instance = null;
		}
	}

	/**************************************************************************/

	public int GetMidiPlayerStatus()
	{
		return m_nMidiStatus;
	}

	/**************************************************************************/

	public void SetMidiPlayerStatus( int nStatus )
	{
		m_nMidiStatus = nStatus;
	}

	/**************************************************************************/

	public boolean GetMidiInitStatus()
	{
		return m_bMidiInit;
	}

	/**************************************************************************/

	public void SetMidiInitStatus( boolean bVal )
	{
		m_bMidiInit = bVal;
	}

	/**************************************************************************/

	public void SetChantMidiActivity( ChantMidiPlayService service )
	{
		if (service != null)
		{
			m_ChantPlayerService = service;
		}
	}

	/**************************************************************************/

	// Initialization.
	public int OnMidiFileOpenInit(String strGMRootPath, String strMidiFilePath, int nBuffCount )
	{
		int nRet = 0;
		
		// Engine setup runs only in STOP status. In any other status the loaded engine is reused,
		// and the method only makes sure the track exists. The first nonzero engine code is
		// returned at once, and an IllegalStateException gives -4.
		if( m_nMidiStatus == MIDI_STATUS_STOP )
		{
			try
			{
				nRet = VEMidiJniMgr.get().OnSetRootPath(strGMRootPath);
				if (nRet != 0)
				{
					return nRet;
				}

				nRet = VEMidiJniMgr.get().OnVESetCallback();
				if (nRet != 0)
				{
					return nRet;
				}

				// Passes the same MIDI_BUFF_SIZE that OnMidiWaveInit multiplies by the buffer
				// count.
				VEMidiJniMgr.get().OnVEWaveOutDevicInfo_BP( 16L, MIDI_BUFF_SIZE );
				
				nRet = VEMidiJniMgr.get().OnVEMidiFileOpen( strMidiFilePath );
				if (nRet != 0)
				{
					Log.i(LOG_TAG, "OnVEMidiFileOpen fail");
					return nRet;
				}
			}
			catch( IllegalStateException e )
			{
				Log.i(LOG_TAG,"MidiPlay OnSetRootPath IllegalStateException");
				return -4;
			}
		}

		// Wave init failure gives -1. On success m_bMidiInit is set and the result is 0 or the
		// last engine code.
		if( OnMidiWaveInit(nBuffCount) != 0 )
		{
			nRet = -1;
		}
		else
		{
			m_bMidiInit = true;
		}
		return nRet; 
	}

	/**************************************************************************/

	// Initialization.
	public int OnMidiPlayArrayInit(String strGMRootPath, byte[] nMidiDataArray, int nArraySize, int nBuffCount )
	{
		int nRet = 0;
		// A null array or a size of zero is rejected before the engine is touched. A negative size
		// is not checked here.
		if( (nMidiDataArray == null) || (nArraySize == 0) )
		{
			return -1;
		}
		
		if( m_nMidiStatus == MIDI_STATUS_STOP )
		{
			try
			{
				nRet = VEMidiJniMgr.get().OnSetRootPath(strGMRootPath);
				if (nRet != 0)
				{
					Log.i(LOG_TAG, "OnSetRootPath Error");
					return nRet;
				}

				nRet = VEMidiJniMgr.get().OnVESetCallback();
				if (nRet != 0)
				{
					Log.i(LOG_TAG, "OnVESetCallback Error");
					return nRet;
				}

				VEMidiJniMgr.get().OnVEWaveOutDevicInfo_BP( 16L, MIDI_BUFF_SIZE );

				nRet = VEMidiJniMgr.get().OnVEMidiDataArray(nMidiDataArray, nArraySize);
				Log.i(LOG_TAG, "OnVEMidiDataArray end......");
				if (nRet != 0)
				{
					Log.i(LOG_TAG, "OnVEMidiDataArray fail");
					return nRet;
				}
			}
			catch( IllegalStateException e )
			{
				Log.i(LOG_TAG,"MidiPlay OnSetRootPath IllegalStateException");
				return -4;
			}
		}

		if( OnMidiWaveInit(nBuffCount) != 0 )
		{
			nRet = -1;
		}
		else
		{
			m_bMidiInit = true;
		}
		return nRet; 
	}

	/**************************************************************************/
	private static final int MIDI_BUFF_SIZE = 32768;

	// Wave Init
	public int OnMidiWaveInit( int nBuffCount )
	{
		// A track that already exists is kept, so a later call with a different nBuffCount does
		// not resize it.
		if( MidiAudioOut == null )
		{
			// For example, nBuffCount 4 gives 4 × 32768 = 131072 bytes.
			final int nBuffLen = MIDI_BUFF_SIZE * nBuffCount;

			Log.e(TAG, "BuffLen : " + nBuffLen + ", BuffCount : " + nBuffCount);
			
			MidiAudioOut = new MidiWaveOut(AudioManager.STREAM_MUSIC, 44100, 
					AudioFormat.CHANNEL_CONFIGURATION_STEREO, 
					AudioFormat.ENCODING_PCM_16BIT, 
					nBuffLen, 
					AudioTrack.MODE_STREAM , nBuffCount);

			if( MidiAudioOut == null )
			{
				return -1;
			}
		}

		return 0;
	}

	/**************************************************************************/

	// MidiPlayer Start
	public int OnMidiPlayStart()
	{
		int nRet = 0;

		try
		{
			// Runs the engine's play start and returns its code. MidiPlayThread calls this off the
			// caller's thread.
			nRet = VEMidiJniMgr.get().OnVEMidiPlayStart();
		}
		catch (IllegalStateException e)
		{
			Log.i(LOG_TAG,"MidiPlay stop IllegalStateException");
			nRet = -4;
		}

		return nRet;
	}

	/**************************************************************************/

	// Wave Start
	public int OnMidiWavePlay( int nBuffCount )
	{
		int nRet = 0;

		// Status becomes PLAY and the service flag is set only after play() and initBuffer() both
		// succeed.
		if( OnMidiWaveInit(nBuffCount) != 0)
		{
			nRet = -1;
		}
		else
		{
			if( MidiAudioOut != null )
			{  
				try
				{
					MidiAudioOut.play();
					MidiAudioOut.initBuffer();
				}
				catch (IllegalStateException e)
				{
					Log.i(LOG_TAG,"MidiPlay OnMidiRelease IllegalStateException");
					return -4;
				}
				m_nMidiStatus = MIDI_STATUS_PLAY;
				if( m_ChantPlayerService != null )
				{
					m_ChantPlayerService.mIsMidiWaveStartFlag = true;
				}
			}
		}
		return nRet; 
	}

	/**************************************************************************/

	// Wave Stop
	public int OnMidiWaveStop()
	{
		// With no track this returns 0, so OnMidiSoftStop still releases the engine.
		if(MidiAudioOut != null)
		{
			try
			{
				MidiAudioOut.stop();
			}
			catch (IllegalStateException e)
			{
				Log.i(LOG_TAG,"MidiPlay OnMidiRelease IllegalStateException");
				return -4;
			}
		}

		return 0; 
	}

	/**************************************************************************/

	// Wave Pause.
	public int OnMidiWavePause()
	{
		int nRet = 0;

		// With no track this returns -1. With a track, it pauses only in PLAY status and otherwise
		// returns 0 without changing anything.
		if( MidiAudioOut == null )
		{
			nRet = -1;
		}
		else
		{
			try
			{
				if( m_nMidiStatus == MIDI_STATUS_PLAY )
				{
					MidiAudioOut.pause();
				}
			}
			catch (IllegalStateException e)
			{
				Log.i(LOG_TAG,"MidiPlay OnMidiRelease IllegalStateException");
				return -4;
			}   
		}
		
		return nRet;
	}

	/**************************************************************************/

	public int OnMidiWaveResume(int nBuffCount)
	{
		int nRet = 0;
		if( MidiAudioOut == null )
		{
			nRet = -1;
		}
		else
		{
			try
			{
				// A stopped track is restarted in full through OnMidiWavePlay, which also sets
				// PLAY. A paused track is resumed with OnResume. Any other state, such as playing,
				// also goes through OnMidiWavePlay.
				if(MidiAudioOut.GetWavePlayStatus() == AudioTrack.PLAYSTATE_STOPPED)
				{
					nRet = OnMidiWavePlay(nBuffCount);
				}
				else if(MidiAudioOut.GetWavePlayStatus() == AudioTrack.PLAYSTATE_PAUSED)
				{
					MidiAudioOut.OnResume();
				}
				else
				{
					MidiAudioOut.GetWavePlayStatus();
					nRet = OnMidiWavePlay(nBuffCount);
				}
			}
			catch(IllegalStateException e)
			{
				Log.i(LOG_TAG,"OnMidiResume IllegalStateException");
				return -4;
			}
		}
		return nRet; 
	}

	/**************************************************************************/

	/*
	 ** Wave Pause, Midi Engine Pause.
	*/
	public int OnMidiPause()
	{
		// Wave Pause
		if( m_nMidiStatus == MIDI_STATUS_PLAY )
		{

			// In PLAY status the track is paused and the status becomes PAUSE. In any other status
			// only PAUSEWAIT is recorded, and MidiStatus checks for it when handling
			// OPTIONWORKPLAY.
			try
			{
				if( OnMidiWavePause() != 0 )
				{
					return -1;
				}
			}
			catch (IllegalStateException e)
			{
				Log.i(LOG_TAG,"MidiPlay OnMidiRelease IllegalStateException");
				return -4;
			}  

			// Midi Status Settings
			m_nMidiStatus = MIDI_STATUS_PAUSE;
		}
		else
		{
			m_nMidiStatus = MIDI_STATUS_PAUSEWAIT;
		}

		return 0;
	}

	/**************************************************************************/

	/*
	 ** Wave Resume, Midi Engine Resume.
	 */
	public int OnMidiResume(int nBuffCount)
	{
		int nRet = 0;

		// Acts only from PAUSE. From PAUSEWAIT or any other status it returns 0 and changes
		// nothing.
		if( m_nMidiStatus == MIDI_STATUS_PAUSE )
		{
			try
			{
				if( OnMidiWaveResume(nBuffCount) != 0 )
				{
					return -1;
				}
				
				// The engine gets OnVEMidiPause(0) after the track is resumed. OnMidiPlayStop
				// makes the same call before stopping a paused engine.
				VEMidiJniMgr.get().OnVEMidiPause(0);
			}
			catch(IllegalStateException e)
			{
				Log.i(LOG_TAG,"OnMidiResume IllegalStateException");
				return -4;
			}
			m_nMidiStatus = MIDI_STATUS_PLAY;
		}

		return nRet; 
	}

	/**************************************************************************/

	// Midi engine stop.
	// Completely stopping the Midi Engine.
	public void OnMidiHardStop()
	{
		// The order matters. The engine thread is ended first, then the track is stopped, then all
		// engine resources are released. The status ends at STOP through OnMidiPlayStop, the track
		// object itself is kept, and m_bMidiInit is cleared so the next session must initialize
		// again.
		OnMidiPlayStop();
		OnMidiWaveStop();
		VEMidiJniMgr.get().OnVEMidiAllRelease();

		if( m_ChantPlayerService != null )
		{
			m_ChantPlayerService.mIsMidiWaveStartFlag = false;
		}

		m_bMidiInit = false;
	}

	/**************************************************************************/
	/*
	 ** Wave Stop, Midi Engine Stop.
	 */
	public void OnMidiSoftStop()
	{
		// The engine is released and the status set to STOP only if the track stopped (or there
		// was none). On -4 nothing changes.
		if( OnMidiWaveStop() == 0 )
		{
			VEMidiJniMgr.get().OnVEMidiRelease();
			m_nMidiStatus = MIDI_STATUS_STOP;

			if( m_ChantPlayerService != null )
			{
				m_ChantPlayerService.mIsMidiWaveStartFlag = false;
			}
		}
	}

	/**************************************************************************/

	// Midi Stop
	public void OnMidiPlayStop()
	{
		// Stop work runs only when the thread reports RUNNABLE. In every case the status is set to
		// STOP at the end.
		if( (MidiThread != null)&&(MidiThread.getState()==Thread.State.RUNNABLE ))
		{
			if( m_nMidiStatus == MIDI_STATUS_PAUSE )
			{
				VEMidiJniMgr.get().OnVEMidiPause( 0 );
			}
			VEMidiJniMgr.get().OnVEMidiStop();

			// Polls every 500 ms until run() has returned, blocking the caller. The join that
			// follows then returns at once.
			while( MidiThread.isAlive())
			{
				Log.i(LOG_TAG, "MidiThread RUNNABLE SystemClock.sleep( 500 );");
				SystemClock.sleep( 500 );
			}

			try 
			{
				MidiThread.join();
			} 
			catch (InterruptedException e) 
			{

			}

			MidiThread = null;
			System.gc();
		}
		m_nMidiStatus = MIDI_STATUS_STOP;
	}

	/**************************************************************************/

	// Wave Pause (DO Wait)
	// Pause waveout for DO WAIT/Repeat Action Wait/Verse Phrase Insertion
	public void OnDoWaitPause()
	{
		// Only in PLAY status. The status stays PLAY and only the service flag is cleared, until
		// OnDoWaitResume sets it again.
		if( m_nMidiStatus == MIDI_STATUS_PLAY )
		{
			int nRet = 0;
			try
			{
				nRet = OnMidiWavePause();
			}
			catch( IllegalStateException e )
			{
				Log.i(LOG_TAG,"MidiPlay OnMidiRelease IllegalStateException");
				return;
			}

			if( nRet == 0 )
			{
				if( m_ChantPlayerService != null )
				{
					m_ChantPlayerService.mIsMidiWaveStartFlag = false;
				}
			}
		}
	}

	/**************************************************************************/

	// Wave Resume (DO Wait)
	public void OnDoWaitResume( int nBuffCount )
	{
		int nRet = 0;

		// Resumes whatever the current status is. On success it forces PLAY and sets the service
		// flag.
		nRet = OnMidiWaveResume(nBuffCount);

		if( nRet == 0 )
		{
			m_nMidiStatus = MIDI_STATUS_PLAY;

			if( m_ChantPlayerService != null )
			{
				m_ChantPlayerService.mIsMidiWaveStartFlag = true;
			}
		}
	}

	/**************************************************************************/

	// Wave Release
	// Completely Destroying Wave out instance.
	public void OnMidiWaveReleasea()
	{
		// The field is nulled only if both stop and deInitAudio succeed. After an
		// IllegalStateException the reference stays, and OnMidiWaveInit will not create a new
		// track.
		if( MidiAudioOut != null )
		{
			try
			{
				MidiAudioOut.stop();
				MidiAudioOut.deInitAudio();
			}
			catch (IllegalStateException e)
			{
				Log.i(LOG_TAG,"MidiPlay OnMidiRelease IllegalStateException");
				return;
			}

			MidiAudioOut = null;
		}
	}

	/**************************************************************************/

	// Move File Play
	public int SetSeekPlay( long lTime )
	{
		// Unless paused, the status becomes PLAYWAIT and the track is stopped. A seek while paused
		// keeps PAUSE. In both cases the service flag is cleared before the engine seeks.
		if( m_nMidiStatus != MIDI_STATUS_PAUSE )
		{
			m_nMidiStatus = MIDI_STATUS_PLAYWAIT;
			OnMidiWaveStop();
		}
		if( m_ChantPlayerService != null )
		{
			m_ChantPlayerService.mIsMidiWaveStartFlag = false;
		}
		VEMidiJniMgr.get().OnVEMidiSeek( lTime );
		return 0;
	}

	/**************************************************************************/

	// Thread Callback
	public void MidiStatus( int nStatus )
	{
		// An engine PLAY event changes the status only from PLAYWAIT, which OnMidiThreadStart or
		// SetSeekPlay set. It then moves to WAVEPLAYSTART. STOP, DOBUFFWAIT and DOBUFFPLAY map
		// directly to their *START codes.
		if( nStatus == MIDI_STATUS_PLAY )
		{
			Log.e(LOG_TAG,"MIDI_STATUS_PLAY");
			if( m_nMidiStatus != MIDI_STATUS_PLAYWAIT )
			{
				Log.e(LOG_TAG,"MIDI_STATUS_PLAY 1111");
			}
			else
			{
				m_nMidiStatus = MIDI_TIMERSTATUS_WAVEPLAYSTART;
			}
		}
		else if( nStatus == MIDI_STATUS_STOP )
		{
			m_nMidiStatus = MIDI_TIMERSTATUS_WAVESTOPSTART;
		}
		else if( nStatus == MIDI_STATUS_DOBUFFWAIT )
		{
			m_nMidiStatus = MIDI_STATUS_DOWAITPAUSESTART;
		}
		else if( nStatus == MIDI_STATUS_DOBUFFPLAY )
		{
			m_nMidiStatus = MIDI_STATUS_DOWAITRESUMESTART;
		}
		else if( nStatus == MIDI_STATUS_OPTIONWORKPLAY )
		{
			Log.e(LOG_TAG,"MIDI_STATUS_OPTIONWORKPLAY");
			// Outside PAUSE and PAUSEWAIT, OPTIONWORKPLAY asks for a resume through
			// DOWAITRESUMESTART. While paused, the status is kept and the service's
			// mKeyTempoClickFlag is reset to 0.
			if( (m_nMidiStatus != MIDI_STATUS_PAUSE)&&(m_nMidiStatus != MIDI_STATUS_PAUSEWAIT) )
			{
				Log.e(LOG_TAG,"MIDI_STATUS_OPTIONWORKPLAY 2222");
				m_nMidiStatus = MIDI_STATUS_DOWAITRESUMESTART;
			}
			else
			{
				Log.e(LOG_TAG,"MIDI_STATUS_OPTIONWORKPLAY 333");
				if( m_ChantPlayerService != null )
				{
					m_ChantPlayerService.mKeyTempoClickFlag = 0;
				}
			}
		}
		else if( nStatus == MIDI_STATUS_CHORUSPLAY )
		{
			// CHORUSPLAY maps to CHORUSPLAYSTART. Any event code not listed here is ignored.
			m_nMidiStatus = MIDI_STATUS_CHORUSPLAYSTART;
		}
	}

	/**************************************************************************/
	// midi total duration
	public int GetMidiTotalDuration()
	{
		return VEMidiJniMgr.get().GetMidiToTalDuration();
	}

	/**************************************************************************/

	public int GetMidiBodyStartTime()
	{
		return VEMidiJniMgr.get().GetMidiBodyStartTime();
	}

	/**************************************************************************/

	public int OnVETempo( int nVal, int nFileType )
	{
		// The track is paused first (if playing) before the engine tempo changes. It stays paused
		// until OnDoWaitResume.
		OnDoWaitPause();
		return VEMidiJniMgr.get().OnVESetTempo( nVal, nFileType );
	}

	/**************************************************************************/

	public int OnVEKey( int nVal, int nFileType )
	{
		// Same pause-then-change order as OnVETempo, for the key.
		OnDoWaitPause();
		return VEMidiJniMgr.get().OnVESetKey( nVal, nFileType );
	}

	/**************************************************************************/

	public int OnSetChorus( int nChorusVal )
	{
		return VEMidiJniMgr.get().OnVESetChorus( nChorusVal );
	}

	/**************************************************************************/

	public int GetOptVal()
	{
		return VEMidiJniMgr.get().OnVEGetOptionVal();
	}

	/**************************************************************************/

	public int GetChorusDuration()
	{
		return VEMidiJniMgr.get().GetChorusDuration();
	}

	public int GetCurrentMidiTime()
	{
		return VEMidiJniMgr.get().GetCurrentMidiTime();
	}

	// Changing the four parts
	public void SetFourPart( int nVal )
	{
		VEMidiJniMgr.get().SetFourPartVal( nVal );
	}

	public int GetParseType()
	{
		return VEMidiJniMgr.get().GetParseType();
	}

	public void OnMidiRelease()
	{
		VEMidiJniMgr.get().OnVEMidiAllRelease();
	}

	public int OnGetTotalVerse()
	{
		return VEMidiJniMgr.get().GetMidiTotalVerse();
	}

	public int SetOneVersePlay( int nVerse )
	{
		return VEMidiJniMgr.get().SetOneVersePlay( nVerse );
	}

	public int GetMidiDefaultVerse()
	{
		return VEMidiJniMgr.get().GetMidiDefaultVerse();
	}

	public int GetMidiDefaultDuration()
	{
		return VEMidiJniMgr.get().GetMidiDefaultDuration();
	}

	public int GetMidiTotalStep()
	{
		return VEMidiJniMgr.get().GetMidiTotalStep();
	}

	/**************************************************************************/

	class MidiPlayThread extends Thread 
	{
		/**
		 * The engine is started only if a track exists. A nonzero start result resets the status
		 * to STOP.
		 */
		public void run()
		{
			// Attempt to run the wave out.
			if( MidiAudioOut != null )
			{
				try
				{
					if( OnMidiPlayStart() != 0 )
					{
						m_nMidiStatus = MIDI_STATUS_STOP;
					}
				}
				catch (IllegalStateException e)
				{
					Log.i(LOG_TAG,"MidiPlay stop IllegalStateException");
				}
			}
		}

		protected void finalize()throws Throwable
		{
			super.finalize();
		}
	}

	/**************************************************************************/

	// Starts the MIDI engine playback on a daemon thread
	public int OnMidiThreadStart()
	{
		// PLAYWAIT is set before the thread starts, so the engine's PLAY event moves the status to
		// WAVEPLAYSTART. The daemon thread does not keep the process alive, and each call replaces
		// the MidiThread reference with a new thread.
		m_nMidiStatus = MIDI_STATUS_PLAYWAIT;
		MidiThread = new MidiPlayThread();
		MidiThread.setDaemon(true);
		MidiThread.start();

		return 0;
	}
}
