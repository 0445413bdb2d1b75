package com.brivovik.midi.sheetmusic;

/**
 * @class MidiNote
 * One note of a track: start time and duration in pulses, and the midi note number.
 */
public class MidiNote {
	private int mStartTime;
	private int mNumber;
	private int mDuration;

	MidiNote(int starttime, int number) {
		mStartTime = starttime;
		mNumber = number;
	}

	public int getStartTime() {
		return mStartTime;
	}

	public int getNumber() {
		return mNumber;
	}

	public int getDuration() {
		return mDuration;
	}

	void setEndTime(int endtime) {
		mDuration = Math.max(0, endtime - mStartTime);
	}
}
