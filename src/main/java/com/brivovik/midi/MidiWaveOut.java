/*
 * Streams synthesized MIDI audio through an AudioTrack subclass, refilling the track each time a
 * playback marker is reached. initBuffer writes a silent buffer and arms a marker at half the
 * native frame count. When the marker is reached, PCMListener runs on a dedicated urgent-audio
 * HandlerThread, pulls m_nBuffNum blocks from VEMidiJniMgr.GetVEMidiData, writes them and re-arms
 * the marker. pause disarms the marker and flushes, OnResume re-arms it and rewrites the last
 * buffer, and deInitAudio releases the track and stops the thread.
 */
package com.brivovik.midi;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import java.util.Arrays;

public class MidiWaveOut extends AudioTrack {
	public static final String LOG_TAG = "MidiWaveOut__";
	private static final String TAG = MidiWaveOut.class.getName();
	private HandlerThread ht = null;
	private Handler h = null;
	private PCMListener PCMLis = null;
	private byte[] m_AudioData = null;
	private byte[] mSrcAudioBuf = null;
	/**
	 * The native call fills this on each block; element 0 is read as the number of valid bytes in
	 * that block, and element 1 is not read here.
	 */
	private final int[] nBuffInfo = new int[2];
	public int m_nBuffNum = 0;
	/**
	 * Size of one block slot in m_AudioData, so the full buffer is m_nBuffSize * m_nBuffNum bytes;
	 * for example, 3 blocks give 98304 bytes.
	 */
	public final int m_nBuffSize = 32768;
	/**
	 * Holds the AudioTrack buffer size in bytes, which PCMListener compares with the byte count of
	 * the last write.
	 */
	public int m_nBuffMaxSize = 0;
	public int m_nMarkVal = 0;
	public int m_nWriteByte = 0;
	public long m_nTime_One = 0;
	public long m_nTime_Two = 0;

	/***
	 * MidiWaveOut class constructor
	 * 
	 * @param nStreamType
	 * @param nSampleRateInHz
	 * @param nChannelConfig
	 *            : AudioFormat.CHANNEL_CONFIGURATION_*
	 * @param nAudioFormat
	 *            : AudioFormat.ENCODING_*
	 * @param nAudioBuffSize
	 * @param nMode
	 *            : AudioTrack.MODE_STATIC or MODE_STREAM
	 * @param nBufNum
	 *            : number of 32768-byte blocks filled per marker
	 * @throws IllegalArgumentException
	 */
	public MidiWaveOut(int nStreamType, int nSampleRateInHz,
			int nChannelConfig, int nAudioFormat, int nAudioBuffSize,
			int nMode, int nBufNum) throws IllegalArgumentException {
		super(nStreamType, nSampleRateInHz, nChannelConfig, nAudioFormat,
				nAudioBuffSize, nMode);

		m_nBuffNum = nBufNum;
		m_nBuffMaxSize = nAudioBuffSize;
		// The marker frame is half the track's native buffer frame count; for example, 8192 frames
		// put the marker at 4096.
		m_nMarkVal = super.getNativeFrameCount() / 2;
		// Marker callbacks are delivered on this thread's looper through h, so refilling runs at
		// urgent audio priority, away from the caller's thread.
		ht = new HandlerThread("audio thread", Process.THREAD_PRIORITY_URGENT_AUDIO);
		ht.start();
		PCMLis = new PCMListener();
		h = new Handler(ht.getLooper());
	}

	public void play() {
		super.play();
	}

	public void stop() {
		super.stop();
		super.flush();
	}

	public void pause() {
		// Position 0 disarms the marker so no refill fires while paused, and flush then drops the
		// queued data.
		setNotificationMarkerPosition(0);
		super.pause();
		super.flush();

	}

