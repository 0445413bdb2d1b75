/*
 * Parses Standard MIDI File bytes into one event list per track, then builds the parts, note
 * durations, tempo map, time signature, key and marker positions from them, and can write the file
 * back out with play options applied. The constructor reads the chunks and then calls readEvents,
 * which builds every derived table; ChangeSound reuses those tables while it rewrites each stored
 * event. Pulse and millisecond conversions use the tempo map scaled by the tempo percent of the
 * last ChangeSound, and the static mPlaying records which instance that was.
 */
package com.brivovik.midi.sheetmusic;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * @class MidiFile
 * Parses a Standard MIDI File (format 0 or 1) into the notes of each part, and writes it
 * back with the play options applied (ChangeSound).
 *
 * A part is a track with notes; a single track whose notes use several channels gives one
 * part per channel. Marker meta events (FF 06) "verse", "chorus" and "end" mark the start of
 * the last verse, the chorus and the end of the piece.
 */
public class MidiFile {
	/**
	 * Microseconds per quarter note until the first tempo event; 500000 gives 120 quarters per
	 * minute.
	 */
	private static final int DEFAULT_TEMPO = 500000;
	/** The file last written by ChangeSound, the one that plays */
	private static MidiFile mPlaying = null;

	/** One event of a track, kept to write the file again */
	private static class Event {
		/**
		 * Absolute pulse time, the sum of all delta times read so far in the track.
		 */
		int tick;
		/**
		 * Full status byte, taken from running status when the file left it out; 0xFF for meta
		 * events.
		 */
		int status;
		/**
		 * Meta event type, set only when status is 0xFF.
		 */
		int meta;
		/**
		 * The bytes after the status, and after the meta type and length for meta and sysex
		 * events, copied out of the file.
		 */
		byte[] data;
	}

	private int mFormat;
	private int mDivision;
	private ArrayList<ArrayList<Event>> mTracks = new ArrayList<ArrayList<Event>>();
	/**
	 * End pulse of each track, index-aligned with mTracks because readTrack appends one entry for
	 * each track it reads.
	 */
	private ArrayList<Integer> mTrackEnd = new ArrayList<Integer>();
	private ArrayList<ArrayList<MidiNote>> mNotes = new ArrayList<ArrayList<MidiNote>>();
	private ArrayList<String> mPartNames = new ArrayList<String>();
	private int[][] mPartOf;          /* part of each track and channel, -1 for none */
	private boolean[][] mChannels;    /* channels used by each track */
	private String mCopyright = null;
	private TimeSignature mTime;
	/**
	 * Tick and microseconds-per-quarter of every tempo event from all tracks, as parallel arrays
	 * sorted by tick.
	 */
	private int[] mTempoTicks;
	private int[] mTempos;
	/**
	 * Marker positions in pulses; 0 means no verse or chorus marker, and -1 means no end marker
	 * until readEvents sets it to the total length.
	 */
	private int mVerse = 0;
	private int mChorus = 0;
	private int mEnd = -1;
	private int mTotalPulses = 0;
	private boolean mFlatKey = false;
	private int mPlayTempo = 100;     /* tempo percent of the file last written */

	public MidiFile(byte[] data) {
		// The header needs 14 bytes: the 8-byte chunk header plus format, track count and
		// division.
		if (data == null || data.length < 14 || !chunkId(data, 0).equals("MThd")) {
			throw new IllegalArgumentException("Not a MIDI file");
		}
		int headlen = readInt(data, 4);
		mFormat = readShort(data, 8);
		int numtracks = readShort(data, 10);
		mDivision = readShort(data, 12);
		// A division with the top bit set is SMPTE time, which this pulse-based timing cannot use;
		// format 2 is refused as well.
		if (headlen < 6 || mFormat > 1 || mDivision == 0 || (mDivision & 0x8000) != 0) {
			throw new IllegalArgumentException("Unsupported MIDI header");
		}

		BoxedInt pos = new BoxedInt();
		// Chunks start after the header's declared length, so a longer header is skipped rather
		// than misread.
		pos.value = 8 + headlen;
		// Stops at the declared track count or when no full 8-byte chunk header is left; a file
		// holding fewer tracks than it declares is accepted as long as one is found.
		while (pos.value + 8 <= data.length && mTracks.size() < numtracks) {
			String id = chunkId(data, pos.value);
			int len = readInt(data, pos.value + 4);
			pos.value += 8;
			int end = pos.value + len;
			// A length field of 2^31 or more reads as negative; it is rejected, as is any chunk
			// that runs past the data.
			if (len < 0 || end > data.length) {
				throw new IllegalArgumentException("Truncated MIDI chunk");
			}
			// Chunks of any other type are skipped by jumping to their end.
			if (id.equals("MTrk")) {
				mTracks.add(readTrack(data, pos, end));
			}
			// Resetting to the chunk end keeps parsing in step even when readTrack stopped early
			// at an end-of-track event.
			pos.value = end;
		}
		if (mTracks.size() == 0) {
			throw new IllegalArgumentException("No MIDI tracks");
		}
		readEvents();
	}

