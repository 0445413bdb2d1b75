/*
 * Stands in for the audio output behind AudioTrack: plays what is written at the track's rate in
 * real time through a buffer of the track's size (a blocking write waits for room while the track
 * plays), and sends the marker and periodic position events through AudioTrack's own event path
 * when the play head passes them. Robolectric's ShadowAudioTrack does the rest.
 */
package com.brivovik.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;

@Implements(AudioTrack.class)
public class ShadowAudioTrack extends org.robolectric.shadows.ShadowAudioTrack {

	private static final int NATIVE_EVENT_MARKER = 3;
	private static final int NATIVE_EVENT_NEW_POS = 4;

	@RealObject
	private AudioTrack mTrack;

	private int mRate = 0;
	private int mFrameBytes;
	private long mCapacity;

	private double mHead = 0;    /* frames played since the last flush */
	private long mWritten = 0;   /* frames written since the last flush */
	private long mLast = 0;      /* System.nanoTime() the head was last moved at */
	private boolean mPlaying = false;
	private boolean mReleased = false;
	private int mMarker = 0;
	private boolean mMarkerReached = false;
	private int mPeriod = 0;
	private long mNextPeriod = 0;
	private Thread mClock = null;

	private void init() {
		if (mRate == 0) {
			mFrameBytes = mTrack.getFormat().getFrameSizeInBytes();
			mCapacity = native_get_buffer_size_frames();
			mRate = mTrack.getSampleRate();
		}
	}

	/** Moves the head on by the time passed while playing; it stops where the written data ends */
	private void advance() {
		long now = System.nanoTime();
		if (mPlaying) {
			mHead = Math.min(mWritten, mHead + (now - mLast) * (double) mRate / 1e9);
		}
		mLast = now;
	}

	private long millisUntil(long frame) {
		return Math.max(1, (long) Math.ceil((frame - mHead) * 1000 / mRate));
	}

	@Implementation
	protected int native_get_buffer_capacity_frames() {
		return native_get_buffer_size_frames();
	}

	@Implementation
	protected void native_start() {
		init();
		synchronized (this) {
			advance();
			mPlaying = true;
			if (mClock == null) {
				mClock = new Thread(new Runnable() {
					public void run() {
						clock();
					}
				}, "AudioTrack clock");
				mClock.setDaemon(true);
				mClock.start();
			}
			notifyAll();
		}
	}

	@Implementation
	protected synchronized void native_pause() {
		advance();
		mPlaying = false;
		notifyAll();
	}

	@Implementation
	protected synchronized void native_stop() {
		native_pause();
	}

	@Implementation
	public synchronized void native_release() {
		native_pause();
		mReleased = true;
	}

	/** Drops what is not played yet and rewinds the head; only a track that does not play */
	@Override
	@Implementation
	protected synchronized void flush() {
		if (!mPlaying) {
			mHead = 0;
			mWritten = 0;
			mNextPeriod = mPeriod;
		}
	}

	@Override
	@Implementation
	protected synchronized int getPlaybackHeadPosition() {
		advance();
		return (int) mHead;
	}

	@Implementation
	protected synchronized int native_set_marker_pos(int marker) {
		mMarker = marker;
		mMarkerReached = false;
		notifyAll();
		return AudioTrack.SUCCESS;
	}

	@Implementation
	protected synchronized int native_set_pos_update_period(int period) {
		advance();
		mPeriod = period;
		mNextPeriod = (long) mHead + period;
		notifyAll();
		return AudioTrack.SUCCESS;
	}

	/**
	 * Takes what fits in the buffer. A blocking write waits for room while the track plays; a
	 * pause or stop ends the wait, and the bytes taken so far are returned.
	 */
	@Override
	@Implementation
	protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
		init();
		long frames = sizeInBytes / mFrameBytes;
		long done = 0;
		synchronized (this) {
			while (!mReleased) {
				advance();
				long n = Math.min(frames - done, mCapacity - (mWritten - (long) mHead));
				if (n > 0) {
					mWritten += n;
					done += n;
					notifyAll();
				}
				if (done == frames || !isBlocking || !mPlaying) {
					break;
				}
				try {
					wait(millisUntil((long) mHead + Math.min(frames - done, mCapacity)));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		return (int) (done * mFrameBytes);
	}

	/** Runs while the track plays: sends each event when the head reaches it */
	private synchronized void clock() {
		WeakReference<AudioTrack> track = new WeakReference<AudioTrack>(mTrack);
		while (mPlaying && !mReleased) {
			advance();
			int event = 0;
			long wait = 0;
			if (mMarker > 0 && !mMarkerReached) {
				if (mHead >= mMarker) {
					mMarkerReached = true;
					event = NATIVE_EVENT_MARKER;
				} else if (mMarker <= mWritten) {
					wait = millisUntil(mMarker);
				}
			}
			if (event == 0 && mPeriod > 0) {
				if (mHead >= mNextPeriod) {
					mNextPeriod += mPeriod;
					event = NATIVE_EVENT_NEW_POS;
				} else if (mNextPeriod <= mWritten) {
					wait = wait == 0 ? millisUntil(mNextPeriod) : Math.min(wait, millisUntil(mNextPeriod));
				}
			}
			if (event != 0) {
				ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
						ClassParameter.from(Object.class, track), ClassParameter.from(int.class, event),
						ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
						ClassParameter.from(Object.class, null));
				continue;
			}
			try {
				wait(wait);
			} catch (InterruptedException e) {
				break;
			}
		}
		mClock = null;
	}
}
