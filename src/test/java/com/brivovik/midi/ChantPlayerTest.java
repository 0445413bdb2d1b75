/*
 * Opens the midi chant player through the app's screens and checks what it shows and does. This
 * covers first-open setup, playback to the end, next play, and the tempo, key, verse and part
 * controls. It also covers bookmarks across hymns and gospel songs, the notification and media
 * buttons, a missing file and the score image download. Playback runs off the main thread, so
 * tests poll with until() before reading views, and ready() waits for the preparation dialog to
 * close. closeApp() destroys the player service and stops the score server after each test, so the
 * process-wide engine does not carry into the next one.
 */
package com.brivovik.midi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivovik.activity.BookmarkActivity;
import com.brivovik.activity.ChantMidiPlayActivity;
import com.brivovik.database.DatabaseHelper;
import com.brivovik.host.Phone;
import com.brivovik.host.ScoreFtpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The chant player as a new user reaches it from the home screen, on the synth and audio stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ChantPlayerTest {

	/**
	 * Set by openHymn or directly by a test; closeApp reads it, and null there means no service to
	 * destroy.
	 */
	private Phone phone;

	/** A new user picks the midi player in the settings (and the given options) and opens hymn row N. */
	private void openHymn(String options, int row) {
		phone = new Phone().start();
		// options is pasted into the step string, so it must be empty or end with "; ".
		phone.steps("tap btn_setting; tap btn_player_type; dialog 0; dialog ok; wait 300; " + options
				+ "key BACK; wait 300; tap btn_chant_hymn; tap btn_ok; row list " + row);
		ready();
	}

	/** Waits for the player's preparation dialog (a modal one) to close. */
	private void ready() {
		until("the player is ready", () -> phone.dialog() == null);
		phone.waitMs(300);
	}

	private void until(String what, BooleanSupplier done) {
		// Polls at most 80 times with 100 ms waits, about 8 seconds, stopping early once done
		// holds.
		for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
			phone.waitMs(100);
		}
		// Checks once more after the loop, so a condition that never held fails with the given
		// message.
		assertTrue(what, done.getAsBoolean());
	}

	private static boolean playing() {
		// Reads the status from the MidiPlayerMgr singleton rather than the screen, so it also
		// holds while no player activity is in front.
		return MidiPlayerMgr.get().GetMidiPlayerStatus() == MidiPlayerMgr.MIDI_STATUS_PLAY;
	}

	private String text(String id) {
		return ((TextView) phone.find(id)).getText().toString();
	}

	private int progress() {
		return ((SeekBar) phone.find("seekslider")).getProgress();
	}

	/** The drawable a view shows as its background, by resource name. */
	private String bg(String id) {
		View v = phone.find(id);
		// getCreatedFromResId gives the resource the drawable was loaded from, returned as its
		// entry name, such as btn_play_xml.
		return v.getResources().getResourceEntryName(shadowOf(v.getBackground()).getCreatedFromResId());
	}

	private View notification() {
		Application app = RuntimeEnvironment.getApplication();
		List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		// Inflates the content view of the last posted notification into a new FrameLayout so its
		// views can be read; null when none is posted.
		return all.isEmpty() ? null : all.get(all.size() - 1).contentView.apply(app, new FrameLayout(app));
	}

	@After
	public void closeApp() {
		// the player's engine and audio outlive a test (they are the process's): the service lets them go
		ServiceController<?> service = phone == null ? null : phone.services.remove(ChantMidiPlayService.class);
		// remove takes the controller out of the Phone's map, so it is destroyed once; tests that
		// never opened the player have none.
		if (service != null) {
			service.destroy();
		}
		// Runs after every test, whether or not that test started the server.
		ScoreFtpServer.stop();
	}

	/** The progress dialogs of the buffer calibration shown so far; none still showing. */
	private static int calibrations() {
		// ShadowDialog keeps every dialog shown so far, so this counts all progress dialogs since
		// the test began; any dialog still open fails the assert.
		int shown = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			shown += d instanceof ProgressDialog ? 1 : 0;
			assertFalse(d.isShowing());
		}
		return shown;
	}

	@Test
	public void firstOpenInstallsTheSynthAndCalibratesOnce() {
		openHymn("", 0);
		assertEquals(ChantMidiPlayActivity.class, phone.current().getClass());
		assertEquals(1, calibrations());
		assertTrue(new File(phone.current().getFilesDir(), "gm.cfg").exists());
		// The first open writes gm.cfg into the files folder and stores a sampling value of at
		// least 2 in a preference file named PREF_MIDI_SAMPLING under the same key.
		assertTrue(phone.current().getSharedPreferences(ChantMidiPlayService.PREF_MIDI_SAMPLING, 0)
				.getInt(ChantMidiPlayService.PREF_MIDI_SAMPLING, 0) >= 2);
		assertEquals("1장 높으신 주를 찬양하세", text("scanfiletitle"));
		// Before playback the remaining time shows hymn 1's full length, 21 seconds.
		assertEquals("-0:21", text("remainduration"));

		phone.steps("key BACK; row list 1");
		ready();
		assertEquals("2장 영광을 주께 돌리세", text("scanfiletitle"));
		// Opening hymn 2 adds no progress dialog, so the calibration ran once.
		assertEquals(1, calibrations());
	}

	@Test
	public void playsPausesResumesAndStopsAtTheEnd() {
		openHymn("", 0);
		phone.steps("tap playbtn");
		until("time runs", () -> progress() > 0);
		// While time runs, the play button shows the pause drawable.
		assertEquals("btn_pause_xml", bg("playbtn"));
		assertFalse("-0:21".equals(text("remainduration")));

		phone.steps("tap playbtn");
		int paused = progress();
		phone.waitMs(1000);
		// After the second tap the bar stays still for a full second.
		assertEquals(paused, progress());
		assertEquals("btn_play_xml", bg("playbtn"));

		phone.steps("tap playbtn");
		until("time runs again", () -> progress() > paused);
		// Seeking to 20000, near hymn 1's length of 20870 in optionsAreAcceptedAndShown, lets the
		// song run out within the wait.
		phone.steps("seek seekslider 20000");
		until("the song ends", () -> "btn_play_xml".equals(bg("playbtn")));
		// At the end, the bar and the passed time return to zero and the same song stays loaded,
		// since next play is off.
		assertEquals(0, progress());
		assertEquals("0:00 ", text("passduration"));
		assertEquals("1장 높으신 주를 찬양하세", text("scanfiletitle"));
	}

	@Test
	public void nextPlayMovesOnToTheNextSong() {
		openHymn("tap check_next; ", 0);
		phone.steps("tap playbtn");
		until("time runs", () -> progress() > 0);
		phone.steps("seek seekslider 20000");
		until("the next song plays", () -> "2장 영광을 주께 돌리세".equals(text("scanfiletitle")) && progress() > 0);
		assertEquals("btn_pause_xml", bg("playbtn"));
		// 21429 is the length of hymn 2 in the bar's units, set when the next song loads.
		assertEquals(21429, ((SeekBar) phone.find("seekslider")).getMax());
	}

	@Test
	public void nextPlayStartsTheNextSongAtTheDefaultTempo() {
		openHymn("tap check_next; ", 0);
		ChantMidiPlayService service = phone.service(ChantMidiPlayService.class);
		phone.steps("tap playbtn");
		until("time runs", () -> progress() > 0);
		phone.steps("tap speedupbtn");
		// mKeyTempoClickFlag returns to 0 once the engine has taken the last tempo or key tap.
		until("the engine took the step", () -> service.mKeyTempoClickFlag == 0);
		phone.steps("seek seekslider 20000");
		until("the next song plays", () -> "2장 영광을 주께 돌리세".equals(text("scanfiletitle")) && progress() > 0);
		// The tempo raised on hymn 1 does not carry over: hymn 2 starts at tempo 0.
		assertEquals("템포 0  키 0  절 1", text("midiinfotxtview"));
		// a slower step from there is one the engine takes, and the song plays on
		phone.steps("tap speeddownbtn");
		assertEquals("템포 -1  키 0  절 1", text("midiinfotxtview"));
		until("the engine took the slower step", () -> service.mKeyTempoClickFlag == 0 && playing());
	}

	@Test
	public void optionsAreAcceptedAndShown() {
		openHymn("", 0);
		phone.steps("tap playbtn");
		until("time runs", () -> progress() > 0);
		SeekBar bar = (SeekBar) phone.find("seekslider");

		phone.steps("tap verseplusbtn");
		assertEquals("템포 0  키 0  절 2", text("midiinfotxtview"));
		assertEquals("절 추가: 1", ShadowToast.getTextOfLatestToast());
		// Adding a verse lengthens the bar past 30000; removing it gives back 20870, one verse of
		// hymn 1.
		assertTrue(bar.getMax() > 30000);
		phone.steps("tap verseminusbtn");
		assertEquals("템포 0  키 0  절 1", text("midiinfotxtview"));
		assertEquals(20870, bar.getMax());

		phone.steps("tap repeatbtn");
		assertEquals("btn_repeat_press_xml", bg("repeatbtn"));
		phone.steps("tap repeatbtn");
		assertEquals("btn_repeat_normal_xml", bg("repeatbtn"));

		// a key or tempo step holds the next one until the engine has taken it
		ChantMidiPlayService service = phone.service(ChantMidiPlayService.class);
		// Each entry is button:expected text; the tempo goes +1, back to 0, then to -1, and the
		// key goes +1 and back, each tap waiting for the flag so none is held.
		for (String step : new String[] { "speedupbtn:템포 1  키 0", "speeddownbtn:템포 0  키 0",
				"speeddownbtn:템포 -1  키 0", "keyupbtn:템포 -1  키 1", "keydownbtn:템포 -1  키 0" }) {
			until("the engine took the step", () -> service.mKeyTempoClickFlag == 0);
			phone.steps("tap " + step.split(":")[0]);
			assertEquals(step.split(":")[1] + "  절 1", text("midiinfotxtview"));
		}
		// After the steps the engine is idle and still playing, so the key and tempo steps did not
		// stop the song.
		until("it plays on", () -> service.mKeyTempoClickFlag == 0 && playing());
		assertEquals("btn_pause_xml", bg("playbtn"));

		// a part stops the song and plays one verse of it
		phone.steps("tap fourpartsel");
		assertEquals("btn_part_s_xml", bg("fourpartsel"));
		assertEquals("btn_play_xml", bg("playbtn"));
		// Choosing the soprano part stops playback and disables adding verses.
		assertFalse(phone.find("verseplusbtn").isEnabled());
		phone.steps("tap playbtn");
		until("the soprano plays", () -> progress() > 0);
		// One verse of the soprano part measures 11087.
		assertEquals(11087, bar.getMax());
		for (String part : new String[] { "a", "t", "b" }) {
			phone.steps("tap fourpartsel");
			assertEquals("btn_part_" + part + "_xml", bg("fourpartsel"));
		}
		phone.steps("tap fourpartsel");
		// The part button cycles through s, a, t and b, then back to all parts, which enables the
		// verse button again.
		assertEquals("btn_part_xml", bg("fourpartsel"));
		assertTrue(phone.find("verseplusbtn").isEnabled());
	}

	@Test
	public void oldHymnsOpenFromSearchAndBookmarksAndLeadToABookmarkedGospelSong() {
		phone = new Phone().start();
		// a gospel song bookmarked in the sheet player
		phone.steps("tap btn_chant_gospel; tap btn_ok; row list 1; tap btn_ok; tap btn_menu; tap check_part_bookmark;"
				+ " wait 1100; key BACK; key BACK; key BACK");
		// an old hymn (99) found by title in the search of all songs
		phone.steps("tap btn_search; tap btn_title_search; type edit_search 거룩; row list 0");
		ready();
		// No player type was chosen in this test, yet old hymn 99 opens in ChantMidiPlayActivity.
		assertEquals(ChantMidiPlayActivity.class, phone.current().getClass());
		assertEquals("1장 거룩하신 주 하나님", text("scanfiletitle"));
		// bookmarkbtn shows btn_bookmark_add while the song has no bookmark and
		// btn_bookmark_cancel once it has one.
		assertEquals("btn_bookmark_add", bg("bookmarkbtn"));
		phone.steps("tap bookmarkbtn");
		assertEquals("btn_bookmark_cancel", bg("bookmarkbtn"));

		phone.steps("key BACK; key BACK; tap btn_bookmark; tap linear_bookmark");
		// The bookmark list holds the new hymn as row 0 and the older gospel song after it.
		assertTrue(phone.texts().contains("1장 거룩하신 주 하나님"));
		assertTrue(phone.texts().contains("나의 길 인도하시네"));
		phone.steps("row list 0");
		ready();
		assertEquals("1장 거룩하신 주 하나님", text("scanfiletitle"));
		// next goes on to the older bookmark
		phone.steps("media NEXT");
		// NEXT walks the bookmark list, crossing into gospel songs, and text_title then shows that
		// category.
		assertEquals("나의 길 인도하시네", text("scanfiletitle"));
		assertEquals("복음성가", text("text_title"));
		assertEquals("btn_bookmark_cancel", bg("bookmarkbtn"));

		// Back on the hymn, bookmarkbtn removes its bookmark, and BACK shows the list without it.
		phone.steps("media PREVIOUS; tap bookmarkbtn");
		assertEquals("1장 거룩하신 주 하나님", text("scanfiletitle"));
		assertEquals("btn_bookmark_add", bg("bookmarkbtn"));
		phone.steps("key BACK");
		assertEquals(BookmarkActivity.class, phone.current().getClass());
		assertFalse(phone.texts().contains("거룩하신"));
		assertTrue(phone.texts().contains("나의 길 인도하시네"));
	}

	@Test
	public void notificationAndMediaButtonsDriveThePlayer() {
		// check_background keeps playback and the notification after the player screen is left.
		openHymn("tap check_background; ", 0);
		phone.steps("tap playbtn; wait 800; key BACK");
		assertTrue(notification() != null);
		assertEquals("1장 높으신 주를 찬양하세", ((TextView) notification().findViewById(
				com.brivovik.player.hymnlite.R.id.text_noti2_title)).getText().toString());

		// Each step gives the action, the title then shown and the notification's play drawable:
		// btn_noti_stop while playing, btn_noti_play while paused.
		String[][] steps = { { "notify btn_noti_forward", "2장 영광을 주께 돌리세", "btn_noti_stop" },
				{ "notify btn_noti_play", "2장 영광을 주께 돌리세", "btn_noti_play" },
				{ "notify btn_noti_play", "2장 영광을 주께 돌리세", "btn_noti_stop" },
				{ "notify btn_noti_rewind", "1장 높으신 주를 찬양하세", "btn_noti_stop" },
				{ "media NEXT", "2장 영광을 주께 돌리세", "btn_noti_stop" },
				{ "media PLAY_PAUSE", "2장 영광을 주께 돌리세", "btn_noti_play" },
				{ "media PREVIOUS", "1장 높으신 주를 찬양하세", "btn_noti_stop" } };
		for (String[] step : steps) {
			phone.steps(step[0]);
			View shown = notification();
			assertEquals(step[0], step[1], ((TextView) shown.findViewById(
					com.brivovik.player.hymnlite.R.id.text_noti2_title)).getText().toString());
			ImageView play = (ImageView) shown.findViewById(com.brivovik.player.hymnlite.R.id.btn_noti_play);
			assertEquals(step[0], step[2], play.getResources().getResourceEntryName(
					shadowOf(play.getDrawable()).getCreatedFromResId()));
			// a song that starts takes a moment before a pause can hold it
			until("it plays", () -> !"btn_noti_stop".equals(step[2]) || playing());
		}
		phone.steps("notify btn_noti_close");
		// The close button ends the service and removes the notification.
		assertNull(phone.service(ChantMidiPlayService.class));
		assertNull(notification());
	}

	@Test
	public void previousAndNextStopAtTheEnds() {
		openHymn("", 0);
		phone.steps("media PREVIOUS");
		// At the first hymn, PREVIOUS shows a toast and stays put; row 7, the last hymn, does the
		// same for NEXT.
		assertEquals("첫 번째 곡입니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("1장 높으신 주를 찬양하세", text("scanfiletitle"));
		phone.steps("key BACK; row list 7");
		ready();
		phone.steps("media NEXT");
		assertEquals("마지막 곡입니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("8장 성령이여 임하소서", text("scanfiletitle"));
	}

	@Test
	public void aPageWhoseFileIsMissingLeavesTheNextPagePlayable() {
		openHymn("", 0);
		// Points page 2 of contents 100 at a file that does not exist while hymn 1 is open.
		DatabaseHelper.getInstance(phone.current()).update("UPDATE VMRCFLPG_T SET filepath = ?"
				+ " WHERE contents_no = ? AND page_no = ?", new String[] { "midi/100/none.mid", "100", "2" });
		phone.steps("media NEXT");
		// NEXT onto page 2 shows the missing-file message; after ok, another NEXT goes on to page
		// 3, which plays.
		assertTrue(phone.texts().contains("MIDI 파일을 찾을 수 없습니다."));
		phone.steps("dialog ok; media NEXT");
		assertEquals("3장 기쁜 노래 부르세", text("scanfiletitle"));
		until("it plays", () -> playing());
		assertEquals(1, phone.service(ChantMidiPlayService.class).mPlaying);
	}

	@Test
	public void scoreImageIsShownOrDownloaded() {
		// The score server serves the download steps below, and closeApp stops it.
		ScoreFtpServer.start();
		// the score server lacks hymn 3's score: the default background with the title, and the retry dialog
		openHymn("", 2);
		assertEquals("3장 기쁜 노래 부르세", text("scanfiletitle"));
		// gifdownbtn shows while the score image is missing.
		assertEquals(View.VISIBLE, phone.find("gifdownbtn").getVisibility());
		phone.steps("tap gifdownbtn");
		assertTrue(phone.texts().contains("다시 시도"));
		phone.steps("dialog cancel");

		// without a network the same dialog; its retry fetches the score once the network is back
		phone.steps("key BACK; row list 0");
		ready();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the app reports no connection; restoring the network before
		// dialog ok lets the retry fetch the score.
		shadowOf(cm).setActiveNetworkInfo(null);
		phone.steps("tap gifdownbtn");
		assertTrue(phone.texts().contains("네트워크에 연결되어 있지 않습니다"));
		shadowOf(cm).setActiveNetworkInfo(network);
		phone.steps("dialog ok");
		assertNull(phone.dialog());
		// The fetched score is saved as midi/100/001.gif and shown 240 pixels wide, with the title
		// and download button hidden.
		assertTrue(new File(phone.current().getFilesDir(), "midi/100/001.gif").exists());
		ViewGroup score = (ViewGroup) phone.find("linear_musicimageview");
		ImageView image = (ImageView) score.getChildAt(0);
		assertEquals(240, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertFalse(phone.find("scanfiletitle").isShown());
		assertFalse(phone.find("gifdownbtn").isShown());

		// it zooms and moves only while the controls are hidden
		assertFalse(drag(image));
		phone.steps("tap img_btn_musicnote_on_off");
		assertFalse(phone.find("seekframe").isShown());
		float[] before = new float[9];
		image.getImageMatrix().getValues(before);
		assertTrue(drag(image));
		float[] after = new float[9];
		image.getImageMatrix().getValues(after);
		// The drag goes from (50,50) to (90,120), so the image matrix moves 40 across and 70 down.
		assertEquals(before[Matrix.MTRANS_X] + 40, after[Matrix.MTRANS_X], 0.5);
		assertEquals(before[Matrix.MTRANS_Y] + 70, after[Matrix.MTRANS_Y], 0.5);

		// once fetched, it is shown from the files folder
		ScoreFtpServer.stop();
		phone.steps("key BACK; row list 0");
		ready();
		// With the server stopped, the score still shows, read from the saved file.
		assertTrue(((ViewGroup) phone.find("linear_musicimageview")).getChildAt(0) instanceof ImageView);
		assertFalse(phone.find("scanfiletitle").isShown());
	}

	private static boolean drag(View v) {
		long t = SystemClock.uptimeMillis();
		// The DOWN result tells whether the view takes the gesture; MOVE and UP are sent either
		// way.
		boolean handled = v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 90, 120, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 90, 120, 0));
		return handled;
	}
}
