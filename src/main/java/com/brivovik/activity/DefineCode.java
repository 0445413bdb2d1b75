/*
 * Shared constants: the external storage root as an absolute path, read once when the class loads,
 * a mutable project type with its two defined values, and version code and byte size pairs for
 * expansion files.
 */
package com.brivovik.activity;

import android.os.Environment;

public final class DefineCode {
	public static final String strExtStore = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	//project
	public static int PROJECT_TYPE = 0;
	public static final int PROJECT_DEFAULT = 0;
	public static final int PROJECT_INNODIGITAL = 1;
	
	//project sub type
	public static final int PROJECT_CHANT_MIDI_SUB_TYPE = 0;
	
	public static final int EXPANSION_OLDCHANT_FILE_VERCODE = 9;
	public static final long EXPANSION_OLDCHANT_FILE_SIZE = 37099924;
	
	public static final int EXPANSION_NEWCHANT_FILE_VERCODE = 26;
	public static final long EXPANSION_NEWCHANT_FILE_SIZE = 31720717;
	public static final int EXPANSION_FILE_VERCODE = 26;
	public static final long EXPANSION_FILE_SIZE = 31720717;
}
