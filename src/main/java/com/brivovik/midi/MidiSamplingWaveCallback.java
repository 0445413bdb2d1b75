/*
 * Receives, in milliseconds, the longest marker interval that MidiSamplingWaveOut measured.
 */
package com.brivovik.midi;

public interface MidiSamplingWaveCallback 
{
	void onMidiSamplingWave(long midiTimeOut);
}
