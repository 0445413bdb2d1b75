package com.brivovik.midi.sheetmusic;

import java.util.ArrayList;

/**
 * @class ClefMeasures
 * The Clef class is used to store the auto-detected clef
 * for each measure.  A measure can have either
 * a Treble clef, or a Bass clef.  
 */
public class ClefMeasures {
    private ArrayList<Clef> mClefs = null; /* The clef for each measure. */
    /**
     * Must be positive, since GetClef divides by it.
     */
    private int        mMeasure=0;   /* The number of pulses per measure */

    /** Create a Clef for each measure, by taking the average note
     * within the measure.  If the average note is at or above the
     * bottom treble note, use a Treble Clef; if it is at or below the
     * top bass note, use a Bass Clef.
     *
     * If the average note lies in between, then use the main clef.
     * Empty measures keep the previous measure's clef.
     */
    public ClefMeasures(ArrayList<MidiNote> notes, int measurelen) {
        mMeasure = measurelen;
        Clef mainclef, prevclef, clef;
        int nextmeasure, pos;

        mainclef = MainClef(notes);
        prevclef = clef = mainclef;
        nextmeasure = measurelen;
        pos = 0;

        mClefs = new ArrayList<Clef>();
        // Notes must be in ascending start time. Each note is counted in whichever measure the
        // scan has reached.
        while (pos < notes.size()) {
            int sumnotes = 0; 
            int notecount = 0;
            while (pos < notes.size() && notes.get(pos).getStartTime() < nextmeasure) {
                sumnotes += notes.get(pos).getNumber();
                notecount += 1;
                pos++;
            }
            // Avoids division by zero. With sumnotes at 0 the average is 0, which selects the
            // previous clef.
            if (notecount == 0) {
                /* Empty space.  Use the same clef as before */
                notecount = 1;
            }
            int avgnote = sumnotes / notecount;
            // A measure whose notes all have number 0 is also treated as empty.
            if (avgnote == 0) {  /* Empty space, use prev clef */
                clef = prevclef;
            } 
            else if (avgnote >= WhiteNote.BottomTreble.getNumber()) {
                clef = Clef.Treble;
            } 
            else if (avgnote <= WhiteNote.TopBass.getNumber()) {
                clef = Clef.Bass;
            } 
            else {
                // Averages strictly between TopBass and BottomTreble fall back to the main clef,
                // not the previous one.
                clef = mainclef;
            }
            mClefs.add(clef);
            nextmeasure += measurelen;
            prevclef = clef;
        }
        // One extra entry repeats the last clef. With no notes, the list holds only the main clef,
        // Treble.
        mClefs.add(clef);
    }

    /** Return the Clef to use for the given StartTime */
    public Clef GetClef(int starttime) {
        // The index is the measure number, e.g. starttime 1000 with a measure of 480 gives 2.
        // Times past the end use the last clef.
        if ( (starttime/mMeasure) >= mClefs.size() ) {
            return mClefs.get( mClefs.size() - 1 );
        }
        return mClefs.get( starttime/mMeasure );
    }

    /** Calculate the main clef for this list of midi notes. */
    private static Clef MainClef(ArrayList<MidiNote> notes) {
        int middleC = WhiteNote.MiddleC.getNumber();
        int total = 0;
        for (MidiNote m : notes) {
            total += m.getNumber();
        }
        // Checked after summing so that an empty list returns Treble instead of dividing by zero.
        if (notes.size() == 0)
            return Clef.Treble;

        // The integer average is compared with middle C, and a tie goes to Treble.
        if (total/notes.size() >= middleC) 
            return Clef.Treble;
        else 
            return Clef.Bass;
    }
}
