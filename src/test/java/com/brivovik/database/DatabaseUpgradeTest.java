/*
 * Builds a version-2 database by hand, with four tables, a gospel page whose file sits under
 * files/contents/98, and an old bookmark. It then starts the app over that file and checks what
 * the upgrade leaves: version 11, moved and renamed files, filled tables and empty playlists.
 * Reads go through DatabaseHelper, so they see the database the Phone start opened. Finally it
 * runs the old-hymn update on the upgraded tables and expects an export to match the live file.
 */
package com.brivovik.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivovik.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

	/** The tables of a version-2 install, with an old bookmark and a gospel page kept in files/contents/98. */
	private static final String[] VERSION2 = {
		"CREATE TABLE VMRCATEG_T (category_no integer NOT NULL, category_cd char(2) NOT NULL, category_nm text NOT NULL, PRIMARY KEY (category_no));",
		"CREATE TABLE VMRCONTM_T (contents_no integer NOT NULL, category_no integer NOT NULL, contents_type text, language text, logical_title text, symbology_cd text, physical_title text, physical_path text, copyright text, total_page integer, ins_dt char(14), PRIMARY KEY (contents_no));",
		"CREATE TABLE VMRCFLPG_T (contents_no integer NOT NULL, page_no integer NOT NULL, page_nm text, page_desc text, filepath text, filesize integer, cipher_cd char(1), use_yn char(1) NOT NULL DEFAULT 'Y', ins_dt char(14), PRIMARY KEY (contents_no, page_no));",
		"CREATE TABLE VMRBMARK_T (contents_no integer NOT NULL, page_no integer NOT NULL, ins_dt char(14) NOT NULL);",
		"INSERT INTO VMRCFLPG_T (contents_no, page_no, page_nm, filepath) VALUES (98, 1, '주님의 사랑 노래해', 'contents/98/1.mid');",
		"INSERT INTO VMRBMARK_T VALUES (98, 1, '20120301090000');",
	};

	/**
	 * getString(0) is read without moveToFirst, so this works only if DatabaseHelper.rawQuery
	 * returns a cursor already on its first row; values come back as text, so counts compare as
	 * strings.
	 */
	private static String one(String sql) {
		Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).rawQuery(sql, null);
		String value = c.getString(0);
		c.close();
		return value;
	}

	@Test
	public void version2IsUpgradedByThePatchesAndExported() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Closes the helper's database before its file is deleted and rewritten, so the next start
		// opens the hand-built file.
		DatabaseHelper.getInstance(app).close();
		File db = app.getDatabasePath(DatabaseHelper.DB_NAME);
		db.delete();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(db, null);
		for (String sql : VERSION2) {
			old.execSQL(sql);
		}
		// Version 2 is below the app's 11 but not below 2, so the start upgrades this file rather
		// than replacing it.
		old.setVersion(2);
		old.close();
		File gospel = new File(app.getFilesDir(), "contents/98");
		gospel.mkdirs();
		// An empty file is enough: the checks are that the folder is gone afterwards and the path
		// is rewritten to midi/98/001.mid.
		new File(gospel, "1.mid").createNewFile();

		new Phone().start();

		assertEquals(11, DatabaseHelper.getInstance(app).getVersion());
		assertEquals("0", one("SELECT COUNT(*) FROM VMRBMARK_T WHERE file_offset = 0")); // patch3's table, old rows gone
		assertEquals("midi/98/001.mid", one("SELECT filepath FROM VMRCFLPG_T WHERE contents_no = 98 AND page_no = 1"));
		assertFalse(gospel.exists());
		// The upgrade fills VWSHYMND_T with details for the gospel page kept from version 2.
		assertEquals("김소망", one("SELECT songwriter FROM VWSHYMND_T WHERE contents_no = 98 AND page_no = 1"));
		// Contents 97 ends with eight enabled pages.
		assertEquals("8", one("SELECT COUNT(*) FROM VMRCFLPG_T WHERE contents_no = 97 AND disable_yn = 'N'"));
		assertEquals("성령 강림", one("SELECT sub_class_nm FROM VWSHYMND_T WHERE contents_no = 100 AND page_no = 8"));
		// A cross join counts zero only when at least one of the two playlist tables is empty.
		assertEquals("0", one("SELECT COUNT(*) FROM VWSPLSTH_T, VWSPLSTD_T"));
		// The update must run on the upgraded tables without error; an exception fails the test.
		DatabaseHelper.getInstance(app).getDatabase().execSQL(QueryString.UPDATE_TABLE_VMRCFLPG_OLD_HYMN);

		File dir = new File(app.getCacheDir(), "export");
		// exportDB writes a file named DB_NAME into the given folder path, which must match the
		// live file byte for byte.
		DatabaseHelper.getInstance(app).exportDB(dir.getPath());
		assertArrayEquals(Files.readAllBytes(db.toPath()), Files.readAllBytes(new File(dir, DatabaseHelper.DB_NAME).toPath()));
	}
}
