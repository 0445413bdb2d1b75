package com.brivovik.midi.sheetmusic;

/**
 * @class MidiOptions
 * The play settings of a midi file, one entry per part in the arrays.
 * mute[i] marks the selected part: it plays with mInstrument, the other parts with mAccompaniment.
 */
public class MidiOptions {
	public String[] mStrTrackName;  /* name of each part */
	public boolean[] mute;          /* the selected part */
	public boolean[] tracks;        /* parts that play */
	public int tempo = 100;         /* percent of the file's tempo */
	public int transpose = 0;       /* semitones */
	public int mInstrument = 0;     /* GM program of the selected part */
	public int mAccompaniment = 0;  /* GM program of the other parts */
	public int mSound = 127;        /* volume 0..127 */
	public boolean mPlayView = false; /* shade only the selected part */

	public MidiOptions(MidiFile midifile) {
		int count = midifile.getPartType();
		mStrTrackName = new String[count];
		mute = new boolean[count];
		tracks = new boolean[count];
		for (int i = 0; i < count; i++) {
			mStrTrackName[i] = midifile.getPartName(i);
			tracks[i] = true;
		}
	}
}
