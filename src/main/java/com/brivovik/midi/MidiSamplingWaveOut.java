/*
 * AudioTrack that keeps writing a zero-filled buffer and uses a playback marker to time each
 * buffer cycle. The constructor places the marker at half the native frame count and starts a
 * handler thread. initBuffer allocates and zeroes the buffer, arms the marker and listener, and
 * writes the first block. On each marker callback the listener records the interval since the
 * previous one, tracks the largest, reports it once on the fifth callback, writes the buffer again
 * and re-arms the marker. release also ends the handler thread.
 */
package com.brivovik.midi;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import java.util.Arrays;

public class MidiSamplingWaveOut extends AudioTrack
{
	
	private static final String TAG = MidiSamplingWaveOut.class.getName();
	private HandlerThread ht = null;
	private Handler h = null;
	private PCMListener PCMLis = null;

	/**
	 * audio data buffer
	 */
	private byte[] m_AudioData = null;

	/**
	 * set buffer size
	 */
	public int m_nBuffSize = 0;

	/**
	 * mark for Playback
	 */
	public int m_nMarkVal = 0;

	/**
	 * write data size variable
	 */
	public int m_nWriteByte = 0;

	/**
	 * current time for check
	 */
	public long m_nTime_One = 0L;

	/**
	 * after time for check
	 */
	public long m_nTime_Two = 0L;

	private int mSamplingCount = 0;
	private MidiSamplingWaveCallback mMidiSamplingWave = null;
	private long mMidiTimeOut = 0;

	/**
	 * set audio config
	 */
	public MidiSamplingWaveOut(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode, MidiSamplingWaveCallback midiSamplingWave) throws IllegalArgumentException
	{
		super(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);

		m_nBuffSize = bufferSizeInBytes;
		// The marker sits at half the native buffer in frames. For example, 8192 native frames
		// puts it at frame 4096.
		m_nMarkVal = (super.getNativeFrameCount() / 2);
		
		// Marker callbacks are posted to this thread's looper at urgent-audio priority, not to the
		// caller's thread.
		ht = new HandlerThread("audio thread", Process.THREAD_PRIORITY_URGENT_AUDIO);
		ht.start();
		PCMLis = new PCMListener();
		h = new Handler(ht.getLooper());

		mMidiSamplingWave = midiSamplingWave;
	}

	/**
	 * buffer size set
	 */
	public void initBuffer()
	{
		if (m_AudioData == null)
			m_AudioData = new byte[m_nBuffSize*2];
		
		Arrays.fill(m_AudioData, (byte) 0);
		
		if(h == null)
		{
			h = new Handler(ht.getLooper());
		}
		// The listener is registered only if the marker was set.
		if (setNotificationMarkerPosition(m_nMarkVal) != SUCCESS)
		{
			Log.i(TAG, "setNotificationMarkerPosition Error");
		}
		else
		{
			setPlaybackPositionUpdateListener(PCMLis, h);
		}

		m_nWriteByte = super.write(m_AudioData, 0, m_AudioData.length);
	}

	/**
	 * Releasing the track also ends its handler thread.
	 */
	public void release()
	{
		super.release();
		ht.quit();
	}

	/**
	 * PCM Listener class
	 */
	private class PCMListener implements AudioTrack.OnPlaybackPositionUpdateListener
	{
		public PCMListener()
		{
		}

		/**
		 * callback - mark
		 */
		public void onMarkerReached(AudioTrack track)
		{
			MidiSamplingWaveOut MidiOut = (MidiSamplingWaveOut)track;
			MidiOut.m_nTime_Two = System.currentTimeMillis();
			Log.e(TAG, "+++Time calc : " + String.valueOf(m_nTime_Two - m_nTime_One));

			// The first callback (count 0) is left out of the maximum because m_nTime_One still
			// holds its initial 0L there, which would give the whole epoch time as the interval.
			if (mSamplingCount>0 && mMidiTimeOut < m_nTime_Two - m_nTime_One)
				mMidiTimeOut = m_nTime_Two - m_nTime_One;

			// Reported only when the count equals 5. The maximum then covers the intervals of
			// callbacks 1 to 5, and it is never reported again because the count keeps growing.
			if (mSamplingCount==5)
				mMidiSamplingWave.onMidiSamplingWave(mMidiTimeOut);

			// Time check when playing continuously
			MidiOut.m_nTime_One = System.currentTimeMillis();

			MidiOut.m_nWriteByte = track.write(MidiOut.m_AudioData, 0, MidiOut.m_AudioData.length);
			// A negative write result is an error code. The track is then stopped and flushed.
			if(MidiOut.m_nWriteByte<0) 
			{
				try
				{
					MidiOut.stop();
					MidiOut.flush();
				} 
				catch (IllegalStateException e1) 
				{
					Log.e(TAG, ""+e1.getMessage());
				}
			}

			if( h == null )
			{
				h = new Handler(ht.getLooper());
			}

			// The marker is re-armed only while the track is playing or paused. A stopped track
			// gets no further callbacks.
			switch ( track.getPlayState() )
			{
				case PLAYSTATE_PAUSED:
				case PLAYSTATE_PLAYING:
					if (setNotificationMarkerPosition(m_nMarkVal) != SUCCESS) 
					{
						Log.e(TAG, "Error in onMarkerReached: Could not set notification marker");
					}				
					else
					{
						setPlaybackPositionUpdateListener(MidiOut.PCMLis, h);
					}
					break;

			}

			// Incremented last, so the count reads 0 during the first callback.
			++mSamplingCount;
		}

		/**
		 * callback - position
		 */
		public void onPeriodicNotification(AudioTrack track)
		{  

		}
	}
}
