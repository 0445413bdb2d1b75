package com.brivovik.midi;

import static org.junit.Assert.assertEquals;

import android.media.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player state that the engine's callbacks, the buttons and the service's timer share. */
@RunWith(RobolectricTestRunner.class)
public class MidiPlayerMgrTest {

	@Test
	public void engineCallbacksAndButtonsMoveThePlayerState() {
		MidiPlayerMgr.get().MidiMgrRelease();
		MidiPlayerMgr mgr = MidiPlayerMgr.get();

		// the engine's play counts only after a start (or a seek) asked for it
		mgr.MidiStatus(MidiPlayerMgr.MIDI_STATUS_PLAY);
		assertEquals(MidiPlayerMgr.MIDI_STATUS_STOP, mgr.GetMidiPlayerStatus());
		mgr.OnMidiThreadStart();
		assertEquals(MidiPlayerMgr.MIDI_STATUS_PLAYWAIT, mgr.GetMidiPlayerStatus());
		mgr.MidiStatus(MidiPlayerMgr.MIDI_STATUS_PLAY);
		assertEquals(MidiPlayerMgr.MIDI_TIMERSTATUS_WAVEPLAYSTART, mgr.GetMidiPlayerStatus());

		// the timer starts the wave; a pause holds it and a resume plays on
		mgr.OnMidiWavePlay(2);
		assertEquals(MidiPlayerMgr.MIDI_STATUS_PLAY, mgr.GetMidiPlayerStatus());
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, mgr.MidiAudioOut.getPlayState());
		mgr.OnMidiPause();
		assertEquals(MidiPlayerMgr.MIDI_STATUS_PAUSE, mgr.GetMidiPlayerStatus());
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, mgr.MidiAudioOut.getPlayState());
		// a key or tempo change taken while paused leaves it paused
		mgr.MidiStatus(MidiPlayerMgr.MIDI_STATUS_OPTIONWORKPLAY);
		assertEquals(MidiPlayerMgr.MIDI_STATUS_PAUSE, mgr.GetMidiPlayerStatus());
		mgr.OnMidiResume(2);
		assertEquals(MidiPlayerMgr.MIDI_STATUS_PLAY, mgr.GetMidiPlayerStatus());
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, mgr.MidiAudioOut.getPlayState());

		// while playing, it asks the timer to resume the wave, to jump to the chorus, to stop
		mgr.MidiStatus(MidiPlayerMgr.MIDI_STATUS_OPTIONWORKPLAY);
		assertEquals(MidiPlayerMgr.MIDI_STATUS_DOWAITRESUMESTART, mgr.GetMidiPlayerStatus());
		mgr.MidiStatus(MidiPlayerMgr.MIDI_STATUS_CHORUSPLAY);
		assertEquals(MidiPlayerMgr.MIDI_STATUS_CHORUSPLAYSTART, mgr.GetMidiPlayerStatus());
		mgr.MidiStatus(MidiPlayerMgr.MIDI_STATUS_STOP);
		assertEquals(MidiPlayerMgr.MIDI_TIMERSTATUS_WAVESTOPSTART, mgr.GetMidiPlayerStatus());

		mgr.OnMidiHardStop();
		assertEquals(MidiPlayerMgr.MIDI_STATUS_STOP, mgr.GetMidiPlayerStatus());
		// a pause with nothing playing is only noted, and no resume follows it
		mgr.OnMidiPause();
		mgr.OnMidiResume(2);
		assertEquals(MidiPlayerMgr.MIDI_STATUS_PAUSEWAIT, mgr.GetMidiPlayerStatus());
		mgr.OnMidiWaveReleasea();
		mgr.MidiMgrRelease();
	}
}
