package com.brivovik.midi.sheetmusic;

/**
 * @class Clef
 * Clef is used to specify which clef a Staff should be drawn with -
 * Treble or Bass.
 */
public enum Clef {
    /**
     * ClefMeasures chooses between these two for each measure.
     */
    Treble,
    Bass
}
