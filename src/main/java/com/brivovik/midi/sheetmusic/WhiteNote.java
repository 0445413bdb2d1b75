package com.brivovik.midi.sheetmusic;

/**
 * @class WhiteNote
 * A note without accidental: letter (C=0 .. B=6) and octave (middle C is in octave 4).
 */
public class WhiteNote {
	private static final int[] PITCH = { 0, 2, 4, 5, 7, 9, 11 };
	private static final int[] LETTER = { 0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6 };

	/** Bottom line of the treble staff, E4 */
	public static final WhiteNote BottomTreble = new WhiteNote(2, 4);
	/** Top line of the bass staff, A3 */
	public static final WhiteNote TopBass = new WhiteNote(5, 3);
	public static final WhiteNote MiddleC = new WhiteNote(0, 4);

	private int mLetter;
	private int mOctave;

	WhiteNote(int letter, int octave) {
		mLetter = letter;
		mOctave = octave;
	}

	/** The midi note number */
	public int getNumber() {
		return (mOctave + 1) * 12 + PITCH[mLetter];
	}

	/** Position on the staff, one step per line or space */
	int getStep() {
		return mOctave * 7 + mLetter;
	}

	/** The white note a midi note is drawn on: black keys go to the letter below (sharp) or above (flat). */
	static WhiteNote fromNumber(int number, boolean flat) {
		int pitch = number % 12;
		int octave = number / 12 - 1;
		int letter = LETTER[pitch];
		if (flat && PITCH[letter] != pitch) {
			letter++;
		}
		return new WhiteNote(letter, octave);
	}

	static boolean isBlack(int number) {
		int pitch = number % 12;
		return PITCH[LETTER[pitch]] != pitch;
	}
}