	public void OnResume() {
		super.play();
		if (h == null) {
			h = new Handler(ht.getLooper());
		}

		int nRet = setNotificationMarkerPosition(m_nMarkVal);
		if (nRet != SUCCESS) {
			Log.i(LOG_TAG, "setNotificationMarkerPosition Error");
		} else {
			setPlaybackPositionUpdateListener(PCMLis, h);
		}

		// Rewrites the last rendered buffer because pause flushed it; nothing is written if
		// initBuffer has not allocated it yet.
		if (m_AudioData != null) {
			m_nWriteByte = super.write(m_AudioData, 0, m_AudioData.length);
		}
	}
	public void initBuffer(){
		byte bVal = 0;
		if (m_AudioData == null) {
			// Allocated only once, so later calls just zero the existing array and a changed
			// m_nBuffNum does not resize it.
			m_AudioData = new byte[m_nBuffSize * m_nBuffNum];
		}
		Arrays.fill(m_AudioData, bVal);

		if (h == null) {
			h = new Handler(ht.getLooper());
		}

		int nRet = setNotificationMarkerPosition(m_nMarkVal);
		if (nRet != SUCCESS) {
			Log.i(LOG_TAG, "setNotificationMarkerPosition Error");
		} else {
			setPlaybackPositionUpdateListener(PCMLis, h);
		}
		// Primes the track with silence; the marker armed above is what starts the refill cycle in
		// PCMListener.
		m_nWriteByte = super.write(m_AudioData, 0, m_AudioData.length);
	}
	public void SetWriteWaveData(byte[] WaveData){
		super.write(WaveData, 0, WaveData.length);
	}
	public void deInitAudio() {
		super.stop();
		super.flush();
		super.release();

		// After release, the handler thread is quit and joined for at most 2 seconds, and an
		// interrupt during that wait is ignored.
		super.finalize();

		if (ht != null) {
			try {
				ht.quit();
				ht.join(2000);
			} catch (InterruptedException e) {
			}
			ht = null;
		}

		if (h != null) {
			h = null;
		}
		if (PCMLis != null) {
			PCMLis = null;
		}

		if (m_AudioData != null) {
			m_AudioData = null;
		}

		if (mSrcAudioBuf != null) {
			mSrcAudioBuf = null;
		}

	}

	public int GetWavePlayStatus() {
		return (getPlayState());
	}

	private class PCMListener implements OnPlaybackPositionUpdateListener {

		public PCMListener() {

		}

		@Override
		public void onMarkerReached(AudioTrack track) {
			MidiWaveOut MidiOut = (MidiWaveOut) track;
			if (MidiOut.m_AudioData == null) {
				MidiOut.m_AudioData = new byte[m_nBuffNum * m_nBuffSize];
			}

			// Refills when the last write filled the whole track buffer or the track is not
			// paused; for example, with nAudioBuffSize 65536, a paused track whose last write
			// returned 40000 is skipped.
			if (m_nWriteByte == MidiOut.m_nBuffMaxSize
					|| MidiOut.getPlayState() != AudioTrack.PLAYSTATE_PAUSED) {

				// Refill the whole buffer with freshly rendered blocks from the native player; what
				// a short block leaves of its slot stays silent.
				Arrays.fill(MidiOut.m_AudioData, (byte) 0);
				for (int nIndex = 0; nIndex < MidiOut.m_nBuffNum; nIndex++) {
					MidiOut.mSrcAudioBuf = VEMidiJniMgr.get().GetVEMidiData(
							nBuffInfo);
					Log.e(TAG,"BuffInfo : "+MidiOut.nBuffInfo[0]);
					if (MidiOut.mSrcAudioBuf == null) {
						// A null block is replaced by silence the size of one slot.
						MidiOut.mSrcAudioBuf = new byte[m_nBuffSize];
					}
					// Copies nBuffInfo[0] bytes into this block's slot, and arraycopy throws if
					// that count exceeds the source array or the space left in m_AudioData.
					System.arraycopy(MidiOut.mSrcAudioBuf, 0,
							MidiOut.m_AudioData, m_nBuffSize * nIndex,
							MidiOut.nBuffInfo[0]);
					MidiOut.mSrcAudioBuf = null;
				}
				// Logs the milliseconds between consecutive refills.
				MidiOut.m_nTime_Two =System.currentTimeMillis();
				long m_nTime = m_nTime_Two - m_nTime_One;
				Log.e(LOG_TAG, "+++Time calc : "+String.valueOf(m_nTime));
				MidiOut.m_nTime_One =System.currentTimeMillis(); 
				MidiOut.m_nWriteByte = track.write(MidiOut.m_AudioData, 0,
						MidiOut.m_AudioData.length);

				// A negative write result is an AudioTrack error code, in which case the track is
				// stopped and flushed.
				if (MidiOut.m_nWriteByte < 0) {
					try {
						MidiOut.stop();
						MidiOut.flush();
					} catch (IllegalStateException e) {
						throw new IllegalStateException(e);
					}
				}

				if (h == null) {
					h = new Handler(ht.getLooper());
				}
				// The marker is re-armed only while the track is playing or paused, so a stopped
				// track ends the refill cycle.
				switch (track.getPlayState()) {
				case AudioTrack.PLAYSTATE_STOPPED:
					break;
				case AudioTrack.PLAYSTATE_PAUSED:
				case AudioTrack.PLAYSTATE_PLAYING:
					int nRet = setNotificationMarkerPosition(m_nMarkVal);
					if (nRet != SUCCESS) {
						Log.e(LOG_TAG,
								"Error in onMarkerReached: Could not set notification marker");
					} else {

						setPlaybackPositionUpdateListener(MidiOut.PCMLis, h);
					}
					break;

				}

				if (MidiOut.mSrcAudioBuf != null) {
					MidiOut.mSrcAudioBuf = null;
				}
			}
		}

		@Override
		public void onPeriodicNotification(AudioTrack audiotrack) {

		}

	}
}
