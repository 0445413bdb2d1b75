package com.brivovik.midi.sheetmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The rules the sheet player rests on: reading and writing MIDI, time, clefs, the drawn score */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MidiFileTest {

	/** A track from (delta, status, data...) events, ended */
	private static byte[] track(int... events) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b : events) {
			out.write(b);
		}
		out.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 }, 0, 4);
		byte[] body = out.toByteArray();
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		t.write(new byte[] { 'M', 'T', 'r', 'k', 0, 0, (byte) (body.length >> 8), (byte) body.length }, 0, 8);
		t.write(body, 0, body.length);
		return t.toByteArray();
	}

	private static byte[] smf(byte[]... tracks) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, (byte) tracks.length, 0x01, (byte) 0xE0 }, 0, 14);
		for (byte[] t : tracks) {
			out.write(t, 0, t.length);
		}
		return out.toByteArray();
	}

	/** A meta text event after the given delta bytes (0 when none) */
	private static int[] text(int type, String s) {
		int[] e = new int[3 + s.length()];
		e[0] = 0xFF;
		e[1] = type;
		e[2] = s.length();
		for (int i = 0; i < s.length(); i++) {
			e[3 + i] = s.charAt(i);
		}
		return e;
	}

	private static int[] cat(int[]... parts) {
		int n = 0;
		for (int[] p : parts) {
			n += p.length;
		}
		int[] all = new int[n];
		n = 0;
		for (int[] p : parts) {
			System.arraycopy(p, 0, all, n, p.length);
			n += p.length;
		}
		return all;
	}

	/* 3/4 at 600000 us a quarter; markers "verse" at 960, "chorus" at 1440, "end" at 2880 */
	private static final byte[] HYMN = smf(
			track(cat(new int[] { 0 }, text(0x03, "Hymn"), new int[] { 0 }, text(0x02, "(c) test"), new int[] { 0, 0xFF, 0x58, 4, 3, 2, 24, 8,
					0, 0xFF, 0x51, 3, 0x09, 0x27, 0xC0, 0x87, 0x40 }, text(0x06, "verse"), new int[] { 0x83, 0x60 },
					text(0x06, "Chorus"), new int[] { 0x8B, 0x20 }, text(0x06, "end"))),
			track(cat(new int[] { 0 }, text(0x03, "Soprano"), new int[] { 0, 0xC0, 5, 0, 0x90, 72, 80, 0x83, 0x60, 0x80, 72, 0,
					0, 0x90, 74, 80, 0x83, 0x60, 74, 0 })),
			track(cat(new int[] { 0 }, text(0x03, "Bass"), new int[] { 0, 0x91, 40, 80, 0x87, 0x40, 0x81, 40, 0 })),
			track(0, 0x99, 36, 90, 0x60, 0x89, 36, 0));

	private static MidiFile hymn() {
		return new MidiFile(HYMN);
	}

	private static byte[] render(MidiFile file, MidiOptions options) throws Exception {
		File out = File.createTempFile("render", ".mid");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			file.ChangeSound(stream, options);
		}
		return Files.readAllBytes(out.toPath());
	}

	private static boolean has(byte[] data, int... seq) {
		outer: for (int i = 0; i + seq.length <= data.length; i++) {
			for (int j = 0; j < seq.length; j++) {
				if ((data[i + j] & 0xFF) != seq[j]) {
					continue outer;
				}
			}
			return true;
		}
		return false;
	}

	@Test
	public void readsPartsTimeAndMarkers() {
		MidiFile file = hymn();
		MidiOptions options = new MidiOptions(file);
		assertEquals(3, file.getPartType());
		assertTrue(file.getIsPart());
		assertArrayEquals(new String[] { "Soprano", "Bass", "파트 3" }, options.mStrTrackName);
		assertEquals("(c) test", file.getMidiCopyight());
		assertEquals(1440, file.getTime().getMeasure());
		assertEquals(480, file.getTime().getQuarter());
		assertEquals(600000, file.getTime().getTempo());
		assertEquals(Arrays.asList(72, 74), numbers(file.getNotes(0)));
		assertEquals(480, file.getNotes(0).get(0).getDuration());
		// one track with two channels is two parts
		MidiFile one = new MidiFile(smf(track(0, 0x90, 60, 80, 0x60, 0x91, 48, 80, 0x60, 0x80, 60, 0, 0, 0x81, 48, 0)));
		assertEquals(2, one.getPartType());
		// markers (FF 06), in ms of the file as it plays
		assertEquals(960, file.getPulsesVerseTime());
		assertEquals(1440, file.getPulsesChorus());
		assertEquals(1200, file.getMillicSecVerseTime());
		assertEquals(1800, file.getMillicSecChorus());
		assertEquals(3600, file.getMillicSecEndTime());
		assertEquals(0, one.getPulsesVerseTime() + one.getPulsesChorus());
		for (byte[] bad : new byte[][] { "MThd".getBytes(), Arrays.copyOf(HYMN, HYMN.length - 3),
				smf(track(0, 0x40, 1)) }) {
			try {
				new MidiFile(bad);
				fail();
			} catch (IllegalArgumentException e) {
				// not a MIDI file
			}
		}
	}

	@Test
	public void changeSoundWritesTheOptionsAndTimeFollowsTheTempo() throws Exception {
		MidiFile file = hymn();
		MidiOptions options = new MidiOptions(file);
		options.mute[1] = true; // the bass is the selected part
		options.mInstrument = 19;
		options.mAccompaniment = 73;
		options.tempo = 80;
		options.transpose = 2;
		options.mSound = 64;
		byte[] out = render(file, options);
		MidiFile played = new MidiFile(out);
		assertEquals(750000, played.getTime().getTempo());
		assertEquals(Arrays.asList(74, 76), numbers(played.getNotes(0)));
		assertEquals(Arrays.asList(36), numbers(played.getNotes(2))); // drums keep their keys
		assertTrue(has(out, 0, 0xC1, 19) && has(out, 0, 0xC0, 73) && !has(out, 0, 0xC9));
		assertTrue(has(out, 0, 0xB0, 7, 64));
		// ms of the file that plays: 480 pulses are 600 ms at 100 %, 750 ms at 80 %
		assertEquals(750, MidiFile.getMidiCurrentMillicSec(480));
		assertEquals(480, file.millicSecToPulses(750));
		options.tempo = 100;
		render(file, options);
		assertEquals(600, MidiFile.getMidiCurrentMillicSec(480));
		assertEquals(480, file.millicSecToPulses(600));
	}

	private static ArrayList<Integer> numbers(ArrayList<MidiNote> notes) {
		ArrayList<Integer> n = new ArrayList<Integer>();
		for (MidiNote note : notes) {
			n.add(note.getNumber());
		}
		return n;
	}

	@Test
	public void clefOfEachMeasureFollowsItsNotes() {
		ArrayList<MidiNote> notes = new ArrayList<MidiNote>();
		notes.add(new MidiNote(0, 72));      // high: treble
		notes.add(new MidiNote(480, 40));    // low: bass
		notes.add(new MidiNote(1500, 60));   // between E4 and A3: the main clef (bass, the average is low)
		notes.add(new MidiNote(1600, 62));
		notes.add(new MidiNote(3000, 38));
		ClefMeasures clefs = new ClefMeasures(notes, 480);
		assertEquals(Clef.Treble, clefs.GetClef(0));
		assertEquals(Clef.Bass, clefs.GetClef(480));
		assertEquals(Clef.Bass, clefs.GetClef(960));   // empty: as before
		assertEquals(Clef.Bass, clefs.GetClef(1440));
		assertEquals(Clef.Bass, clefs.GetClef(99999)); // past the end: the last
		// between, after a bass measure: the main clef (treble, the average is high)
		ArrayList<MidiNote> high = new ArrayList<MidiNote>();
		high.add(new MidiNote(0, 40));
		high.add(new MidiNote(480, 61));
		high.add(new MidiNote(960, 80));
		high.add(new MidiNote(961, 80));
		assertEquals(Clef.Bass, new ClefMeasures(high, 480).GetClef(0));
		assertEquals(Clef.Treble, new ClefMeasures(high, 480).GetClef(480));
	}

	@Test
	public void scoreDrawsNotesAtTheirPitchShadesAndFindsThem() {
		// 4/4 at 500000: part 0 E4 then F4 (treble), part 1 C3 (bass), quarters
		MidiFile file = new MidiFile(smf(track(0, 0x90, 64, 80, 0x83, 0x60, 0x80, 64, 0, 0, 0x90, 65, 80, 0x83, 0x60, 0x80, 65, 0),
				track(0, 0x91, 48, 80, 0x83, 0x60, 0x81, 48, 0)));
		MidiOptions options = new MidiOptions(file);
		SheetMusic sheet = new SheetMusic(RuntimeEnvironment.getApplication());
		sheet.init(file, options);
		sheet.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		sheet.layout(0, 0, 320, 400);
		float l = 8 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
		// staff lines of part 0 from 4.5 l, of part 1 from 15.5 l; a note's x is 8 l plus its pulses
		Bitmap b = draw(sheet);
		assertTrue(dark(b, 8 * l, 8.5f * l) && dark(b, 12 * l, 8 * l)); // E4 on the bottom line, F4 the space above
		assertTrue(!dark(b, 12 * l, 7 * l) && !dark(b, 8 * l, 9.5f * l));
		assertTrue(dark(b, 8 * l, 18 * l) && !dark(b, 8 * l, 17 * l)); // C3 in the second space of the bass staff
		assertTrue(dark(b, 20 * l, 4.5f * l) && !blue(b, 20 * l, 4.5f * l));

		assertArrayEquals(new int[] { 480, 960 }, sheet.PulseTimeForPoint(new Point((int) (12 * l), (int) (6 * l))));
		assertArrayEquals(new int[] { 0, 480 }, sheet.PulseTimeForPoint(new Point((int) (8 * l), (int) (17 * l))));
		assertNull(sheet.PulseTimeForPoint(new Point((int) (30 * l), (int) (6 * l))));

		// the notes sounding at 625 ms (pulse 600) are shaded: F4, not E4
		sheet.ShadeNotes(625, -10, Color.rgb(210, 205, 220), true);
		assertEquals(600, sheet.getCurrentPluses());
		b = draw(sheet);
		assertEquals(Color.rgb(210, 205, 220), b.getPixel((int) (11.2f * l), (int) (7.2f * l)));
		assertEquals(Color.WHITE, b.getPixel((int) (7.2f * l), (int) (9.2f * l)));

		// the selected part is drawn in blue
		options.mute[0] = true;
		sheet.createBufferCanvas();
		b = draw(sheet);
		assertTrue(blue(b, 20 * l, 4.5f * l));
		assertTrue(dark(b, 20 * l, 15.5f * l) && !blue(b, 20 * l, 15.5f * l));
	}

	private static Bitmap draw(SheetMusic sheet) {
		Bitmap b = Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888);
		sheet.draw(new Canvas(b));
		return b;
	}

	private static boolean dark(Bitmap b, float x, float y) {
		int c = b.getPixel((int) x, (int) y);
		return Color.red(c) + Color.green(c) + Color.blue(c) < 450;
	}

	private static boolean blue(Bitmap b, float x, float y) {
		int c = b.getPixel((int) x, (int) y);
		return Color.blue(c) - Color.red(c) > 80;
	}
}
