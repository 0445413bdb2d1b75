/*
 * Drives the app through its screens as a user would, through a Phone helper that takes text steps
 * such as taps, key presses, list rows, seeks and waits. After the steps it checks the player's
 * static state in PlayerService: the media player's position in ms, the sheet view, the options
 * and the MIDI file rendered for playback. Each test opens a hymn from the hymn list, a playlist,
 * a bookmark, a search or the file explorer, then asserts titles, positions, mute flags, program
 * changes or notifications. Position checks rest on tempo arithmetic: a measure lasts its beats
 * times the microseconds per quarter, divided by the tempo percentage.
 */
package com.brivovik.midi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivovik.activity.PlayerActivity;
import com.brivovik.host.Phone;
import com.brivovik.midi.sheetmusic.MidiFile;
import com.brivovik.midi.sheetmusic.SheetMusic;
import com.brivovik.player.hymnlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The sheet-music player's jobs, from the home screen as the app joins them */
@RunWith(RobolectricTestRunner.class)
public class SheetPlayerTest {

	/**
	 * Created by the first go call, so each test starts its app only when it takes its first step.
	 */
	private Phone phone;

	/** Runs the steps; "ok" closes a notice if one shows (each shows until its OK is pressed once) */
	private void go(String steps) {
		// Lazy start, so helpers such as text or find need at least one go call before them.
		if (phone == null) {
			phone = new Phone().start();
		}
		// Steps are separated by ';'; surrounding spaces are trimmed, and empty pieces such as a
		// trailing ';' are skipped.
		for (String step : steps.split(";")) {
			if (step.trim().equals("ok")) {
				// A notice may or may not show, so "ok" taps btn_ok only when the current dialog
				// has one; otherwise the step does nothing.
				if (phone.dialog() != null && phone.dialog().findViewById(R.id.btn_ok) != null) {
					phone.step("tap btn_ok");
				}
			} else if (step.trim().length() > 0) {
				phone.step(step.trim());
			}
		}
	}

	/** Hymn n of the hymn list: 1 (001.mid: 4/4, verse / chorus / end markers), 2 (002.mid: 3/4, none) */
	private void hymn(int n) {
		// List rows count from zero, so hymn 2 is row 1; the "ok" steps before and after close any
		// notice the list or the player shows.
		go("tap btn_chant_hymn; ok; row list " + (n - 1) + "; ok");
	}

	private String text(String id) {
		return ((TextView) phone.find(id)).getText().toString();
	}

	private int pos() {
		// Reads the static player that PlayerService holds, in milliseconds of the file as it
		// plays, so after a tempo change it counts rendered time.
		return PlayerService.mMediaPlayer.getCurrentPosition();
	}

	private int max() {
		// The seek bar's maximum is the playing file's length in ms, so max() - 300 lands 300 ms
		// before the end.
		return ((SeekBar) phone.find("seekbar")).getMax();
	}

	private PlayerService service() {
		return phone.service(PlayerService.class);
	}

	private byte[] rendered() throws Exception {
		// The app writes the file it plays, with the current options applied, to playing.mid in
		// its files directory; this reads it whole.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "playing.mid");
		byte[] data = new byte[(int) file.length()];
		try (InputStream in = new FileInputStream(file)) {
			in.read(data);
		}
		return data;
	}

	/** The program change of a channel at the start of the rendered file */
	private int program(int channel) throws Exception {
		byte[] d = rendered();
		// Looks for a zero delta followed by a program change status on the channel (0xC0 to
		// 0xCF); the next byte is the program number.
		for (int i = 0; i + 2 < d.length; i++) {
			if (d[i] == 0 && (d[i + 1] & 0xFF) == (0xC0 | channel)) {
				return d[i + 2];
			}
		}
		// -1 when no program change for that channel follows a zero delta.
		return -1;
	}

	/** The first note of the soprano track in the rendered file */
	private int firstNote() throws Exception {
		byte[] d = rendered();
		// ISO-8859-1 maps each byte to one char, so string indices are byte offsets; searching
		// from 15 passes the first track chunk at offset 14, finding the second, and +8 skips its
		// "MTrk" and four length bytes.
		int i = new String(d, "ISO-8859-1").indexOf("MTrk", 15) + 8;
		// 0x90 is note-on on channel 0; the byte after it is the note's key.
		while ((d[i] & 0xFF) != 0x90) {
			i++;
		}
		return d[i + 1];
	}

