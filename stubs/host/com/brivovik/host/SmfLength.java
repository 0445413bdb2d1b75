/*
 * Stands in for the length reading of the native synth libVEMidiPlayer and of the platform's media
 * player: reads a Standard MIDI File for its tempo map, the time of its last event, its "verse",
 * "chorus" and "end" markers (FF 06) and its number of parts. Used by ShadowVEMidiJniMgr and
 * ShadowMediaPlayer.
 */
package com.brivovik.host;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SmfLength {

	/** Time of the last event (the latest end of track), in ms */
	public final int lengthMs;
	/** Tracks with notes, or the channels with notes of a single track */
	public final int parts;

	private final int mDivision;
	private final List<int[]> mTempos = new ArrayList<int[]>(); /* tick, us per quarter */
	private final Map<String, Integer> mMarkers = new HashMap<String, Integer>();

	/**
	 * @return the parsed file, or null when the first len bytes of data are not a Standard MIDI
	 *         File
	 */
	public static SmfLength parse(byte[] data, int len) {
		try {
			return new SmfLength(data, Math.min(len, data.length));
		} catch (RuntimeException e) {
			return null;
		}
	}

	private SmfLength(byte[] d, int len) {
		if (len < 14 || !id(d, 0).equals("MThd") || int32(d, 4) < 6) {
			throw new IllegalArgumentException();
		}
		int tracks = int16(d, 10);
		mDivision = int16(d, 12);
		if (mDivision == 0) {
			throw new IllegalArgumentException();
		}
		long lastTick = 0;
		int trackParts = 0;
		Set<Integer> channels = new HashSet<Integer>();
		int found = 0;
		int pos = 8 + int32(d, 4);
		while (pos + 8 <= len && found < tracks) {
			int end = pos + 8 + int32(d, pos + 4);
			if (end > len || end < pos + 8) {
				throw new IllegalArgumentException();
			}
			if (!id(d, pos).equals("MTrk")) {
				pos = end;
				continue;
			}
			found++;
			channels.clear();
			long tick = 0;
			int running = 0;
			int p = pos + 8;
			while (p < end) {
				int delta = 0;
				int b;
				do {
					b = d[p++] & 0xFF;
					delta = (delta << 7) | (b & 0x7F);
				} while ((b & 0x80) != 0);
				tick += delta;
				int status = d[p] & 0xFF;
				if (status >= 0x80) {
					p++;
					if (status < 0xF0) {
						running = status;
					}
				} else if (running != 0) {
					status = running;
				} else {
					throw new IllegalArgumentException();
				}
				if (status == 0xFF || status == 0xF0 || status == 0xF7) {
					int type = status == 0xFF ? d[p++] & 0xFF : -1;
					int size = 0;
					do {
						b = d[p++] & 0xFF;
						size = (size << 7) | (b & 0x7F);
					} while ((b & 0x80) != 0);
					if (p + size > end) {
						throw new IllegalArgumentException();
					}
					if (type == 0x51 && size == 3) {
						mTempos.add(new int[] { (int) tick, ((d[p] & 0xFF) << 16) | ((d[p + 1] & 0xFF) << 8) | (d[p + 2] & 0xFF) });
					} else if (type == 0x06) {
						String text = new String(d, p, size, Charset.forName("ISO-8859-1")).trim().toLowerCase();
						if (!mMarkers.containsKey(text)) {
							mMarkers.put(text, (int) tick);
						}
					}
					p += size;
					if (type == 0x2F) {
						break;
					}
				} else if (status > 0xF0) {
					throw new IllegalArgumentException();
				} else {
					int type = status & 0xF0;
					if (type == 0x90 && (d[p + 1] & 0x7F) > 0) {
						channels.add(status & 0x0F);
					}
					p += (type == 0xC0 || type == 0xD0) ? 1 : 2;
				}
			}
			if (p > end) {
				throw new IllegalArgumentException();
			}
			lastTick = Math.max(lastTick, tick);
			trackParts += channels.isEmpty() ? 0 : 1;
			pos = end;
		}
		if (found == 0) {
			throw new IllegalArgumentException();
		}
		parts = tracks == 1 ? channels.size() : trackParts;
		Collections.sort(mTempos, new Comparator<int[]>() {
			public int compare(int[] a, int[] b) {
				return a[0] - b[0];
			}
		});
		lengthMs = ms(lastTick);
	}

	/** Ticks to ms through the tempo map (or the SMPTE frame rate) */
	public int ms(long tick) {
		if ((mDivision & 0x8000) != 0) {
			int fps = -(byte) (mDivision >> 8);
			return (int) (tick * 1000 / (fps * (mDivision & 0xFF)));
		}
		double us = 0;
		long prev = 0;
		int tempo = 500000;
		for (int[] t : mTempos) {
			if (t[0] >= tick) {
				break;
			}
			us += (double) (t[0] - prev) * tempo / mDivision;
			prev = t[0];
			tempo = t[1];
		}
		us += (double) (tick - prev) * tempo / mDivision;
		return (int) Math.round(us / 1000);
	}

	/** Time of the first marker with this text (case ignored), 0 when there is none */
	public int markerMs(String text) {
		Integer tick = mMarkers.get(text);
		return tick == null ? 0 : ms(tick);
	}

	private static String id(byte[] d, int pos) {
		return new String(d, pos, 4, Charset.forName("ISO-8859-1"));
	}

	private static int int16(byte[] d, int pos) {
		return ((d[pos] & 0xFF) << 8) | (d[pos + 1] & 0xFF);
	}

	private static int int32(byte[] d, int pos) {
		return ((d[pos] & 0xFF) << 24) | ((d[pos + 1] & 0xFF) << 16) | ((d[pos + 2] & 0xFF) << 8) | (d[pos + 3] & 0xFF);
	}
}
