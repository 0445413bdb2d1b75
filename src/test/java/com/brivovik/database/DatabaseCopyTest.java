/*
 * Checks how the app gets its catalogue database file at start. On a fresh start, it writes the
 * two asset parts back to back. A file below version 2 is replaced, while one at version 11 is
 * kept. A copy that failed is tried again by the next getInstance. All tests share the app's
 * database path through db and start the app through Phone, so each prepares or removes the file
 * before starting.
 */
package com.brivovik.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivovik.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** The catalogue the app starts with: copied from the two asset parts, replacing a file older than version 2. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseCopyTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The path DatabaseHelper uses for DB_NAME in the app's database folder.
	 */
	private final File db = app.getDatabasePath(DatabaseHelper.DB_NAME);

	@Test
	public void freshInstallJoinsBothParts() throws Exception {
		new Phone().start();
		ByteArrayOutputStream parts = new ByteArrayOutputStream();
		for (String name : new String[] { "hymn_contents.xdb.0", "hymn_contents.xdb.1" }) {
			try (InputStream in = app.getAssets().open(name)) {
				// Joins part .0 then .1 in that order; the installed file must equal this
				// concatenation byte for byte.
				in.transferTo(parts);
			}
		}
		assertArrayEquals(parts.toByteArray(), Files.readAllBytes(db.toPath()));
	}

	@Test
	public void onlyFilesOlderThanVersion2AreReplaced() {
		// A version-1 file lost its old table and now reads version 11; the file is deleted before
		// the second case so the first copy does not carry into it.
		assertEquals("catalogue 11", startWith(1));
		db.delete();
		assertEquals("old 11", startWith(11));
	}

	@Test
	public void aCopyThatFailedIsTriedAgain() throws Exception {
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "mInstance", null);
		// Clears the helper's singleton and its open database, so getInstance runs the copy again
		// instead of returning what an earlier start left.
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "mDatabase", null);
		db.delete();
		File blocker = new File(db, "in-the-way");
		blocker.getParentFile().mkdirs();
		blocker.createNewFile(); // a folder in the file's place: the copy fails
		// This call meets the failed copy; once the folder and file are gone, the next getInstance
		// must copy again and open a database.
		DatabaseHelper.getInstance(app);
		blocker.delete();
		db.delete();
		assertNotNull(DatabaseHelper.getInstance(app).getDatabase());
	}

	/** Starts the app over a file of that version holding a table "old"; says which file the app then has, and its version. */
	private String startWith(int version) {
		db.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(db, null);
		old.execSQL("CREATE TABLE old (x)");
		old.setVersion(version);
		old.close();
		new Phone().start();
		SQLiteDatabase now = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = now.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE name = 'old'", null);
		c.moveToFirst();
		// One sqlite_master row named old means the prepared file was kept; none means the
		// catalogue replaced it.
		String tables = c.getInt(0) == 1 ? "old" : "catalogue";
		c.close();
		String out = tables + " " + now.getVersion();
		now.close();
		return out;
	}
}