	private void tapSheet(Point p) {
		SheetMusic sheet = PlayerService.mSheet;
		long now = SystemClock.uptimeMillis();
		// Down and up share one time and point, making a single tap; settle then lets the work the
		// tap posted run.
		sheet.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		sheet.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y, 0));
		phone.settle();
	}

	/** Points on the first staff line that hit a note, one per note, left to right */
	private List<Point> notesOnScreen() {
		SheetMusic sheet = PlayerService.mSheet;
		List<Point> points = new ArrayList<Point>();
		int last = -1;
		// Scans every x on one row a twentieth of the way down; PulseTimeForPoint gives a note's
		// start and end pulses, or null off a note, so a new start pulse marks the next note.
		for (int x = 0; x < sheet.getWidth(); x++) {
			int[] t = sheet.PulseTimeForPoint(new Point(x, sheet.getHeight() / 20));
			if (t != null && t[0] != last) {
				last = t[0];
				// The point is taken three pixels right of where the note first registers, so the
				// tap falls inside it.
				points.add(new Point(x + 3, sheet.getHeight() / 20));
			}
		}
		return points;
	}

	/** After the steps it plays on from the target: at most the steps' real time past it */
	private void assertPlaysOnFrom(int target, String steps) {
		long start = System.currentTimeMillis();
		go(steps);
		// took counts the whole time of the steps, the bound for how far playback can get after
		// restarting from the target.
		long took = System.currentTimeMillis() - start;
		assertTrue(PlayerService.mMediaPlayer.isPlaying());
		// Playback restarted: position lies between the target and the target plus the steps'
		// time, not past the end.
		assertTrue(pos() + " " + target, pos() >= target && pos() <= target + took);
	}

	private void assertScore(String title, int parts) {
		assertEquals(title, text("text_title"));
		LinearLayout linear = (LinearLayout) phone.find("linear");
		// The sheet view must be the first child of the player's layout and laid out with a
		// height.
		assertTrue(linear.getChildAt(0) == PlayerService.mSheet && PlayerService.mSheet.getHeight() > 0);
		// The part count is the number of track names the options hold.
		assertEquals(parts, PlayerService.mOptions.mStrTrackName.length);
	}

	@Test
	public void opensFromHymnListPlaylistBookmarkAndSearch() {
		// a playlist holding hymn 3, then hymn 2 from the list
		go("tap btn_chant_hymn; ok; long list 2; menu 재생목록에 추가; dialog 0; type edit_playlist_title 저녁; dialog ok;"
				+ " row list 1; ok");
		assertScore("2장 영광을 주께 돌리세", 4);
		assertEquals("Soprano", PlayerService.mOptions.mStrTrackName[0]);
		assertEquals(21429, max());
		// a bookmark from the menu
		go("tap btn_menu; tap check_part_bookmark; key BACK; key BACK; key BACK");
		// The first row 0 opens the playlist, the second its only hymn, hymn 3.
		go("tap btn_bookmark; tap linear_playlist; row playlist 0; row playlist 0; ok");
		assertScore("3장 기쁜 노래 부르세", 4);
		go("key BACK; key BACK; key BACK; tap linear_bookmark; row list 0; ok");
		assertScore("2장 영광을 주께 돌리세", 4);
		go("key BACK; key BACK; key BACK; tap btn_search; tap btn_title_search; type edit_search 기쁜 노래; row list 0; ok");
		assertScore("3장 기쁜 노래 부르세", 4);
	}

	@Test
	public void playsPausesAndStopsAtTheEndOrMovesOn() {
		hymn(2);
		// After 600 ms of play the seek bar has passed 300 ms and the sheet's current pulse has
		// moved on.
		go("tap btn_play; wait 600");
		assertTrue(((SeekBar) phone.find("seekbar")).getProgress() > 300 && PlayerService.mMediaPlayer.isPlaying());
		assertTrue(PlayerService.mSheet.getCurrentPluses() > 0);
		go("tap btn_play; wait 300");
		int paused = pos();
		phone.waitMs(300);
		// A second tap paused it: 300 ms later the position has not moved; a third tap plays on.
		assertEquals(paused, pos());
		go("tap btn_play; wait 300");
		assertTrue(pos() > paused + 200);
		// the end: it stops and goes back to the start
		go("seek seekbar " + (max() - 300) + "; wait 700");
		assertFalse(PlayerService.mMediaPlayer.isPlaying());
		assertEquals(0, ((SeekBar) phone.find("seekbar")).getProgress());
		// The elapsed text carries a trailing space.
		assertEquals("0:00 ", text("passduration"));
		// with "next play" on, the next hymn plays
		go("key BACK; key BACK; tap btn_setting; tap check_next; key BACK");
		hymn(2);
		go("tap btn_play; seek seekbar " + (max() - 300) + "; wait 700");
		assertEquals("3장 기쁜 노래 부르세", text("text_title"));
		assertTrue(PlayerService.mMediaPlayer.isPlaying());
		// not from search-all
		go("key BACK; key BACK; tap btn_search; tap btn_title_search; type edit_search 영광; row list 0; ok");
		go("tap btn_play; seek seekbar " + (max() - 300) + "; wait 700");
		assertEquals("2장 영광을 주께 돌리세", text("text_title"));
		assertFalse(PlayerService.mMediaPlayer.isPlaying());
	}

	@Test
	public void aPageMoveReleasesTheOldPlayer() {
		hymn(2);
		MediaPlayer old = PlayerService.mMediaPlayer;
		go("media NEXT");
		assertEquals("3장 기쁜 노래 부르세", text("text_title"));
		// Moving to another page releases the previous MediaPlayer, which reaches the shadow's END
		// state.
		assertEquals(State.END, shadowOf(old).getState());
	}

	@Test
	public void seeksAndMovesByOneMeasure() {
		// 3/4 at 714285 us a quarter: a measure lasts 2142 ms
		hymn(2);
		go("seek seekbar 5000");
		assertEquals(5000, pos());
		assertEquals("0:05 ", text("passduration"));
		go("tap btn_forward");
		// One measure: 5000 + 2142 = 7142; two steps back give 7142 - 2 * 2142 = 2858.
		assertEquals(7142, pos());
		go("tap btn_back; tap btn_back");
		assertEquals(2858, pos());
		// at tempo 120 % a measure lasts 1785 ms
		for (int i = 0; i < 10; i++) {
			go("tap linear_part_tempo_up");
		}
		int at = pos();
		go("tap btn_forward");
		assertEquals(1785, pos() - at, 2);
	}

	@Test
	public void partButtonCyclesThePartsAndTheInstrumentAppliesToIt() throws Exception {
		hymn(2);
		int[] icons = { R.drawable.btn_part_s1, R.drawable.btn_part_s2, R.drawable.btn_part_s3, R.drawable.btn_part_s4,
				R.drawable.btn_part_u_normal };
		// Each tap selects the next part, s1 to s4, then u_normal with no part selected; mute[i]
		// is true only for the selected part, and all four are false on the fifth tap.
		for (int part = 0; part < 5; part++) {
			go("tap btn_part");
			assertEquals(icons[part], shadowOf(phone.find("btn_part").getBackground()).getCreatedFromResId());
			for (int i = 0; i < 4; i++) {
				assertEquals(i == part, PlayerService.mOptions.mute[i]);
			}
		}
		// the second part plays the chosen instrument (piano), the others the accompaniment (organ)
		go("tap btn_part; tap btn_part; tap btn_menu");
		((Spinner) phone.find("spinner_instrument")).setSelection(0);
		phone.settle();
		((Spinner) phone.find("spinner_accompaniment")).setSelection(1);
		phone.settle();
		// Program changes come from the rendered file: channel 1 has program 0 and channels 0 and
		// 3 have 19.
		assertEquals(0, program(1));
		assertEquals(19, program(0));
		assertEquals(19, program(3));
	}

	@Test
	public void verseAndChorusButtons() {
		hymn(2);
		// Hymn 2 has no verse or chorus markers, so both buttons are off; BACK and row 0 open hymn
		// 1, which has them.
		assertFalse(phone.find("btn_verse").isClickable());
		assertFalse(phone.find("btn_part_chorus").isClickable());
		go("key BACK; row list 0");
		assertTrue(phone.find("btn_verse").isClickable() && phone.find("btn_part_chorus").isClickable());
		MidiFile file = PlayerService.mMidiFile;
		// once more: at the end it plays again from the last verse
		go("tap btn_verse; tap btn_play");
		// With once-more on, the end jumps back to the last verse's time in ms and keeps playing.
		assertPlaysOnFrom(file.getMillicSecVerseTime(), "seek seekbar " + (max() - 200) + "; wait 400");
		// chorus: at the end it plays again from the chorus
		go("tap btn_part_chorus");
		assertPlaysOnFrom(file.getMillicSecChorus(), "seek seekbar " + (max() - 200) + "; wait 400");
		// end at the verse
		go("tap btn_play; seek seekbar " + (file.getMillicSecVerseTime() - 300) + "; tap btn_verse; tap btn_verse; tap btn_play; wait 800");
		assertFalse(PlayerService.mMediaPlayer.isPlaying());
		assertEquals(0, pos());
	}

	@Test
	public void loopsForeverAndBetweenTwoNotes() {
		hymn(2);
		go("tap btn_loop; tap btn_play");
		// Endless loop: past the end it plays on from 0.
		assertPlaysOnFrom(0, "seek seekbar " + (max() - 200) + "; wait 400");
		// A-B: tap two notes, confirming each
		go("tap btn_loop");
		List<Point> notes = notesOnScreen();
		// In A-B mode each tapped note needs its dialog confirmed; the second and third notes on
		// the first staff line are the bounds.
		tapSheet(notes.get(1));
		go("dialog ok");
		tapSheet(notes.get(2));
		go("dialog ok; tap btn_play");
		// The loop runs from the first note's start pulse to the second note's end pulse,
		// converted to ms of the file as it plays.
		int start = MidiFile.getMidiCurrentMillicSec(PlayerService.mSheet.PulseTimeForPoint(notes.get(1))[0]);
		int end = MidiFile.getMidiCurrentMillicSec(PlayerService.mSheet.PulseTimeForPoint(notes.get(2))[1]);
		boolean again = false;
		int last = 0;
		// Twenty samples 100 ms apart stay inside the loop, with 150 ms slack for sampling; a
		// position lower than the last shows it wrapped.
		for (int i = 0; i < 20; i++) {
			phone.waitMs(100);
			assertTrue(pos() >= start && pos() <= end + 150);
			again |= pos() < last;
			last = pos();
		}
		assertTrue(again);
	}

	@Test
	public void tempoAndKeyRenderAgainAndKeepThePosition() throws Exception {
		hymn(2);
		go("seek seekbar 6000");
		// The pulse at 6000 ms, kept to check the position after the file is rendered again.
		int pulses = PlayerService.mSheet.getCurrentPluses();
		go("tap linear_part_tempo_up; tap linear_part_tempo_up");
		// Two tempo taps give 104 %, so the rendered tempo is 714285 * 100 / 104 = 686812 us per
		// quarter.
		assertEquals(714285 * 100 / 104, new MidiFile(rendered()).getTime().getTempo());
		assertEquals(MidiFile.getMidiCurrentMillicSec(pulses), pos());
		// The same pulse now falls at 6000 * 100 / 104 = 5769 ms, within 5 ms.
		assertEquals(6000 * 100 / 104, pos(), 5);
		go("tap btn_play; wait 200");
		int first = firstNote();
		go("tap linear_part_key_up");
		// One key tap raises the first soprano note by two semitones, and it keeps playing near
		// where it was.
		assertEquals(first + 2, firstNote());
		assertTrue(PlayerService.mMediaPlayer.isPlaying() && pos() > 5700);
	}

	@Test
	public void menuDialog() {
		hymn(2);
		go("tap btn_menu");
		assertEquals("예제 편곡, 자유 이용", text("text_copyright"));
		go("tap btn_part_zoom_up; tap btn_part_zoom_up");
		// Two zoom taps take the zoom to 1.2.
		assertEquals("1.2", text("text_zoom"));
		go("tap btn_part_sound_up");
		assertEquals("5", text("text_sound"));
		// Sound level 5 on the screen is volume 64 in the options.
		assertEquals(64, PlayerService.mOptions.mSound);
		((Spinner) phone.find("spinner_music_note_type")).setSelection(1);
		phone.settle();
		assertTrue(PlayerService.mOptions.mPlayView);
		go("tap check_part_bookmark; key BACK; key BACK; key BACK; tap btn_bookmark; tap linear_bookmark");
		// The bookmark list shows hymn 2; the same check in its menu then removes it.
		assertTrue(phone.texts().contains("2장"));
		go("row list 0; tap btn_menu; tap check_part_bookmark; key BACK; key BACK; key BACK; tap linear_bookmark");
		assertFalse(phone.texts().contains("2장"));
	}

	@Test
	public void zoomsWhereTheDecimalSeparatorIsAComma() {
		hymn(2);
		Locale locale = Locale.getDefault();
		// Under a German locale, where the decimal separator is a comma, the zoom text still shows
		// a dot; the old locale is restored whatever happens.
		Locale.setDefault(Locale.GERMANY);
		try {
			go("tap btn_menu; tap btn_part_zoom_up");
			assertEquals("1.1", text("text_zoom"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void previousBookmarkFromAHymnPage() {
		// two bookmarks a second apart (their time counts seconds): hymn 2, then hymn 3
		hymn(2);
		// The one-second wait gives the two bookmarks different times; row 2 of the list opens
		// hymn 3.
		go("tap btn_menu; tap check_part_bookmark; key BACK; key BACK; wait 1100; row list 2; ok");
		go("tap btn_menu; tap check_part_bookmark; key BACK; key BACK; key BACK");
		// The bookmark list puts hymn 2 in row 1; PREVIOUS then moves to hymn 3.
		go("tap btn_bookmark; tap linear_bookmark; row list 1; ok");
		assertEquals("2장 영광을 주께 돌리세", text("text_title"));
		go("media PREVIOUS");
		assertEquals("3장 기쁜 노래 부르세", text("text_title"));
	}

	@Test
	public void closesWhenLeftBeforeItsServiceConnects() {
		// the service stops before any screen has connected to it
		Robolectric.buildService(PlayerService.class).create().destroy();
		// with background play on, the player is left (home key) before its service has connected: it closes
		go("tap btn_setting; tap check_background; key BACK");
		// Opens the player straight onto hymn 2 of collection 97, with PLAY_TYPE 1 and STOP set.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("contents_no", "97")
				.putExtra("page_no", "2").putExtra("PLAY_TYPE", 1).putExtra("STOP", true);
		// userLeaving then pause is the home key before the service has connected; with background
		// play on, the player finishes.
		ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).create().start()
				.resume().userLeaving().pause();
		assertTrue(player.get().isFinishing());
		player.stop().destroy();
	}

	@Test
	public void playsInTheBackgroundWithNotificationAndMediaButtons() throws Exception {
		go("tap btn_setting; tap check_background; key BACK");
		hymn(2);
		go("tap btn_play; key BACK");
		NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// With background play on, leaving the player keeps playing and shows one notification.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertTrue(service().isPlaying());
		go("notify btn_noti_play");
		assertFalse(service().isPlaying());
		// The notification's forward starts hymn 3 and plays it; NEXT and rewind move on to hymn 4
		// and back to 3.
		go("notify btn_noti_forward");
		assertTrue(service().isPlaying());
		assertEquals("3장 기쁜 노래 부르세", shown(nm));
		go("media NEXT");
		assertEquals("4장 주의 이름 높이세", shown(nm));
		go("notify btn_noti_rewind");
		assertEquals("3장 기쁜 노래 부르세", shown(nm));
		go("media PLAY_PAUSE");
		assertFalse(service().isPlaying());
		// back to the player from the notification: the position stays through a tempo change
		go("media PLAY_PAUSE; wait 800; media PLAY_PAUSE");
		int at = pos();
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The notification's content intent reopens the player; one tempo step down and one up
		// should land within 60 ms of the paused position.
		n.contentIntent.send();
		phone.settle();
		go("tap linear_part_tempo_down; tap linear_part_tempo_up");
		assertEquals(at, pos(), 60);
		go("tap btn_play; key BACK; notify btn_noti_close");
		// Closing from the notification stops the service and removes the notification.
		assertNull(service());
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	/** The title the notification shows */
	private static String shown(NotificationManager nm) {
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// Builds the notification's RemoteViews into a throwaway parent to read the title it
		// shows.
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		return ((TextView) n.contentView.apply(RuntimeEnvironment.getApplication(), parent)
				.findViewById(R.id.text_noti2_title)).getText().toString();
	}

	@Test
	public void playsAFileChosenInTheExplorer() {
		// MENU opens the file explorer; row 1 holds praise.mid.
		go("key MENU; row list_explorer 1; ok");  // stubs/sdcard/praise.mid
		assertScore("praise.mid", 4);
		// 1440 pulses a measure.
		assertEquals(1440, PlayerService.mMidiFile.getTime().getMeasure());
		go("tap btn_play; wait 300");
		assertTrue(pos() > 100);
	}
}
