/*
 * Stands in for the native synth libVEMidiPlayer behind VEMidiJniMgr's native methods. It renders
 * no sound: it reads the MIDI bytes it is given for their length and markers, hands out blocks of
 * silence as the song advances, and reports to VEMidiJniMgr.MidiStatusCallback as the engine does:
 * 1 when play starts and after a seek, 0 once when the whole song has been handed out, 7 after a
 * key or tempo change while a song is playing, 8 when it goes back to repeat the chorus.
 *
 * The song is read with the markers MidiFile reads: "verse" starts the last verse, "chorus" the
 * chorus, "end" ends the verses (what follows is the ending). The time before the first whole
 * verse is the intro. A part (1 to 4) plays the last verse alone.
 */
package com.brivovik.host;

import com.brivovik.midi.VEMidiJniMgr;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;

@Implements(VEMidiJniMgr.class)
public class ShadowVEMidiJniMgr {

	private static final int STATUS_STOP = 0;
	private static final int STATUS_PLAY = 1;
	private static final int STATUS_OPTIONWORKPLAY = 7;
	private static final int STATUS_CHORUSPLAY = 8;
	/* Speed in % of the tempo steps 0 to 3, slower (type 1) and faster (type 2): the service moves
	 * its clock by -50/-110/-180 and +50/+110/+180 ms each 500 ms for them */
	private static final int[] TEMPO_DOWN = { 100, 90, 78, 64 };
	private static final int[] TEMPO_UP = { 100, 110, 122, 136 };
	private static final int MAX_VERSE = 9;

	@RealObject
	private VEMidiJniMgr mReal;

	private boolean mCallback = false;
	private int mBlockBytes = 32768;
	private double mBlockMs = 32768 * 1000.0 / (44100 * 2 * 2);

	private SmfLength mSong = null;
	private boolean mHasVerse = false;
	private int mIntro = 0;
	private int mVerseLen = 0;
	private int mEnding = 0;
	private int mChorusOffset = -1;
	private int mDefaultVerse = 1;

	private int mVerse = 1;
	private int mPart = 0;
	private int mTempo = 100;
	private int mChorus = 0;
	private double mPos = 0;
	private boolean mStarted = false;
	private boolean mPaused = false;

	@Implementation
	protected int OnSetRootPath(String path) {
		// The synth reads its sound set from gm.cfg there
		return new File(path, "gm.cfg").exists() ? 0 : -1;
	}

	@Implementation
	protected synchronized int OnVESetCallback() {
		mCallback = true;
		return 0;
	}

	/** Format: bits per sample of the 44100 Hz stereo output; total: bytes per block */
	@Implementation
	protected synchronized int OnVEWaveOutDevicInfo_BP(long format, long total) {
		if (format < 8 || total <= 0) {
			return -1;
		}
		mBlockBytes = (int) total;
		mBlockMs = total * 1000.0 / (44100 * 2 * (format / 8));
		return 0;
	}

	@Implementation
	protected synchronized int OnVEMidiDataArray(byte[] data, int len) {
		SmfLength song = data == null ? null : SmfLength.parse(data, len);
		if (song == null) {
			return -6;
		}
		int end = song.markerMs("end");
		if (end <= 0 || end > song.lengthMs) {
			end = song.lengthMs;
		}
		int verse = song.markerMs("verse");
		mHasVerse = verse > 0 && verse < end;
		if (mHasVerse) {
			mVerseLen = end - verse;
			mDefaultVerse = verse / mVerseLen + 1;
			mIntro = verse - (mDefaultVerse - 1) * mVerseLen;
		} else {
			mVerseLen = Math.max(end, 1);
			mDefaultVerse = 1;
			mIntro = 0;
		}
		int chorus = song.markerMs("chorus");
		mChorusOffset = (chorus > 0 && chorus < end) ? ((chorus - mIntro) % mVerseLen + mVerseLen) % mVerseLen : -1;
		mEnding = song.lengthMs - end;
		mSong = song;
		mVerse = mDefaultVerse;
		mChorus = 0;
		mPos = 0;
		mStarted = false;
		return 0;
	}

	@Implementation
	protected int OnVEMidiPlayStart() {
		synchronized (this) {
			if (mSong == null) {
				return -1;
			}
			mStarted = true;
			mPaused = false;
		}
		status(STATUS_PLAY);
		return 0;
	}

	@Implementation
	protected synchronized int OnVEMidiStop() {
		mStarted = false;
		return 0;
	}

	@Implementation
	protected synchronized void OnVEMidiPause(int pause) {
		mPaused = pause != 0;
	}

