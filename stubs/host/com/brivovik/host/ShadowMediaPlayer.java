/*
 * Stands in for the platform's media player playing the MIDI file PlayerService hands it: the
 * length is read from the file (SmfLength), the position moves with real time while it plays, and
 * at the end the completion listener is called on the player's looper. Robolectric's
 * ShadowMediaPlayer keeps the states and listeners.
 */
package com.brivovik.host;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Timer;
import java.util.TimerTask;

@Implements(MediaPlayer.class)
public class ShadowMediaPlayer extends org.robolectric.shadows.ShadowMediaPlayer {

	private static final Timer CLOCK = new Timer("MediaPlayer clock", true);

	private int mOffset = 0;        /* position in ms when last started, paused or sought */
	private long mStart = -1;       /* System.nanoTime() of the start, -1 while not playing */
	private boolean mAtEnd = false;
	private TimerTask mEnd = null;

	@Override
	@Implementation
	protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
		// Reads at the given offset without moving the caller's file position or closing it
		FileChannel channel = new FileInputStream(fd).getChannel();
		ByteBuffer data = ByteBuffer.allocate((int) Math.min(length, channel.size() - offset));
		while (data.hasRemaining() && channel.read(data, offset + data.position()) > 0) {
		}
		SmfLength song = SmfLength.parse(data.array(), data.position());
		if (song == null) {
			throw new IOException("not a MIDI file");
		}
		DataSource source = DataSource.toDataSource(fd, offset, length);
		MediaInfo info = new MediaInfo(song.lengthMs, 0);
		info.events.clear();
		addMediaInfo(source, info);
		setDataSource(source);
		mOffset = 0;
		mAtEnd = false;
	}

	private int duration() {
		MediaInfo info = getMediaInfo();
		return info == null ? 0 : info.duration;
	}

	private int position() {
		long pos = mOffset;
		if (mStart >= 0) {
			pos += (System.nanoTime() - mStart) / 1000000;
		}
		return (int) Math.min(pos, duration());
	}

	/** Plays on from mOffset; the end is timed on the clock thread and handled on the looper */
	private void resume() {
		mStart = System.nanoTime();
		mEnd = new TimerTask() {
			public void run() {
				final TimerTask task = this;
				getHandler().post(new Runnable() {
					public void run() {
						if (mEnd == task) {
							halt();
							mOffset = duration();
							mAtEnd = true;
							invokeCompletionListener();
						}
					}
				});
			}
		};
		CLOCK.schedule(mEnd, Math.max(0, duration() - mOffset));
	}

	private void halt() {
		mOffset = position();
		mStart = -1;
		if (mEnd != null) {
			mEnd.cancel();
			mEnd = null;
		}
	}

	@Override
	@Implementation
	protected void start() {
		State state = getState();
		if (state == State.PREPARED || state == State.PAUSED || state == State.PLAYBACK_COMPLETED) {
			if (mAtEnd) {
				mOffset = 0;
				mAtEnd = false;
			}
			setState(State.STARTED);
			resume();
		}
	}

	@Override
	@Implementation
	protected void _pause() {
		if (getState() == State.STARTED) {
			halt();
			setState(State.PAUSED);
		}
	}

	@Override
	@Implementation
	protected void _stop() {
		halt();
		mOffset = 0;
		super._stop();
	}

	@Override
	@Implementation
	protected void _reset() {
		halt();
		mOffset = 0;
		mAtEnd = false;
		super._reset();
	}

	@Override
	@Implementation
	protected void _release() {
		halt();
		super._release();
	}

	@Override
	@Implementation
	protected void seekTo(int msec) {
		seekTo(msec, MediaPlayer.SEEK_PREVIOUS_SYNC);
	}

	@Override
	@Implementation
	protected void seekTo(long msec, int mode) {
		State state = getState();
		if (state == State.PREPARED || state == State.STARTED || state == State.PAUSED || state == State.PLAYBACK_COMPLETED) {
			boolean playing = mStart >= 0;
			halt();
			mOffset = (int) Math.max(0, Math.min(msec, duration()));
			mAtEnd = false;
			if (playing) {
				resume();
			}
		}
	}

	@Override
	@Implementation
	protected int getCurrentPosition() {
		return position();
	}

	@Override
	@Implementation
	protected int getDuration() {
		return duration();
	}

	@Override
	@Implementation
	protected boolean isPlaying() {
		return getState() == State.STARTED && position() < duration();
	}
}
