package com.brivovik.midi.sheetmusic;

/** @class Accid
 * Accid is used to specify whether an AccidSymbol should be drawn as a
 * sharp symbol, a flat symbol, or a natural symbol.  There is some
 * flexibility here.  If you need a sharp symbol for a C Major key,
 * that is musically incorrect.  So unless there's a specific reason,
 * you should just use whatever AccidSymbol is suitable for the current key.
 */
public enum Accid {
    /**
     * None marks a note drawn without an accidental, and the other three name the symbol.
     */
    None,
    Sharp,
    Flat,
    Natural
}