	private static String chunkId(byte[] data, int pos) {
		if (pos + 4 > data.length) {
			return "";
		}
		// Latin-1 maps each byte to one char, so the four ID bytes compare exactly with ASCII
		// literals.
		return new String(data, pos, 4, Charset.forName("ISO-8859-1"));
	}

	private static int readInt(byte[] data, int pos) {
		return ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16)
				| ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
	}

	private static int readShort(byte[] data, int pos) {
		return ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
	}

	private static int readByte(byte[] data, BoxedInt pos, int end) {
		if (pos.value >= end) {
			throw new IllegalArgumentException("Truncated MIDI track");
		}
		return data[pos.value++] & 0xFF;
	}

	/**
	 * Reads up to four bytes of seven bits each, where a set high bit means more follow; e.g. 0x81
	 * 0x00 gives 128. A fourth byte with the high bit set is rejected, so values stay within 28
	 * bits.
	 */
	private static int readVarlen(byte[] data, BoxedInt pos, int end) {
		int result = 0;
		for (int i = 0; i < 4; i++) {
			int b = readByte(data, pos, end);
			result = (result << 7) | (b & 0x7F);
			if ((b & 0x80) == 0) {
				return result;
			}
		}
		throw new IllegalArgumentException("Bad variable length");
	}

	/** Read the events of one track, with running status. The end of track is kept in mTrackEnd. */
	private ArrayList<Event> readTrack(byte[] data, BoxedInt pos, int end) {
		ArrayList<Event> events = new ArrayList<Event>();
		int tick = 0;
		int running = 0;
		while (pos.value < end) {
			tick += readVarlen(data, pos, end);
			Event e = new Event();
			e.tick = tick;
			// A byte with the high bit set is a new status; otherwise it is the first data byte,
			// and the previous channel status is reused.
			if ((data[pos.value] & 0x80) != 0) {
				e.status = readByte(data, pos, end);
				// Only channel messages set running status, so meta and sysex events in between
				// leave it unchanged.
				if (e.status < 0xF0) {
					running = e.status;
				}
			} else if (running != 0) {
				e.status = running;
			} else {
				throw new IllegalArgumentException("Data byte without status");
			}
			int len;
			if (e.status == 0xFF) {
				e.meta = readByte(data, pos, end);
				len = readVarlen(data, pos, end);
			} else if (e.status == 0xF0 || e.status == 0xF7) {
				len = readVarlen(data, pos, end);
			} else if (e.status >= 0xF0) {
				throw new IllegalArgumentException("Bad status " + e.status);
			} else {
				int type = e.status & 0xF0;
				// Program change and channel pressure carry one data byte, the other channel
				// messages two.
				len = (type == 0xC0 || type == 0xD0) ? 1 : 2;
			}
			if (pos.value + len > end) {
				throw new IllegalArgumentException("Truncated MIDI event");
			}
			e.data = Arrays.copyOfRange(data, pos.value, pos.value + len);
			pos.value += len;
			// The end-of-track meta is not stored; its tick becomes the track end, and ChangeSound
			// writes a new one.
			if (e.status == 0xFF && e.meta == 0x2F) {
				break;
			}
			events.add(e);
		}
		// If the chunk ends without an end-of-track event, the last event's tick serves as the
		// end.
		mTrackEnd.add(tick);
		return events;
	}

	/** Collect the notes, names, tempos, time signature and markers of all tracks */
	private void readEvents() {
		int count = mTracks.size();
		mPartOf = new int[count][16];
		mChannels = new boolean[count][16];
		ArrayList<ArrayList<MidiNote>> trackNotes = new ArrayList<ArrayList<MidiNote>>();
		ArrayList<ArrayList<MidiNote>[]> channelNotes = new ArrayList<ArrayList<MidiNote>[]>();
		ArrayList<int[]> tempos = new ArrayList<int[]>();
		String[] names = new String[count];
		int numerator = 4, denominator = 4;
		boolean hasTime = false, hasKey = false;

		for (int t = 0; t < count; t++) {
			ArrayList<MidiNote> notes = new ArrayList<MidiNote>();
			ArrayList<MidiNote>[] bychannel = new ArrayList[16];
			// Open notes by channel and key (channel * 128 + key), each a queue, so repeated
			// note-ons of one key close in first-in, first-out order.
			LinkedList<MidiNote>[] open = new LinkedList[16 * 128];
			for (Event e : mTracks.get(t)) {
				if (e.status == 0xFF) {
					if (e.meta == 0x03 && names[t] == null) {
						names[t] = decode(e.data);
					} else if (e.meta == 0x02 && mCopyright == null) {
						mCopyright = decode(e.data);
					} else if (e.meta == 0x51 && e.data.length == 3) {
						tempos.add(new int[] { e.tick,
								((e.data[0] & 0xFF) << 16) | ((e.data[1] & 0xFF) << 8) | (e.data[2] & 0xFF) });
					} else if (e.meta == 0x58 && e.data.length >= 2 && !hasTime) {
						hasTime = true;
						numerator = e.data[0] & 0xFF;
						// The file stores the denominator as a power of two, e.g. 3 gives 8, with
						// the exponent capped at 6.
						denominator = 1 << Math.min(e.data[1] & 0xFF, 6);
					} else if (e.meta == 0x59 && e.data.length >= 1 && !hasKey) {
						hasKey = true;
						// A negative sharps-or-flats count means a flat key, which decides how
						// black keys are spelled on the sheet.
						mFlatKey = e.data[0] < 0;
					} else if (e.meta == 0x06) {
						String text = decode(e.data);
						// Each marker keeps its first occurrence; decode has already trimmed the
						// text, and the match ignores case.
						if (text.equalsIgnoreCase("verse") && mVerse == 0) {
							mVerse = e.tick;
						} else if (text.equalsIgnoreCase("chorus") && mChorus == 0) {
							mChorus = e.tick;
						} else if (text.equalsIgnoreCase("end") && mEnd < 0) {
							mEnd = e.tick;
						}
					}
					continue;
				}
				if (e.status >= 0xF0) {
					continue;
				}
				int channel = e.status & 0x0F;
				int type = e.status & 0xF0;
				// Any channel message marks its channel used, even one without notes, so
				// ChangeSound sets volume and program there too.
				mChannels[t][channel] = true;
				if (type != 0x80 && type != 0x90) {
					continue;
				}
				int key = channel * 128 + e.data[0];
				// A note-on with velocity 0 counts as a note-off, as the MIDI standard allows.
				if (type == 0x90 && e.data[1] > 0) {
					MidiNote note = new MidiNote(e.tick, e.data[0]);
					notes.add(note);
					if (bychannel[channel] == null) {
						bychannel[channel] = new ArrayList<MidiNote>();
					}
					bychannel[channel].add(note);
					if (open[key] == null) {
						open[key] = new LinkedList<MidiNote>();
					}
					open[key].add(note);
				} else if (open[key] != null && !open[key].isEmpty()) {
					// A note-off with no open note of that key is ignored.
					open[key].removeFirst().setEndTime(e.tick);
				}
			}
			// Notes still open at the end of the track last until the track end.
			for (LinkedList<MidiNote> list : open) {
				while (list != null && !list.isEmpty()) {
					list.removeFirst().setEndTime(mTrackEnd.get(t));
				}
			}
			trackNotes.add(notes);
			channelNotes.add(bychannel);
			mTotalPulses = Math.max(mTotalPulses, mTrackEnd.get(t));
		}

		for (int t = 0; t < count; t++) {
			// Starts with no part on any channel; tracks without notes, and the note-less channels
			// of a split track, keep -1.
			Arrays.fill(mPartOf[t], -1);
			int channels = 0;
			for (int c = 0; c < 16; c++) {
				// Counts only channels that have notes; channels with just controller or program
				// events do not count.
				channels += channelNotes.get(t)[c] != null ? 1 : 0;
			}
			String name = names[t];
			// Parts are numbered in track order, and within a single split track in channel order,
			// so each index matches its entry in mNotes and mPartNames.
			if (count == 1 && channels > 1) {
				/* One track with several channels: a part per channel */
				for (int c = 0; c < 16; c++) {
					if (channelNotes.get(t)[c] == null) {
						continue;
					}
					mPartOf[t][c] = mNotes.size();
					mNotes.add(channelNotes.get(t)[c]);
					mPartNames.add(name != null ? name + " " + (c + 1) : "파트 " + mNotes.size());
				}
			} else if (channels > 0) {
				// Every channel of the track maps to its one part, so ChangeSound finds the part
				// from any channel message.
				Arrays.fill(mPartOf[t], mNotes.size());
				mNotes.add(trackNotes.get(t));
				mPartNames.add(name != null && name.length() > 0 ? name : "파트 " + mNotes.size());
			}
		}

		mTempoTicks = new int[tempos.size()];
		mTempos = new int[tempos.size()];
		// Tempo events from several tracks are merged into one map ordered by tick, which
		// pulsesToMillicSec walks in order.
		Collections.sort(tempos, new Comparator<int[]>() {
			public int compare(int[] a, int[] b) {
				return a[0] - b[0];
			}
		});
		for (int i = 0; i < tempos.size(); i++) {
			mTempoTicks[i] = tempos.get(i)[0];
			mTempos[i] = tempos.get(i)[1];
		}
		// The tempo in force at pulse 0 goes to the time signature; without a tempo event at tick
		// 0 the default applies.
		int tempo = (mTempoTicks.length > 0 && mTempoTicks[0] == 0) ? mTempos[0] : DEFAULT_TEMPO;
		mTime = new TimeSignature(numerator, denominator, mDivision, tempo);
		// With no end marker, the end is the longest track's end pulse.
		if (mEnd < 0) {
			mEnd = mTotalPulses;
		}
	}

	/** Text of a meta event: UTF-8, or else the Korean code page */
	private static String decode(byte[] data) {
		try {
			// The strict decoder throws on bytes that are not valid UTF-8 instead of replacing
			// them, and that exception triggers the fallback.
			return Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(data)).toString().trim();
		} catch (CharacterCodingException e) {
			try {
				return new String(data, "EUC-KR").trim();
			} catch (UnsupportedEncodingException ex) {
				// Reached only if the platform lacks EUC-KR; Latin-1 decodes any bytes.
				return new String(data, Charset.forName("ISO-8859-1")).trim();
			}
		}
	}

	public String getMidiCopyight() {
		return mCopyright;
	}

	public TimeSignature getTime() {
		return mTime;
	}

	/** True when there is more than one part to choose from */
	public boolean getIsPart() {
		return mNotes.size() > 1;
	}

	/** The number of parts */
	public int getPartType() {
		return mNotes.size();
	}

	String getPartName(int part) {
		return mPartNames.get(part);
	}

	ArrayList<MidiNote> getNotes(int part) {
		return mNotes.get(part);
	}

	int getTotalPulses() {
		return mTotalPulses;
	}

	boolean isFlatKey() {
		return mFlatKey;
	}

	/** Pulses of the "verse" marker, 0 if none */
	public int getPulsesVerseTime() {
		return mVerse;
	}

	/** Pulses of the "chorus" marker, 0 if none */
	public int getPulsesChorus() {
		return mChorus;
	}

	public int getMillicSecVerseTime() {
		return pulsesToMillicSec(mVerse);
	}

	public int getMillicSecChorus() {
		return pulsesToMillicSec(mChorus);
	}

	/** The "end" marker, or the end of the piece, in ms of the played file */
	public int getMillicSecEndTime() {
		return pulsesToMillicSec(mEnd);
	}

	/** Pulses to ms in the file that plays, i.e. the one ChangeSound wrote last */
	public static int getMidiCurrentMillicSec(int pulses) {
		// Returns 0 before any ChangeSound, or after the playing file's remove.
		MidiFile file = mPlaying;
		if (file == null) {
			return 0;
		}
		return file.pulsesToMillicSec(pulses);
	}

	/** The tempo as ChangeSound writes it: scaled by the tempo percent */
	private int playTempo(int tempo) {
		// A tempo is microseconds per quarter, so a higher percent makes it smaller; e.g. 500000
		// at 200 percent gives 250000. The cap keeps it within the three bytes of a tempo event.
		return (int) Math.min(0xFFFFFF, (long) tempo * 100 / mPlayTempo);
	}

	/**
	 * Sums each tempo segment's pulses times its scaled microseconds per quarter, then divides by
	 * pulses per quarter and 1000. E.g. division 480 and no tempo events at 100 percent: 960
	 * pulses give 960 * 500000 / 480000 = 1000 ms, and at 50 percent 2000 ms.
	 */
	int pulsesToMillicSec(int pulses) {
		long sum = 0;
		int prev = 0;
		long tempo = playTempo(DEFAULT_TEMPO);
		// Only tempo changes before the target pulse are applied, so a change exactly at the
		// target does not affect it.
		for (int i = 0; i < mTempoTicks.length && mTempoTicks[i] < pulses; i++) {
			sum += (mTempoTicks[i] - prev) * tempo;
			prev = mTempoTicks[i];
			tempo = playTempo(mTempos[i]);
		}
		sum += (pulses - prev) * tempo;
		return (int) (sum / (mDivision * 1000L));
	}

	/** The last pulse that plays at the given ms of the played file */
	int millicSecToPulses(int msec) {
		if (msec <= 0) {
			return 0;
		}
		// Doubles the upper bound until it lies past msec, capped at 2^28 pulses, then binary
		// searches for the largest pulse whose time is at most msec; this relies on time never
		// decreasing as pulses grow.
		int low = 0, high = Math.max(1, mTotalPulses);
		while (pulsesToMillicSec(high) <= msec && high < (1 << 28)) {
			high *= 2;
		}
		while (high - low > 1) {
			int mid = (low + high) >>> 1;
			if (pulsesToMillicSec(mid) <= msec) {
				low = mid;
			} else {
				high = mid;
			}
		}
		return low;
	}

	/**
	 * Write a playable midi file with the options applied: tempo percent, transpose, volume,
	 * the instrument of the selected part and the accompaniment of the others.
	 */
	public void ChangeSound(FileOutputStream destfile, MidiOptions options) throws IOException {
		// The percent and mPlaying are set first, so the millisecond getters match the file being
		// written.
		mPlayTempo = options.tempo > 0 ? options.tempo : 100;
		mPlaying = this;
		// True when some part is selected; only then are program changes written or replaced.
		boolean selected = false;
		for (boolean m : options.mute) {
			selected |= m;
		}
		int volume = Math.max(0, Math.min(127, options.mSound));
		int[][] outchannel = channelMap();
		// Without a tempo event at tick 0, track 0 gets a scaled default tempo so the tempo
		// percent applies from the start.
		boolean tempoAtStart = mTempoTicks.length > 0 && mTempoTicks[0] == 0;

		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// Header length 6, followed by the original format, track count and division; only the low
		// byte of the format is needed, since it is 0 or 1.
		file.write(new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, (byte) mFormat,
				(byte) (mTracks.size() >> 8), (byte) mTracks.size(),
				(byte) (mDivision >> 8), (byte) mDivision });
		for (int t = 0; t < mTracks.size(); t++) {
			ByteArrayOutputStream track = new ByteArrayOutputStream();
			if (t == 0 && !tempoAtStart) {
				writeEvent(track, 0, 0xFF, 0x51, tempoBytes(playTempo(DEFAULT_TEMPO)));
			}
			// Each used channel starts with a volume controller (controller 7) at tick 0 and, if a
			// part is selected, a program change; channel 9, percussion in General MIDI, keeps its
			// program.
			for (int c = 0; c < 16; c++) {
				if (!mChannels[t][c]) {
					continue;
				}
				int out = outchannel[t][c];
				writeEvent(track, 0, 0xB0 | out, 0, new byte[] { 7, (byte) volume });
				if (selected && out != 9) {
					writeEvent(track, 0, 0xC0 | out, 0, new byte[] { (byte) program(options, t, c) });
				}
			}
			// prev advances only for written events, so a skipped note's time folds into the next
			// delta and later events keep their ticks.
			int prev = 0;
			for (Event e : mTracks.get(t)) {
				byte[] data = e.data;
				int status = e.status;
				if (status < 0xF0) {
					int channel = status & 0x0F;
					int type = status & 0xF0;
					int part = mPartOf[t][channel];
					if (type == 0x80 || type == 0x90) {
						// Both note-ons and note-offs of a part that should not play are dropped,
						// so no note is left hanging.
						if (part >= 0 && part < options.tracks.length && !options.tracks[part]) {
							continue;
						}
						// On channel 9, key numbers pick drum sounds, so it is not transposed;
						// other keys are clamped to 0..127.
						if (channel != 9) {
							int number = Math.max(0, Math.min(127, data[0] + options.transpose));
							data = new byte[] { (byte) number, data[1] };
						}
					} else if (type == 0xC0 && selected && outchannel[t][channel] != 9) {
						data = new byte[] { (byte) program(options, t, channel) };
					} else if (type == 0xB0 && data[0] == 7) {
						// Volume controllers in the file are scaled by the chosen volume; e.g. 100
						// at volume 64 becomes 100 * 64 / 127 = 50.
						data = new byte[] { 7, (byte) (data[1] * volume / 127) };
					}
					// Every channel message moves to its mapped output channel.
					status = type | outchannel[t][channel];
				} else if (status == 0xFF && e.meta == 0x51 && data.length == 3) {
					int tempo = ((data[0] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
					data = tempoBytes(playTempo(tempo));
				}
				writeEvent(track, e.tick - prev, status, e.meta, data);
				prev = e.tick;
			}
			// A new end-of-track event at the original track end; max keeps the delta from going
			// negative.
			writeEvent(track, Math.max(0, mTrackEnd.get(t) - prev), 0xFF, 0x2F, new byte[0]);

			int len = track.size();
			file.write(new byte[] { 'M', 'T', 'r', 'k', (byte) (len >> 24), (byte) (len >> 16),
					(byte) (len >> 8), (byte) len });
			track.writeTo(file);
		}
		// The file is built in memory and written in one call; destfile is flushed but left open
		// for the caller.
		destfile.write(file.toByteArray());
		destfile.flush();
	}

	/** The selected part plays the instrument, the others the accompaniment */
	private int program(MidiOptions options, int track, int channel) {
		int part = mPartOf[track][channel];
		// A part counts as selected when its mute entry is true; channels with no part get the
		// accompaniment.
		boolean mine = part >= 0 && part < options.mute.length && options.mute[part];
		return (mine ? options.mInstrument : options.mAccompaniment) & 0x7F;
	}

	private static byte[] tempoBytes(int tempo) {
		return new byte[] { (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo };
	}

	private static void writeVarlen(ByteArrayOutputStream out, int value) {
		int shift = 21;
		// Finds the highest nonzero 7-bit group, then writes the groups from high to low with the
		// continuation bit on all but the last; e.g. 128 gives 0x81 0x00, and 0 gives a single
		// 0x00.
		while (shift > 0 && (value >> shift) == 0) {
			shift -= 7;
		}
		for (; shift > 0; shift -= 7) {
			out.write(((value >> shift) & 0x7F) | 0x80);
		}
		out.write(value & 0x7F);
	}

	private static void writeEvent(ByteArrayOutputStream out, int delta, int status, int meta, byte[] data) {
		writeVarlen(out, delta);
		out.write(status);
		if (status == 0xFF) {
			out.write(meta);
		}
		// Meta and sysex events carry a length and channel messages do not; running status is
		// never used when writing.
		if (status >= 0xF0) {
			writeVarlen(out, data.length);
		}
		out.write(data, 0, data.length);
	}

	/**
	 * The channel each track's channel plays on. Parts in different tracks sharing a channel get
	 * a free channel each, so that each part can have its own instrument.
	 */
	private int[][] channelMap() {
		int[][] map = new int[mTracks.size()][16];
		// used marks channels that any track uses; taken marks channels already claimed by a part.
		boolean[] used = new boolean[16];
		boolean[] taken = new boolean[16];
		for (int t = 0; t < mTracks.size(); t++) {
			for (int c = 0; c < 16; c++) {
				used[c] |= mChannels[t][c];
			}
		}
		for (int t = 0; t < mTracks.size(); t++) {
			for (int c = 0; c < 16; c++) {
				map[t][c] = c;
				// Channel 9, channels without a part, and the first part to use each channel keep
				// their number.
				if (!mChannels[t][c] || c == 9 || mPartOf[t][c] < 0) {
					continue;
				}
				if (!taken[c]) {
					taken[c] = true;
					continue;
				}
				// A later part on a taken channel moves to the first channel that no track uses
				// and no part has claimed, skipping 9; e.g. parts in tracks 0 and 1 both on
				// channel 0, with channels 0 and 1 used, send track 1 to channel 2. With no free
				// channel it keeps its own.
				for (int f = 0; f < 16; f++) {
					if (f != 9 && !used[f] && !taken[f]) {
						map[t][c] = f;
						taken[f] = true;
						break;
					}
				}
			}
		}
		return map;
	}

	/**
	 * Afterwards getPartType returns 0, and getMidiCurrentMillicSec returns 0 if this was the
	 * playing file.
	 */
	public void remove() {
		if (mPlaying == this) {
			mPlaying = null;
		}
		mTracks.clear();
		mNotes.clear();
		mPartNames.clear();
	}
}
