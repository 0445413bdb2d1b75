package com.brivovik.midi.sheetmusic;

/**
 * @class TimeSignature
 * The time signature and tempo of a midi file, with the lengths in pulses.
 */
public class TimeSignature {
	private int mNumerator;
	private int mDenominator;
	private int mQuarter;   /* pulses per quarter note */
	private int mMeasure;   /* pulses per measure */
	private int mTempo;     /* microseconds per quarter note */

	TimeSignature(int numerator, int denominator, int quarter, int tempo) {
		if (numerator <= 0 || denominator <= 0) {
			numerator = denominator = 4;
		}
		mNumerator = numerator;
		mDenominator = denominator;
		mQuarter = quarter;
		mTempo = tempo;
		mMeasure = Math.max(1, quarter * 4 * numerator / denominator);
	}

	int getNumerator() {
		return mNumerator;
	}

	int getDenominator() {
		return mDenominator;
	}

	public int getQuarter() {
		return mQuarter;
	}

	public int getMeasure() {
		return mMeasure;
	}

	public int getTempo() {
		return mTempo;
	}
}
