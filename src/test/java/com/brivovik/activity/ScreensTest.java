/*
 * Drives the app through a Phone started fresh before each test. Each test replays user steps:
 * taps, keys, typed text, list rows, long-press menus and dialog choices. It then reads the screen
 * back through four small helpers. Each test checks one job of a screen: which activity is in
 * front, what a row's map holds, the match counter text or a view's visibility. Steps run in the
 * written order and each starts from the screen the previous one left, so a reordered step lands
 * on a different screen.
 */
package com.brivovik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivovik.host.Phone;
import com.brivovik.widget.IndexBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The jobs of the home, list, search, classification, playlist, bookmark and setting screens, as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Replaced before every test by start(), and replaced again inside
	 * settingsAreKeptAndAboutOpens to model a restart; every helper reads from whichever Phone it
	 * currently holds.
	 */
	private Phone phone;

	@Before
	public void start() {
		// start() returns the Phone itself, so each test begins with the app launched and no steps
		// taken.
		phone = new Phone().start();
	}

	private String text(String id) {
		// Buttons pass the cast too, since Button extends TextView, as btn_player_type shows; a
		// view of another kind throws ClassCastException.
		return ((TextView) phone.find(id)).getText().toString();
	}

	private String rowValue(int n, String key) {
		// Always reads the view named "list", taking row n as a Map and returning the value under
		// key as text; a missing key throws NullPointerException rather than failing an assert.
		return ((Map<?, ?>) ((ListView) phone.find("list")).getItemAtPosition(n)).get(key).toString();
	}

	private int rows(String id) {
		// Counts the adapter's items, not the rows drawn, so the result does not depend on how
		// many fit on screen.
		return ((ListView) phone.find(id)).getCount();
	}

	private void on(Class<?> screen) {
		// Compares exact classes, so a subclass of the expected activity would fail.
		assertEquals(screen, phone.current().getClass());
	}

	@Test
	public void homeOpensEachScreen() {
		// Captured before any step, so the labels are checked on the home screen alone.
		String home = phone.texts();
		for (String label : new String[] { "찬송가", "복음성가", "북마크 / 재생목록", "설정", "찬송가 검색" }) {
			assertTrue(label, home.contains(label));
		}
		phone.steps("tap btn_chant_hymn; tap btn_ok");
		on(ChantListActivity.class);
		// With the default player type, the hymn list reads contents 97 and the gospel list reads
		// 98; the first row's contents_no tells which catalogue was read.
		assertEquals("97", rowValue(0, "contents_no"));
		phone.steps("key BACK; tap btn_chant_gospel; tap btn_ok");
		assertEquals("98", rowValue(0, "contents_no"));
		phone.steps("key BACK; tap btn_search");
		on(ChantSearchListActivity.class);
		// The bookmark button opens a chooser holding linear_playlist and linear_bookmark, which
		// is why two BACK keys are needed to get home from the playlist screen.
		phone.steps("key BACK; tap btn_bookmark; tap linear_playlist");
		on(PlayListActivity.class);
		phone.steps("key BACK; key BACK; tap btn_setting");
		on(SettingActivity.class);
		// the midi player type lists contents 100 and opens the midi player
		phone.steps("tap btn_player_type; dialog 0; dialog ok; key BACK; tap btn_chant_hymn");
		assertEquals("100", rowValue(0, "contents_no"));
		phone.steps("row list 0");
		// After the midi type is chosen, a row opens ChantMidiPlayActivity, whereas under the
		// default type it opens PlayerActivity, as the next test shows.
		on(ChantMidiPlayActivity.class);
	}

	@Test
	public void listSearchesByNumberTitleAndLyrics() {
		// Typing replaces the field's text, so each type step is a fresh query; the counter reads
		// the match count followed by 곡.
		phone.steps("tap btn_chant_gospel; tap btn_ok; tap btn_lyrics_search; type edit_search 강가");
		assertEquals("은혜의 강가에서", rowValue(0, "page_nm"));
		assertEquals("1곡", text("text_search_counter"));

		phone.steps("key BACK; tap btn_chant_hymn; tap btn_ok");
		// With the field empty, the hymn list shows all eight of its pages, each row rendered as
		// page number, 장 and title.
		assertEquals("8곡", text("text_search_counter"));
		assertTrue(phone.texts().contains("1장 높으신 주를 찬양하세"));
		// Before any mode button is tapped, typing 3 matches page_no 3 alone, one song.
		phone.steps("type edit_search 3");
		assertEquals("3", rowValue(0, "page_no"));
		assertEquals("1곡", text("text_search_counter"));
		phone.steps("tap btn_title_search; type edit_search 주의");
		assertEquals("4", rowValue(0, "page_no"));
		// contents 97 has no lyrics of its own: those of 100 are searched
		phone.steps("tap btn_lyrics_search; type edit_search 구유");
		assertEquals("97", rowValue(0, "contents_no"));
		assertEquals("5", rowValue(0, "page_no"));
		// A query with no match empties the list and the counter reads zero.
		phone.steps("type edit_search 없는말");
		assertEquals("0곡", text("text_search_counter"));
		assertEquals(0, rows("list"));
		// Clearing the field after a search leaves the list empty instead of restoring all rows;
		// only btn_all brings the eight pages back.
		phone.steps("type edit_search 구유; type edit_search ");
		assertEquals(0, rows("list"));
		phone.steps("tap btn_all");
		assertEquals(8, rows("list"));
		// Under the default player type a row opens PlayerActivity.
		phone.steps("row list 0");
		on(PlayerActivity.class);
	}

	@Test
	public void listKeepsItsPlaceAfterASong() {
		// Row 7 is the last of the eight hymns; after its player screen and BACK, the list still
		// shows that row, so its position survives the round trip.
		phone.steps("tap btn_chant_hymn; tap btn_ok; row list 7; tap btn_ok; key BACK");
		on(ChantListActivity.class);
		assertTrue(phone.texts().contains("8장 성령이여 임하소서"));
	}

	@Test
	public void searchAllByNumberTitleAndLyrics() {
		phone.steps("tap btn_search; type edit_search 5");
		// In the search of all songs, a number query fills textTitle with the page number, 장 and
		// title.
		assertEquals("5장 별빛 아래 나신 주", ((TextView) phone.find("textTitle")).getText().toString());
		phone.steps("tap btn_title_search; type edit_search 주님");
		assertEquals("7", rowValue(0, "page_no"));
		phone.steps("tap btn_lyrics_search; type edit_search 은혜");
		assertEquals("2곡", text("text_search_counter"));
		// pageempty is GONE while results exist and turns VISIBLE when none match.
		assertEquals(View.GONE, phone.find("pageempty").getVisibility());
		phone.steps("type edit_search 없는말");
		assertEquals("0곡", text("text_search_counter"));
		assertEquals(View.VISIBLE, phone.find("pageempty").getVisibility());
		assertEquals(0, rows("list"));
		// Typing 은혜 again restores the two matches so row 0 can be opened.
		phone.steps("type edit_search 은혜; row list 0");
		on(PlayerActivity.class);
	}

	@Test
	@Config(qualifiers = "h320dp")
	public void classificationIndexScrollsTheList() {
		// A long press on a row opens its menu, whose 장별 보기 item opens the classification screen.
		phone.steps("tap btn_chant_hymn; tap btn_ok; long list 0; menu 장별 보기");
		on(ChantDivisionActivity.class);
		String shown = phone.texts();
		// texts() reports views as id: text, so the first section heading, its title and its page
		// range are checked together.
		assertTrue(shown.contains("textSection: 예배") && shown.contains("textTitle: 송영") && shown.contains("3장 ~ 3장"));
		ListView list = (ListView) phone.find("list");
		assertEquals(5, list.getCount());
		IndexBar bar = (IndexBar) phone.find("indexbar");
		assertEquals(View.VISIBLE, bar.getVisibility());
		// the given index query reads the rowid of a subquery, which this SQLite answers with NULL:
		// a label without a target leaves the list where it is
		touch(bar, 2, 3);
		assertEquals(0, list.getFirstVisiblePosition());
		// with targets (1-based rows, as the adapter's SectionIndexer takes them) a label scrolls the list
		bar.setIndex(new String[] { "예배", "성자", "성령" }, new String[] { "1", "3", "5" }, list.getCount(), true);
		touch(bar, 2, 3);
		// The third label's target, row 5, scrolls the short list past its top.
		assertTrue(list.getFirstVisiblePosition() > 0);
		touch(bar, 0, 3);
		// The first label targets row 1, which brings the list back to the top.
		assertEquals(0, list.getFirstVisiblePosition());
		phone.steps("row list 2");
		// A row of the classification list opens the songs of that section.
		on(ChantDivisionListActivity.class);
	}

	/** A finger on the label n of count, then lifted. */
	private void touch(IndexBar bar, int n, int count) {
		// Aims at the middle of label n when the bar's height is split evenly among count labels:
		// with a 300-pixel bar, n 2 of 3 gives y = 300 × 2.5 / 3 = 250.
		float y = bar.getHeight() * (n + 0.5f) / count;
		long now = SystemClock.uptimeMillis();
		// DOWN and UP at the same point, with no MOVE between them, make a tap on one label.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
		// Lets the posted work run before the caller reads the list position.
		phone.settle();
	}

	@Test
	public void playlistsCreateRenameFillAndDelete() {
		phone.steps("tap btn_bookmark; tap linear_playlist");
		assertEquals(View.VISIBLE, phone.find("pageempty").getVisibility());
		// Confirming the new-playlist dialog without a name shows a toast and leaves the dialog
		// open, since the next step types into it.
		phone.steps("key MENU; menu 새 재생목록 만들기; dialog ok");
		assertEquals("재생목록 이름을 입력해 주세요.", ShadowToast.getTextOfLatestToast());
		// A second list with an existing name is refused with a toast, and the dialog stays open
		// for dialog cancel to close.
		phone.steps("type edit_playlist_title 아침; dialog ok; key MENU; menu 새 재생목록 만들기; type edit_playlist_title 아침; dialog ok");
		assertEquals("이미 있는 재생목록 이름입니다.", ShadowToast.getTextOfLatestToast());
		phone.steps("dialog cancel; long playlist 0; menu 재생목록 이름 변경; type edit_playlist_title 저녁; dialog ok");
		// Renaming keeps a single list, now shown under the new name.
		assertEquals(1, rows("playlist"));
		assertEquals("저녁", text("txt_playlist_title"));

		// a song into that list, and one into a list made from the song's menu
		phone.steps("key BACK; key BACK; tap btn_chant_hymn; tap btn_ok; long list 2; menu 재생목록에 추가; dialog 1");
		// In the song menu's playlist chooser, choice 0 creates a new list, so dialog 1 is the
		// list renamed above; row 2, hymn 3, is later found in it.
		assertEquals("재생목록에 추가했습니다.", ShadowToast.getTextOfLatestToast());
		// Choice 0 creates the list 밤 and puts row 4, hymn 5, into it; 재생목록 보기 on a song then
		// opens the playlist screen.
		phone.steps("long list 4; menu 재생목록에 추가; dialog 0; type edit_playlist_title 밤; dialog ok; long list 0; menu 재생목록 보기");
		on(PlayListActivity.class);
		assertEquals(2, rows("playlist"));
		// the lists come in name order
		phone.steps("row playlist 1");
		// Index 1 is 저녁, which follows 밤 even though it was made first.
		on(PlayListTocActivity.class);
		assertEquals("저녁", text("text_title"));
		assertEquals("3장 기쁜 노래 부르세", text("txt_playlist_title"));
		phone.steps("key BACK; row playlist 0");
		// Index 0 is 밤, holding hymn 5.
		assertEquals("5장 별빛 아래 나신 주", text("txt_playlist_title"));

		// In delete mode, the first row's checkbox marks 밤 and the menu's delete removes only
		// checked lists.
		phone.steps("key BACK; long playlist 0; menu 삭제 모드; tap chk_playlist_delete; long playlist 0; menu 선택 항목 삭제");
		assertEquals(1, rows("playlist"));
		assertEquals("저녁", text("txt_playlist_title"));
	}

	@Test
	public void bookmarksStartEmpty() {
		phone.steps("tap btn_bookmark; tap linear_bookmark");
		on(BookmarkActivity.class);
		assertEquals(View.VISIBLE, phone.find("pageempty").getVisibility());
		// A fresh install has no bookmarks: the empty page shows and the list is INVISIBLE rather
		// than GONE.
		assertEquals(View.INVISIBLE, phone.find("pagelist").getVisibility());
	}

	@Test
	public void settingsAreKeptAndAboutOpens() {
		// dialog 0 picks the midi player; one tap on each box turns it on, as the checks after the
		// restart expect.
		phone.steps("tap btn_setting; tap btn_player_type; dialog 0; dialog ok; tap check_next; tap check_background; tap check_auto_play");
		assertEquals("미디 플레이어", text("btn_player_type"));
		phone.steps("key BACK");
		// the app started again
		phone = new Phone().start().steps("tap btn_setting");
		assertEquals("미디 플레이어", text("btn_player_type"));
		for (String id : new String[] { "check_next", "check_background", "check_auto_play" }) {
			assertTrue(id, ((CheckBox) phone.find(id)).isChecked());
		}
		phone.steps("tap tablerow_about");
		on(AboutActivity.class);
		// The about screen holds its image as the first child of linear_image; a non-null drawable
		// shows the picture was loaded.
		ImageView image = (ImageView) ((LinearLayout) phone.find("linear_image")).getChildAt(0);
		assertNotNull(image.getDrawable());
	}
}
