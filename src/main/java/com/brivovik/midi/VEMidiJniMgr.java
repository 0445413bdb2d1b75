/*
 * Gives one shared entry point to the native VEMidiPlayer library: a lazily created instance
 * exposes its native methods, and MidiStatusCallback forwards status codes to MidiPlayerMgr. The
 * library is loaded once, when the class is initialised.
 */
package com.brivovik.midi;

import android.util.Log;

public class VEMidiJniMgr {

	public static final String LOG_TAG = "JNIMGR__";
	private static VEMidiJniMgr m_Instance = null;
	
	private VEMidiJniMgr(){
		
	}
	
	public static VEMidiJniMgr get(){
		// Creation is synchronized on the class, so concurrent first calls all receive the same
		// instance.
		synchronized (VEMidiJniMgr.class) {
	         if (m_Instance == null) {
	        	 m_Instance = new VEMidiJniMgr();
	         }
	      }
	      return m_Instance;
	}
	
	public void MidiStatusCallback(int nStatus){
		Log.i(LOG_TAG, "MidiStatusCallback start");
		MidiPlayerMgr.get().MidiStatus(nStatus);
		Log.i(LOG_TAG, "MidiStatusCallback end");
	}
	
	public native int OnVESetCallback();
	public native int OnVEMidiPlayStart();
	public native int OnVEMidiStop();
	public native int OnVEMidiFileOpen(String path);
	public native void OnVEMidiPause(int pause);
	public native void OnVEMidiRelease();
	public native void OnVEMidiAllRelease();
	public native int OnVESetKey(int key, int VoiceType);
	public native void SetMidiInstrument(int inst);
	public native void SetMidiSpreSkip(int skip);
	public native int OnVESetChorus(int degree);
	public native int OnSetRootPath(String path);
	public native int OnVESetTempo(int tempo,int opt);
	public native int OnVEGetOptionVal();	
	public native int GetMidiDefaultDuration();
	public native int OnVEMidiSeek(long time);
	public native void OnVESetVerseType(int verseType);
	public native int OnVEMidiDataArray(byte[] midibyte, int midibyte_Len);
	public native int SetOneVersePlay(int nWord);
	public native void SetFourPartVal(int nFourpart);
	//--------------------------------------------------------------
	public native int OnVEWaveOutDevicInfo_BP(long Format_p,long Toltal_p);
	//--------------------------------------------------------------
	public native int GetMidiTotalVerse();
	public native int GetMidiDefaultVerse();
	public native int GetCurrentMidiTime();
	public native int GetMidiBodyStartTime();
	/**
	 * MidiWaveOut calls this once per 32768-byte block, reads nInfo[0] as the number of valid
	 * bytes in the returned array, and treats a null result as a silent block.
	 */
	public native byte[] GetVEMidiData(int[] nInfo);
	
	public native int GetMidiPlayType();
	public native byte[] GetMidiUsablePart();
	public native int GetMidiTotalStep();
	public native int GetMidiToTalDuration();
	public native int GetChorusDuration();
	public native int GetParseType();
	
	static
	{
		try {
			System.loadLibrary("VEMidiPlayer");
		} 
		catch (UnsatisfiedLinkError error) {
			Log.i(LOG_TAG, "loadLibrary fail");
		}
		
	}
}
