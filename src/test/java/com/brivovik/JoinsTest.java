/*
 * Robolectric tests that drive the app through Phone step scripts and check screens, toasts,
 * stored preferences and database rows. Each test starts a new Phone, and the @Before step resets
 * static state the app keeps between tests. The licence test swaps the default ProxySelector and a
 * project-type static, then restores both in a finally block.
 */
package com.brivovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.brivovik.activity.ChantDivisionListActivity;
import com.brivovik.activity.DefineCode;
import com.brivovik.activity.ExplorerActivity;
import com.brivovik.activity.PlayerActivity;
import com.brivovik.database.DatabaseHelper;
import com.brivovik.host.Phone;
import com.brivovik.midi.PlayerService;
import com.brivovik.util.Preference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JoinsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshProcess() {
		// statics outlive a test here: open this test's catalogue, hold no piece from an earlier player
		DatabaseHelper.getInstance(app).close();
		PlayerService.mMidiFile = null;
	}

	/**
	 * Looks up a view by its id name; throws ClassCastException if that view is not a TextView.
	 */
	private static String text(Phone phone, String id) {
		return ((TextView) phone.find(id)).getText().toString();
	}

	/**
	 * Filters the hymn list by division and checks the filtered titles. It then adds the second
	 * row to a new playlist named 저녁, confirms the saved row through the database, and opens the
	 * first row in the player.
	 */
	@Test
	public void subClassListPlaysAndAddsToPlaylist() {
		Phone phone = new Phone().start();
		phone.steps("tap btn_chant_hymn; tap btn_ok; long list 0; menu 장별 보기; row list 1");
		assertTrue(phone.current() instanceof ChantDivisionListActivity);
		assertEquals("찬양", text(phone, "text_search_counter"));
		String texts = phone.texts();
		assertTrue(texts, texts.contains("3장 기쁜 노래 부르세") && texts.contains("4장 주의 이름 높이세")
				&& !texts.contains("1장"));

		phone.steps("long list 1; menu 재생목록에 추가; dialog 0; type edit_playlist_title 저녁; dialog ok; wait 300");
		assertEquals("재생목록에 추가했습니다.", ShadowToast.getTextOfLatestToast());
		// Joins the playlist header and detail tables on list_no; exactly one detail row with page
		// 4 shows that the second row was added, not the first.
		Cursor c = DatabaseHelper.getInstance(app).rawQuery("SELECT page_no FROM vwsplstd_t d, vwsplsth_t h "
				+ "WHERE d.list_no = h.list_no AND h.list_nm = ?", new String[] { "저녁" });
		assertEquals(1, c.getCount());
		assertEquals(4, c.getInt(0));
		c.close();

		phone.steps("row list 0");
		assertTrue(phone.current() instanceof PlayerActivity);
		assertEquals("3장 기쁜 노래 부르세", text(phone, "text_title"));
	}

	/**
	 * Checks that the explorer lists folders before MIDI files and hides other files, does not
	 * climb above its root, and opens a MIDI file in the player.
	 */
	@Test
	public void explorerOpensMidiFileInSheetPlayer() {
		// the phone's storage holds a copy of stubs/sdcard: evening/joyful.mid, praise.mid, notes.txt
		File root = new File(DefineCode.strExtStore);
		Phone phone = new Phone().start();
		phone.steps("key MENU");
		assertTrue(phone.current() instanceof ExplorerActivity);
		String texts = phone.texts();
		// evening must come before praise.mid, and notes.txt must not be listed.
		assertTrue(texts, texts.indexOf("evening") < texts.indexOf("praise.mid") && !texts.contains("notes.txt"));

		// After entering evening, two up taps must stop at the root rather than reach its parent.
		phone.steps("row list_explorer 0; tap btn_explorer_up; tap btn_explorer_up");  // never above the root
		assertEquals(root.getPath(), text(phone, "text_explorer_path"));

		phone.steps("row list_explorer 0; row list_explorer 0");
		assertTrue(phone.current() instanceof PlayerActivity);
		assertEquals("joyful.mid", text(phone, "text_title"));
	}

	/**
	 * With the non-default project type, startup must refuse the device and show why without
	 * making any URL request. It must also leave the AUTH flag false, hide the gospel button, and
	 * close when finish is tapped.
	 */
	@Test
	public void licenceRefusesThisMachineWithoutAskingTheServer() {
		final List<URI> asked = new ArrayList<URI>();
		final ProxySelector system = ProxySelector.getDefault();
		// Connections opened through java.net.URL consult the default selector, so any recorded
		// URI means such a request was attempted.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				asked.add(uri);
				return system.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		DefineCode.PROJECT_TYPE = DefineCode.PROJECT_INNODIGITAL;
		try {
			Phone phone = new Phone().start();
			assertEquals("지원하지 않는 단말기입니다.", text(phone, "txt_msg"));
			assertEquals("라이선스 인증을 받지 못했습니다.", ShadowToast.getTextOfLatestToast());
			assertEquals(View.GONE, phone.find("btn_chant_gospel").getVisibility());
			assertFalse(Preference.get(app, "AUTH").getPreference("authorization", false));
			assertTrue(asked.toString(), asked.isEmpty());

			phone.steps("tap btn_finish");
			// No current activity means the app has finished.
			assertNull(phone.current());
		} finally {
			// Both statics outlive the test, so they are restored even when an assertion fails.
			DefineCode.PROJECT_TYPE = DefineCode.PROJECT_DEFAULT;
			ProxySelector.setDefault(system);
		}
	}
}