	/** Stops and rewinds; what was read of the song still answers the default getters */
	@Implementation
	protected synchronized void OnVEMidiAllRelease() {
		mStarted = false;
		mPaused = false;
		mPos = 0;
	}

	@Implementation
	protected int OnVEMidiSeek(long time) {
		synchronized (this) {
			if (mSong == null) {
				return -1;
			}
			mPos = Math.max(0, Math.min(time, total()));
			mStarted = true;
		}
		status(STATUS_PLAY);
		return 0;
	}

	@Implementation
	protected int OnVESetKey(int key, int voiceType) {
		boolean started;
		synchronized (this) {
			if (key < -7 || key > 7) {
				return -1;
			}
			started = mStarted;
		}
		if (started) {
			status(STATUS_OPTIONWORKPLAY);
		}
		return 0;
	}

	/** tempo: step 0 to 3; opt: 0 normal, 1 slower, 2 faster */
	@Implementation
	protected int OnVESetTempo(int tempo, int opt) {
		boolean started;
		synchronized (this) {
			if (tempo < 0 || tempo > 3 || opt < 0 || opt > 2) {
				return -1;
			}
			mTempo = opt == 1 ? TEMPO_DOWN[tempo] : opt == 2 ? TEMPO_UP[tempo] : 100;
			started = mStarted;
		}
		if (started) {
			status(STATUS_OPTIONWORKPLAY);
		}
		return 0;
	}

	/** 1 plays the chorus once more after the last verse */
	@Implementation
	protected synchronized int OnVESetChorus(int degree) {
		if (mSong == null || mChorusOffset < 0 || mPart != 0) {
			return -1;
		}
		mChorus = degree;
		return 0;
	}

	/** Bits: 1 verses to add or drop, 4 a chorus to repeat, 8 four parts to choose */
	@Implementation
	protected synchronized int OnVEGetOptionVal() {
		if (mSong == null) {
			return 0;
		}
		return (mHasVerse ? 1 : 0) | (mChorusOffset >= 0 ? 4 : 0) | (mSong.parts >= 4 ? 8 : 0);
	}

	@Implementation
	protected synchronized void SetFourPartVal(int part) {
		mPart = (part >= 1 && part <= 4) ? part : 0;
	}

	@Implementation
	protected synchronized int SetOneVersePlay(int word) {
		int verse = mVerse + word;
		if (!mHasVerse || mPart != 0 || verse < 1 || verse > MAX_VERSE) {
			return -1;
		}
		mVerse = verse;
		mPos = Math.min(mPos, total());
		return 0;
	}

	@Implementation
	protected synchronized int GetMidiTotalVerse() {
		return mPart != 0 ? 1 : mVerse;
	}

	@Implementation
	protected synchronized int GetMidiDefaultVerse() {
		return mDefaultVerse;
	}

	@Implementation
	protected synchronized int GetMidiDefaultDuration() {
		return mSong == null ? 0 : mSong.lengthMs;
	}

	@Implementation
	protected synchronized int GetMidiToTalDuration() {
		return mSong == null ? 0 : total();
	}

	@Implementation
	protected synchronized int GetMidiBodyStartTime() {
		return mPart != 0 ? 0 : mIntro;
	}

	@Implementation
	protected synchronized int GetChorusDuration() {
		return mChorusOffset < 0 ? 0 : mIntro + (mVerse - 1) * mVerseLen + mChorusOffset;
	}

	@Implementation
	protected synchronized int GetCurrentMidiTime() {
		return (int) mPos;
	}

	/** The next block of the rendered song; info[0] gets its size in bytes */
	@Implementation
	protected byte[] GetVEMidiData(int[] info) {
		int status = -1;
		synchronized (this) {
			if (mStarted && !mPaused) {
				mPos += mBlockMs * mTempo / 100;
				if (mChorus != 0 && mPos >= mIntro + mVerse * mVerseLen) {
					mChorus = 0;
					mPos = GetChorusDuration();
					status = STATUS_CHORUSPLAY;
				} else if (mPos >= total()) {
					mPos = total();
					mStarted = false;
					status = STATUS_STOP;
				}
			}
			info[0] = mBlockBytes;
		}
		status(status);
		return new byte[mBlockBytes];
	}

	private int total() {
		return mPart != 0 ? mVerseLen : mIntro + mVerse * mVerseLen + mEnding;
	}

	/** Called on the thread of the call that caused it, as the engine's callback is */
	private void status(int status) {
		if (status >= 0 && mCallback) {
			mReal.MidiStatusCallback(status);
		}
	}
}
