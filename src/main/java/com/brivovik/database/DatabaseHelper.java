/*
 * Provides one shared SQLite handle for a hymn contents database that ships as two asset files. On
 * the first getInstance call, checkDatabase opens any existing file and runs version-gated patch
 * steps. If no file can be opened, or its version is below 2, copyDatabase rebuilds the file from
 * the two asset parts, and openDatabase then opens the shared handle. Every query, insert, update,
 * delete and transaction method goes through that static handle, so getInstance must succeed
 * before any of them is used, and close clears both the handle and the instance.
 */
package com.brivovik.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.brivovik.player.hymnlite.R;
import com.brivovik.util.FileManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = DatabaseHelper.class.getSimpleName();
	
	/**
	 * The single shared helper; null until initialize succeeds, and null again after a failed
	 * create or open, or after close.
	 */
	private static DatabaseHelper	mInstance		= null;					//class instance
	/**
	 * Absolute path of the database file in the app's database directory, set in the constructor
	 * and read by checkDatabase, openDatabase, copyDatabase and exportDB.
	 */
	public static String			mStrDbPath		= null;
	private static Context			mContext		= null;
	/**
	 * Handle opened by openDatabase that every instance query method uses; it stays null until
	 * openDatabase runs.
	 */
	private static SQLiteDatabase	mDatabase		= null;
	
	/** Database Info **/
	public static final int DB_VERSION = 10;
	public static final String DB_NAME		= "hymn_contents.xdb";			//Database Name
	/**
	 * The two asset parts that copyDatabase joins in this order, .0 first and then .1, to rebuild
	 * the file.
	 */
	public static final String DB_NAME_1st 	= DB_NAME + ".0";					//Database Files
	public static final String DB_NAME_2nd 	= DB_NAME + ".1";					//Database Files
	
	//constructor
	private DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		// The super constructor does not open anything; it only records the context and resolves
		// the file path that the static methods use.
		super(context, name, factory, version);
		mContext = context;
		mStrDbPath = context.getDatabasePath(DB_NAME).getAbsolutePath();
	}
	private DatabaseHelper(Context context){
		this(context, DB_NAME, null, DB_VERSION);
	}
	/**
	 * mInstance is assigned before create and open. If either throws, the instance is cleared, so
	 * the next call tries again.
	 */
	private static void initialize(Context context) {
		if (mInstance == null) {
			//create instance
			mInstance = new DatabaseHelper(context);

			// Create must run before open, so the file exists and has been checked or replaced
			// before the shared handle is opened on it.
			try {
				mInstance.createDatabase();
			}
			catch (SQLiteException e) {
				mInstance = null;
				throw e;
			}
	
			//open database
			try {
				mInstance.openDatabase();
			}
			catch (SQLiteException e) {
				mInstance = null;
				throw e;
			}
		}
	}

	/**
	 * get database's instance
	 * 
	 * @param context
	 * @return instance
	 */
	public final static DatabaseHelper getInstance(Context context) {
		try {
			initialize(context);
		}
		catch (SQLiteException e) {
			// initialization failure is ignored
		}
		// Failures are swallowed here, so a caller gets null when initialization failed, and a
		// later call retries because initialize cleared the instance.
		return mInstance;
	}

	public SQLiteDatabase getDatabase() {
		return mDatabase;
	}

	/**
	 * checkDatabase returns true whenever an existing file could be opened, even if some patch
	 * steps failed. Only an unopenable file or one below version 2 leads to a copy over
	 * mStrDbPath.
	 */
	public void createDatabase() throws SQLiteException{

		//copy database and overwrite
		if (checkDatabase() == false){
			if(copyDatabase() == false){
				throw new SQLiteException("database copy failed");
			}
		}
	}

	/**
	 * check existing database and apply patches
	 * @return boolean
	 */
	private boolean checkDatabase() {
		// oldVersion is read once, so every step whose threshold exceeds it runs in this pass, in
		// order. For example, a file at version 5 creates the playlist tables (6), loads patch6
		// (7), edits rows (8), adds the disable flag (9), loads patch7 (10) and renames a page
		// (11).
		SQLiteDatabase chkDatabase = null;
		
		try {
			chkDatabase = SQLiteDatabase.openDatabase(mStrDbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

			if (chkDatabase != null) {

				int oldVersion = chkDatabase.getVersion();

				// Below version 2 the file is deleted and false is returned, so createDatabase
				// replaces it with the asset copy.
				if(oldVersion < 2) {
					FileManager.deleteFile(mStrDbPath);
					chkDatabase.close();

					return false;
				}

				// delete table "VMRBMARK_T"
				if(oldVersion < 3) {
					// The patch3 load decides the rest of this step: only when it succeeds is
					// version 3 stored and the contents/98 directory under the app files directory
					// removed.
					chkDatabase.execSQL("DROP TABLE VMRBMARK_T;");

					//if data(Patch 03) update to sqlite
					if(insertHymnLyric(chkDatabase, R.raw.patch3)) {
						chkDatabase.setVersion(3);
				
						String strFileDir = mContext.getFilesDir().getAbsolutePath();
						
						//delete data
						FileManager.deleteDir(strFileDir + "/" + "contents" + "/" + 98);
					}
				}

				if(oldVersion < 4) {
					if(insertHymnLyric(chkDatabase, R.raw.patch4)) {
                        chkDatabase.setVersion(4);
                    }
				}
				
				if(oldVersion < 5) {
					if(insertHymnLyric(chkDatabase, R.raw.patch5)) {
						chkDatabase.setVersion(5);
					}
				}
				
				// add playlist tables
				if(oldVersion < 6) {
				
					// CREATE IF NOT EXISTS lets this step run again on a file that already has the
					// tables. Detail rows point to a header by list_no and to a page by
					// (contents_no, page_no), and both links delete the detail rows in cascade.
					chkDatabase.execSQL("CREATE TABLE IF NOT EXISTS VWSPLSTH_T ("
	            +"    list_no integer NOT NULL,"
	            +"    list_nm text NOT NULL UNIQUE,"
	            +"    clip_no integer DEFAULT 0,"
	            +"    clip_pos integer DEFAULT 0,"
	            +"    ins_dt char(14) NOT NULL,"
	            +"    upd_dt char(14) NOT NULL,"
	            +" PRIMARY KEY (list_no)"
	     				+" );"
	      	);
	      		
	      	chkDatabase.execSQL("CREATE TABLE IF NOT EXISTS VWSPLSTD_T ("
	            +"    seq_no      integer PRIMARY KEY AUTOINCREMENT,"
	            +"    list_no     integer NOT NULL,"
	            +"    order_no    integer NOT NULL,"
	            +"    contents_no integer NOT NULL,"
	            +"    page_no     integer NOT NULL,"
	            +"    ins_dt      char(14) NOT NULL,"
	            +"    FOREIGN KEY (contents_no, page_no) REFERENCES VMRCFLPG_T (contents_no, page_no) ON DELETE CASCADE,"
	            +"    FOREIGN KEY (list_no) REFERENCES VWSPLSTH_T(list_no) ON DELETE CASCADE"
	     				+" );"
	      	);

	      	// Indexes on list_no and order_no, the columns that playlist detail rows are grouped
	      	// and ordered by.
	      	chkDatabase.execSQL("CREATE INDEX IF NOT EXISTS XIE1VWSPLSTD_T"
	            +" ON VWSPLSTD_T ("
	            +"    list_no ASC"
	     				+" );"
	      	);
	      	
	      	chkDatabase.execSQL("CREATE INDEX IF NOT EXISTS XIE2VWSPLSTD_T"
	            +" ON VWSPLSTD_T ("
	            +"    order_no ASC"
	     				+" );"
	      	);
				
	      	chkDatabase.setVersion(6);
	      	}
	      	
				if(oldVersion < 7) {
					if(insertHymnLyric(chkDatabase, R.raw.patch6)) {
						chkDatabase.setVersion(7);
					}
				}				
				
				// page name (100, 63) and lyrics (98, 259) modified
				if(oldVersion < 8) {
					try {
						// Any failure in either update is logged, and the version is then not set
						// to 8.
						chkDatabase.execSQL("UPDATE VMRCFLPG_T "
								+ "SET page_nm = '주가 세상을 다스리니'"
								+ "        WHERE contents_no = 100 "
								+ "       AND page_no = 63;");
						
						chkDatabase.execSQL("UPDATE VWSHYMND_T "
								+ "SET lyrics = '지금껏내가한일이주를위한일이었는지지나간세월돌이켜주님앞에아룁니다이한몸주를위하여목숨버린다했으나주의영광뒤로하고나의자랑앞세웠으니내가가는이길이주를위한것보다예수이름만파는가롯유다와같습니다한평생주를위하여변함없이살겠다던베드로같은믿음이내게도있었습니다그러나지금내맘속엔허영과교만만있고주님지신십자가는짐이된다벗었습니다내가가는이길이주를위한것보다율법을앞세우는바리새인과같습니다오늘도복음을들고쉼없이다녔지만성령의불같은인도믿음없이전했습니다육신의곤고함더하여복음의사명약했지니아버지여연약한종어찌해야하오리까내가가는이길이영광의길이라면바울과같은믿음을내게도허락하소서'"
								+ "        WHERE contents_no = 98 "
								+ "       AND page_no = 259;");

						chkDatabase.setVersion(8);
					}					
					catch (Exception e) {
						Log.e(TAG, e.getMessage() + "");	
					}
				}								
								
				// add disable flag to pages and disable selected pages of contents 98
				if(oldVersion < 9) {
					try {
						// ALTER TABLE fails if the column already exists; the catch then logs the
						// error and leaves the version unchanged. The update marks 14 listed pages
						// of contents 98 as 'Y', while every other row keeps the default 'N'.
						chkDatabase.execSQL("ALTER TABLE VMRCFLPG_T ADD disable_yn NOT NULL DEFAULT 'N';");
						
						chkDatabase.execSQL("UPDATE VMRCFLPG_T "
								+ "SET disable_yn = 'Y' "
								+ "      WHERE contents_no = 98 "
								+ "          and "
								+ "          (page_no = 125 "
								+ "          OR page_no = 126 "
								+ "          OR page_no = 127 "
								+ "          OR page_no = 128 "
								+ "          OR page_no = 208 "
								+ "          OR page_no = 229 "
								+ "          OR page_no = 252 "
								+ "          OR page_no = 257 "
								+ "          OR page_no = 289 "
								+ "          OR page_no = 302 "
								+ "          OR page_no = 307 "
								+ "          OR page_no = 324 "
								+ "          OR page_no = 357 "
								+ "          OR page_no = 378);");

						chkDatabase.setVersion(9);
					}
					catch (Exception e) {
						Log.e(TAG, e.getMessage() + "");	
					}
				}				
				
				try {
					if(oldVersion < 10) {
						if(insertHymnLyric(chkDatabase, R.raw.patch7)) {
							chkDatabase.setVersion(10);
						}
					}
				}
				catch(Exception e) {
					Log.e(TAG, e.getMessage() + "");	
				}								
				
				// page name (98, 408) modified
				if(oldVersion < 11) {
					try {
						chkDatabase.execSQL("UPDATE vmrcflpg_t "
								+ "   SET page_nm  = '오직 예수 다른 이름은 없네' "
								+ "   WHERE contents_no = 98 "
								+ "   AND page_no = 408; ");

						chkDatabase.setVersion(11);
					}
					catch (Exception e) {
						Log.e(TAG, e.getMessage() + "");
					}
				}
				
				
				// Only the check handle is closed here; the shared handle is opened separately by
				// openDatabase.
				chkDatabase.close();
			}
		}
		catch (SQLiteException e) {
			e.printStackTrace();
		}

		// True when the open succeeded, whatever the patch steps did; false when the open threw or
		// the file was below version 2.
		return chkDatabase != null ? true : false;
	}

	/**
	 * open database
	 * @throws SQLiteException
	 */
	public void openDatabase() throws SQLiteException {
		// Opens the file read-write with the same flag as checkDatabase. It throws SQLiteException
		// when the file cannot be opened, which initialize relies on to clear the instance.
		mDatabase = SQLiteDatabase.openDatabase(mStrDbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}

	/**
	 * file copy
	 * @return boolean
	 */
	private boolean copyDatabase() {

		ArrayList<String> arrList = new ArrayList<String>();
		arrList.add(DB_NAME_1st);
		arrList.add(DB_NAME_2nd);

		// A non-negative result from combineAssetFiles counts as success; a negative one makes
		// createDatabase throw.
		return (FileManager.combineAssetFiles(mContext, arrList, mStrDbPath, true) >= 0 ) ? true : false;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	@Override
	public void onCreate(SQLiteDatabase db) {}

	@Override
	public void close() {
		// Closes the shared handle and clears the instance so the next getInstance rebuilds
		// everything; mContext and mStrDbPath keep their values.
		if (mInstance != null) {
			if ((mDatabase != null) && (mDatabase.isOpen() == true)) {
				mDatabase.close();
			}
			mInstance = null;
		}
	}
	
	/**
	 * insert record
	 * 
	 * @param table
	 * @param values
	 * @return row id
	 */
	public long insert(String table, ContentValues values) {
		return mDatabase.insert(table, null, values);
	}

	/**
	 * insert record
	 * 
	 * @param strQuery
	 * @param strParams
	 * @return row id, -1 on failure
	 */
	public long insert(String strQuery, String[] strParams) {

		// Parameters bind from index 1 because SQLite placeholders are one-based; a null entry
		// becomes SQL NULL. A compile or execute failure is swallowed, and -1 is returned.
		long rowId = -1;
		SQLiteStatement statement = null;

		try {
			statement = mDatabase.compileStatement(strQuery);
			for (int i = 0; (strParams != null) && (i < strParams.length); ++i) {
				if (strParams[i] == null) {
					statement.bindNull(i + 1);
				}
				else {
					statement.bindString(i + 1, strParams[i]);
				}
			}
			rowId = statement.executeInsert();
		}
		catch (SQLiteException e) {
		}

		// The statement is closed on both the success and the failure path, after the try block.
		if (statement != null) {
			statement.close();
		}
		return rowId;
	}

	/**
	 * update record
	 * 
	 * @param table
	 * @param values
	 * @param whereClause
	 * @param whereArgs
	 * @return number of rows affected
	 */
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return mDatabase.update(table, values, whereClause, whereArgs);

	}

	/**
	 * update record
	 * 
	 * @param strQuery
	 * @param strParams
	 * @return true on success
	 */
	public boolean update(String strQuery, String[] strParams) {

		// Returns true unless compiling or executing throws, so an update that matches no rows
		// still reports true.
		boolean bUpdate = true;
		SQLiteStatement statement = null;

		try {
			statement = mDatabase.compileStatement(strQuery);
			for (int i = 0; (strParams != null) && (i < strParams.length); ++i) {
				if (strParams[i] == null) {

					statement.bindNull(i + 1);
				}
				else {
					statement.bindString(i + 1, strParams[i]);
				}
			}
			statement.execute();
		}
		catch (SQLiteException e) {
			bUpdate = false;
		}

		if (statement != null) {
			statement.close();
		}
		return bUpdate;
	}

	/**
	 * delete record
	 * 
	 * @param table
	 * @param whereClause
	 * @param whereArgs
	 * @return number of rows affected
	 */
	public int delete(String table, String whereClause, String[] whereArgs) {
		return mDatabase.delete(table, whereClause, whereArgs);
	}

	/**
	 * delete record
	 * 
	 * @param strQuery
	 * @param strParams
	 * @return true on success
	 */
	public boolean delete(String strQuery, String[] strParams) {

		// Same binding rules as update; success means only that nothing threw, not that any row
		// was removed.
		boolean bDelete = true;
		SQLiteStatement statement = null;

		try {
			statement = mDatabase.compileStatement(strQuery);
			for (int i = 0; (strParams != null) && (i < strParams.length); ++i) {
				if (strParams[i] == null) {

					statement.bindNull(i + 1);
				}
				else {
					statement.bindString(i + 1, strParams[i]);
				}
			}
			statement.execute();
		}
		catch (SQLiteException e) {
			bDelete = false;
		}

		if (statement != null) {
			statement.close();
		}
		return bDelete;
	}

	/**
	 * query select
	 * 
	 * @param sql
	 * @param selectionArgs
	 * @return Cursor
	 */
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		// The cursor is moved to its first row before it is returned, so callers can read row one
		// directly; on an empty result the move simply fails.
		Cursor c = mDatabase.rawQuery(sql, selectionArgs);
		c.moveToFirst();
		return c;
	}

	/**
	 * start transaction
	 */
	public void beginTransaction() {
		mDatabase.beginTransaction();
	}

	/**
	 * save transaction
	 */
	public void setTransactionSuccessful() {
		mDatabase.setTransactionSuccessful();
	}

	/**
	 * end transaction
	 */
	public void endTransaction() {
		mDatabase.endTransaction();
	}

	public int getVersion() {
		return mDatabase.getVersion();
	}

	public void setVersion(int nVersion) {
		mDatabase.setVersion(nVersion);
	}
	
	/**
	 * Returns null for a null cursor and also for an empty result, since results is created only
	 * when moveToFirst succeeds. Otherwise each row becomes a table keyed by column name, with SQL
	 * NULL stored as "". For example, two rows with columns a and b give two tables, each with
	 * keys a and b. Duplicate column names collapse into one key.
	 */
	public ArrayList<Hashtable<String, String>> getCursorToArrayList(Cursor cursor) {

		if (cursor == null) {
			return null;
		}

		ArrayList<Hashtable<String, String>>	results	= null;

		if (cursor.moveToFirst() == true) {
			String[] colNames = cursor.getColumnNames();
			int numCols = cursor.getColumnCount();
			results = new ArrayList<Hashtable<String, String>>();

			do {
				Hashtable<String, String> records = new Hashtable<String, String>();
				for (int i = 0; i < numCols; ++i) {
					String colName = colNames[i];
					int colIdx = cursor.getColumnIndex(colName);
					String data = cursor.getString(colIdx);
					if (data == null) {
						data = "";
					}
					records.put(colName, data);
				}
				results.add(records);
			}
			while (cursor.moveToNext() == true);
		}

		return results;
	}


	public String[] getCursorToArray(Cursor cursor, String columnName) {
		String[] arrData = null;

		// A null or empty cursor gives null. Otherwise the array has one slot per row, holding
		// that column's value, with SQL NULL stored as "".
		if ((cursor != null) && (cursor.getCount() > 0)) {
			arrData = new String[cursor.getCount()];
			int colIdx = cursor.getColumnIndex(columnName);

			if (cursor.moveToFirst() == true) {
				int idx = 0;
				do {
					String data = cursor.getString(colIdx);
					if (data == null) {
						data = "";
					}
					arrData[idx++] = data;
				}
				while (cursor.moveToNext() == true);
			}
		}
		return arrData;
	}
	
	/**
	 * print cursor (for debug)
	 * @param c
	 */
	public void displayCursor(Cursor c) {
		// Logs the column names as a header, then one line per row; SQL NULL values appear as the
		// text null.
		if ((c != null) && (c.getCount() > 0) && (c.moveToFirst() == true)) {

			String strFormat = " || ";
			for (int i = 0; i < c.getColumnCount(); ++i) {
				strFormat += c.getColumnName(i) + " || ";
			}
			Log.d(TAG, strFormat);

			int[] arrIdxs = new int[c.getColumnCount()];
			for (int i = 0; i < c.getColumnCount(); ++i) {
				arrIdxs[i] = c.getColumnIndex(c.getColumnNames()[i]);
			}

			do {
				strFormat = " || ";
				for (int i = 0; i < arrIdxs.length; ++i) {
					strFormat += c.getString(arrIdxs[i]) + " || ";
				}
				Log.d(TAG, strFormat);
			}
			while (c.moveToNext() == true);
		}
	}

	/**
	 * insert sql file to SQLite
	 * 
	 * @param chkDatabase , nResourceID
	 * @return boolean
	 */
	public boolean insertHymnLyric(SQLiteDatabase chkDatabase, int nResourceID) { 
		// Each line of the raw resource is run as one SQL statement, so a patch file must hold one
		// complete statement per line. The reader uses the platform default charset.
		InputStream	inputStream	= null;
		Resources	res			= mContext.getResources();
		boolean		bRtn		= true;

		// The whole resource is one transaction: if any line throws, setTransactionSuccessful is
		// skipped, every line is rolled back and false is returned.
		chkDatabase.beginTransaction();
		try {
			inputStream = res.openRawResource(nResourceID);
			BufferedReader	reader	= new BufferedReader(new InputStreamReader(inputStream));

			String strQuery	= null;

			while ((strQuery = reader.readLine()) != null) {
				chkDatabase.execSQL(strQuery);
			}

			chkDatabase.setTransactionSuccessful();
		}					
		catch (Exception e) {
			bRtn = false;

			Log.e(TAG, "" + e.getMessage());
		}
		finally {
			chkDatabase.endTransaction();

			if (inputStream != null) {
				try {
					inputStream.close();
				}
				catch (Exception e) {
					Log.e(TAG, "" + e.getMessage());
				}
			}
		}

		return bRtn;
	}
	
	/**
	 * export StoredDB File
	 * 
	 * @param strPath
	 */
	public void exportDB(String strPath) {	
		// Copies the live database file into strPath under the name DB_NAME.
		FileManager.copyFileToFile(mStrDbPath, strPath + "/" + DB_NAME, true);
	}
}
