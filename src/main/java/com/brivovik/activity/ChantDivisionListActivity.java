/*
 * Lists the pages of one content number and sub-class, and lets the user play a page or add it to
 * a playlist. Tapping a row starts a player activity chosen from a stored player preference and
 * the content number. Long-press or the Menu key opens a context menu whose "add" item shows a
 * dialog of existing playlists plus a "create" row; creating asks for a name in a second dialog
 * and inserts into the playlist tables. The row long-pressed is remembered in mSelectPos and
 * consumed only after a dialog choice, while mAlertType tells the shared onClick which dialog sent
 * the click.
 */
package com.brivovik.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovik.database.DatabaseHelper;
import com.brivovik.player.hymnlite.R;

import java.util.Hashtable;
import java.util.List;

/**
 * 설명 :	가사리스트 <br>
 */
public class ChantDivisionListActivity extends BaseActivity implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener
{
	private static String TAG = ChantDivisionListActivity.class.getSimpleName();

	private ListView mListView = null;
	private ChantAdapter mAdapter = null;
	/**
	 * Both come from the launching intent; mContentsNo feeds the page query and the player choice,
	 * and equals is called on it.
	 */
	private String mSubClassNm;
	private String mContentsNo;
	/**
	 * The one dialog on screen; showPlayListDialog dismisses it before opening another.
	 */
	private AlertDialog mAlertDialog = null;
	/**
	 * 0 means the playlist list dialog and 1 the name-entry dialog; read by onClick to interpret
	 * the click.
	 */
	private int mAlertType;
	/**
	 * Backs the playlist list dialog; its rows line up with the positions onClick receives as
	 * which.
	 */
	private Cursor mPlayListCursor = null;
	/**
	 * Static so the adapter can reach it through getCursor; one field is shared by every instance
	 * of this activity.
	 */
	private static Cursor mCursor = null;
	
	/**
	 * List position of the long-pressed row, stored when "add" is chosen and read by
	 * insertPlayListDetail after the dialog closes.
	 */
	private int mSelectPos = -1;
	/**
	 * Set by the Menu key so the next context menu leaves out the "add" item, since no row was
	 * pressed.
	 */
	private boolean mIsOptionMenu = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chantdivisionlistactivity);

		Intent intent = getIntent();		
		
		mSubClassNm = intent.getStringExtra("sub_class_nm");
		mContentsNo = intent.getStringExtra("contents_no");
		
		TextView textTitle = (TextView)findViewById(R.id.text_title);
		TextView textCounter = (TextView)findViewById(R.id.text_search_counter);		
		
		textCounter.setText(mSubClassNm);
		textTitle.setText(getResources().getString(R.string.chant_division));
		
		mListView = (ListView) findViewById(R.id.list);
		
		registerForContextMenu(mListView);
		
		updateList();
	}
	
	protected static Cursor getCursor() {
		return mCursor;
	}

	@Override
	protected void onDestroy()
	{
		mListView = null;
		if (mAdapter != null) {
			mAdapter.clear();
			mAdapter = null;
		}
		if (mCursor != null)
		{
			mCursor.close();
		}
		if (mPlayListCursor != null)
		{
			mPlayListCursor.close();
			mPlayListCursor = null;
		}
		// Closes the shared database helper along with this screen's cursors.
		DatabaseHelper.getInstance(getApplicationContext()).close();
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (parent.getItemAtPosition(position) == null) {
			return;
		}

		@SuppressWarnings("unchecked")
		Hashtable<String, String> record = (Hashtable<String, String>)parent.getItemAtPosition(position);
		if (record == null || record.isEmpty()) {
			return;
		}
		
		String strPageNo = record.get("page_no");
			
		try
		{
			// A stored value of 0 sends every content to the MIDI player; otherwise (default 1)
			// only content "97" goes to PlayerActivity. Example: pref 1 with "97" gives
			// PlayerActivity, pref 1 with "12" gives ChantMidiPlayActivity.
			SharedPreferences pref = this.getSharedPreferences("PREF_PLAYER_TYPE", Activity.MODE_PRIVATE);
			int nPlayerType = pref.getInt("PREF_PLAYER_TYPE", 1);
			Intent intent = null;
			
			if(nPlayerType == 0)
				intent = new Intent(this, ChantMidiPlayActivity.class);
			else
			{
				if(mContentsNo.equals("97"))
					intent = new Intent(this, PlayerActivity.class);
				else
					intent = new Intent(this, ChantMidiPlayActivity.class);
			}
			
			// The player receives the tapped row's page number with this screen's content number.
			intent.putExtra("PLAY_TYPE", 1);
			intent.putExtra("contents_no", mContentsNo);
			intent.putExtra("page_no", strPageNo);
			
			startActivity(intent);		    
		}
		catch (ActivityNotFoundException e)
		{
		}
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// Item ids 1 and 2 match the cases in onContextItemSelected.
		if ( v.getId() == R.id.list)
		{
			if(!mIsOptionMenu)
	            menu.add(0, 1, 0, R.string.playlist_add_item);
            menu.add(0, 2, 0, R.string.playlist_move_view);
			// Cleared after every build, so a later long-press shows both items again.
			mIsOptionMenu = false;
        }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;

		switch (item.getItemId())
		{
		case 1:
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// Only the position is kept; the insert happens once the user picks a playlist in
			// onClick.
			mSelectPos = info.position;
			showPlayListDialog(0); //ListView Dialog
			
		}
			break;
		case 2:
		{
			intent = new Intent(this, PlayListActivity.class);
			startActivity(intent);		    
		}
			break;
		default:
			super.onContextItemSelected(item);
			break;
		}
		// Returns true for every item, including ones passed to the superclass.
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
        boolean bResult = true;
        switch (event.getKeyCode()) 
        {
	        // The Menu key opens the same context menu on the whole list, with no row pressed,
	        // hence the flag.
	        case KeyEvent.KEYCODE_MENU:
        	{
        		mIsOptionMenu = true;
	            openContextMenu(mListView);
        	}
	        break;
	        
	        default:
	        	bResult = super.onKeyDown(keyCode, event);
	        	break;
		}
        
        return bResult;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
        // A list tap gives which >= 0, while dialog buttons give negative constants, so cancel in
        // the list dialog falls to the else branch.
        if(mAlertType == 0 && which >= 0) //ListView Dialog
        {
            // Position 0 is the "create" row, which the list dialog's query supplies with _id 0;
            // other positions index playlist rows directly.
            if (which == 0) 
            {
            	// '재생목록 생성' 항목 선택
            	showPlayListDialog(1); //EditText Dialog
            }
            else
            {
                // 사용자가 선택한 항목의 재생목록에 음원 추가
            	if(mPlayListCursor != null)
            	{
            		if(mPlayListCursor.moveToPosition(which))
            		{
            			// Column 0 is _id, which holds list_no for real playlists.
            			int nListNo = mPlayListCursor.getShort(0);
                        insertPlayListDetail(nListNo);
            		}
            	}
            }
			// After any list choice the cursor is released; when which is 0, showPlayListDialog
			// has already closed it and set it to null.
			if(mPlayListCursor != null)
			{
				mPlayListCursor.close();
				mPlayListCursor = null;
			}
        }
        else
        {
	        switch(which)
	        {
	        case AlertDialog.BUTTON_POSITIVE:
	        	// Only the name-entry dialog has a positive button.
	        	if(mAlertType == 1) //EditText Dialog
	        	{
		        	//재생목록 생성/추가
		            EditText title = (EditText)mAlertDialog.findViewById(R.id.edit_playlist_title);
		            if(title != null) 
		            {
		                String strTitle = title.getText().toString();
		                // Blank or whitespace-only names reopen the name dialog with a message;
		                // break leaves the switch without inserting.
		                if(strTitle.trim().length() < 1)
		                {
		                	showPlayListDialog(1); //EditText Dialog
		                	Toast.makeText(this, R.string.playlist_invalid_name, Toast.LENGTH_LONG).show();
		                    break;
		                }
		                
		            	Cursor cursor = null;
		            	
		            	//중복 이름 조회
		            	String queryStr = "SELECT COUNT(*) as tot_cnt FROM vwsplsth_t WHERE list_nm = ?;";
		            	cursor = DatabaseHelper.getInstance(getApplicationContext()).rawQuery(queryStr, new String[]{strTitle});
		            	if (cursor != null)
		            	{
		            		if (cursor.getInt(cursor.getColumnIndex("tot_cnt")) > 0)
		            		{
		                		showPlayListDialog(1); //EditText Dialog
		                		Toast.makeText(this, R.string.playlist_already_name, Toast.LENGTH_LONG).show();
		                		cursor.close();
		                    	break;
		                	}
		            		cursor.close();
		            	}
		            	
		                //재생목록 추가
		            	try {
		            		// The new list_no is one past the current maximum, or 1 on an empty
		            		// table; lists 1, 2 and 5 give 6. Both timestamps are local time as
		            		// yyyyMMddHHmmss.
		            		String sqlStr = "INSERT INTO vwsplsth_t"
		          	        		+ " SELECT IFNULL( MAX(list_no+1), 1 ), ?, 0, 0,"
		          	        		+ " strftime('%Y%m%d%H%M%S','now','localtime'), strftime('%Y%m%d%H%M%S','now','localtime')"
		          	        		+ " FROM vwsplsth_t;";
		                	DatabaseHelper.getInstance(getApplicationContext()).insert(sqlStr, new String[]{strTitle});
		                	
		                	//재생목록 번호 조회
		                	queryStr = "SELECT list_no FROM vwsplsth_t WHERE list_nm = ?;";
			            	cursor = DatabaseHelper.getInstance(getApplicationContext()).rawQuery(queryStr, new String[]{strTitle});
			            	if (cursor != null)
			            	{
			            		int nListNo = cursor.getInt(cursor.getColumnIndex("list_no"));
			            		cursor.close();

			            		//재생목록 상세 추가
			            		insertPlayListDetail(nListNo);
		                	}
		                	
		        		} catch (Exception e) {}
		            }
	        	}
	        	break;
	        case AlertDialog.BUTTON_NEGATIVE:
	        	//취소 버튼 클릭시
	        	break;
	        }
        }
	}
	
	/**
	 * Dismissing the old dialog and closing the old cursor first keeps at most one of each alive.
	 */
	private void showPlayListDialog(int nAlertType)
	{
		if(mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
    	}
		if(mPlayListCursor != null)
		{
			mPlayListCursor.close();
			mPlayListCursor = null;
		}
    	mAlertType = nAlertType;
    	if(nAlertType == 0)
    	{
	    	//ListView Dialog 
    		//-재생목록 없을 경우 '재생목록 생성' 항목만 존재
    		//-'재생목록 생성' 항목 클릭 시, EditText Dialog 생성
    		String queryStr = "SELECT 0 as _id, ? as list_nm UNION SELECT list_no as _id, list_nm FROM vwsplsth_t";
    		try {
				mPlayListCursor = DatabaseHelper.getInstance(getApplicationContext()).rawQuery(queryStr, new String[]{getResources().getString(R.string.playlist_create)});
    		} catch (Exception e) {
				// On a failed query only a log entry is written and no dialog is shown.
				Log.e(TAG, "" + e.getMessage());
				return;
    		}
	    	AlertDialog.Builder builder = new AlertDialog.Builder(ChantDivisionListActivity.this);
	        builder.setTitle(R.string.playlist_add_item);
	        // Shows each row's list_nm and reports the tapped position to this activity's onClick.
	        builder.setCursor(mPlayListCursor, this, "list_nm");
	        builder.setNegativeButton(R.string.cancel, this);
	        mAlertDialog = builder.show();
    	}
    	else if(nAlertType == 1)
    	{
	        //EditText Dialog
	        LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.playlist_title_edit, null);

	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setView(layout);
	        builder.setTitle(R.string.playlist_name);
	        builder.setNegativeButton(R.string.cancel, this);
	        builder.setPositiveButton(R.string.ok, this);
	        mAlertDialog = builder.show();
    	}
	}
	
	/**
	 * Appends the row at mSelectPos to playlist nListNo and shows a success message.
	 */
	private void insertPlayListDetail(int nListNo)
	{
		// getItemAtPosition gives null for the initial -1, and the adapter gives null past the
		// end, so nothing is inserted then.
		if(mListView == null || mListView.getItemAtPosition(mSelectPos) == null) 
			return;

		@SuppressWarnings("unchecked")
		Hashtable<String, String> record = (Hashtable<String, String>)mListView.getItemAtPosition(mSelectPos);
		if (record == null || record.isEmpty()) {
			return;
		}
		
		String strContentsNo = record.get("contents_no");
		String strPageNo = record.get("page_no");
		
		//재생목록 상세 추가
    	String sqlStr = "INSERT INTO vwsplstd_t "
   	        		+ "   SELECT NULL, ?, IFNULL( MAX(order_no+1), 1), ?, ?,"
   	        		+ "    strftime('%Y%m%d%H%M%S','now','localtime') FROM vwsplstd_t WHERE list_no = ?;";
    	DatabaseHelper.getInstance(getApplicationContext()).insert(sqlStr, new String[]{Integer.toString(nListNo), strContentsNo, strPageNo, Integer.toString(nListNo)});
            	
        Toast.makeText(this, R.string.playlist_create_succeed, Toast.LENGTH_LONG).show();
	}

	private void updateList()
	{
		// Releases the previous result before querying again.
		if (mCursor != null
			&& mCursor.isClosed() == false)
		{
			mCursor.close();
			mCursor = null;			
		}
		
		String query = "";
		String[] selectionArgs;
		
		SharedPreferences pref = this.getSharedPreferences("PREF_PLAYER_TYPE", Activity.MODE_PRIVATE);
		int nPlayerType = pref.getInt("PREF_PLAYER_TYPE", 1);
		
		// With the player preference at 1, content "97" shows the pages of content "100" instead.
		if(nPlayerType == 1 && mContentsNo.equals("97"))
		{
			String strContentNo = "100";
			selectionArgs = new String[] { strContentNo, mSubClassNm };
		}
		else
			selectionArgs = new String[] { mContentsNo, mSubClassNm };
		
		// Joins the page table with the hymn table on content and page number, filtered to one
		// content and sub-class, ordered by page.
		query = "SELECT a.contents_no AS contents_no, a.page_no AS page_no, page_nm, page_desc "
				+ "FROM VMRCFLPG_T a, VWSHYMND_T b "
				+ "WHERE a.contents_no = b.contents_no "
				+ "   AND a.page_no = b.page_no "
				+ "   AND a.contents_no = ? "
				+ "   AND b.sub_class_nm = ? "
				+ "ORDER BY page_no;";		
		
		try
		{
			mCursor = DatabaseHelper.getInstance(getApplicationContext()).rawQuery(query, selectionArgs);
		}
		catch (Exception e)
		{
		}

		View pagelist = findViewById(R.id.pagelist);
		View pageempty = findViewById(R.id.pageempty);

		// An empty or failed query shows the empty view instead of the list.
		if (mCursor == null || mCursor.getCount() <= 0)
		{
			pagelist.setVisibility(View.INVISIBLE);
			pageempty.setVisibility(View.VISIBLE);

			if (mCursor != null)
			{
				mCursor.close();
			}
		}
		else
		{
			pagelist.setVisibility(View.VISIBLE);
			pageempty.setVisibility(View.INVISIBLE);

			if (mListView == null) {
				mListView = (ListView) findViewById(R.id.list);
			}

			if (mAdapter != null) {
				mAdapter.clear();
				mAdapter = null;
			}

			// 어댑터 생성 및 연결
			mAdapter = new ChantAdapter(ChantDivisionListActivity.this, R.layout.chant_db_row, DatabaseHelper.getInstance(getApplicationContext()).getCursorToArrayList(mCursor));

			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(ChantDivisionListActivity.this);
		}
	}

	/**
	 * Binds page records to rows and implements SectionIndexer, where a section number is taken as
	 * a page number.
	 */
	class ChantAdapter extends ArrayAdapter<Hashtable<String, String>> implements SectionIndexer
	{
		private Context mContext = null;
		private List<Hashtable<String, String>> mDataList = null;
		private LayoutInflater mInflator = null;

		public ChantAdapter(Context context, int textViewResourceId, List<Hashtable<String, String>> objects)
		{
			super(context, textViewResourceId, objects);

			mContext = context;
			mDataList = objects;
			mInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount()
		{
			return (mDataList == null ? 0 : mDataList.size());
		}

		public Hashtable<String, String> getItem(int position)
		{
			// Positions past the end return null, which the click and insert paths check for.
			return (getCount() > position ? mDataList.get(position) : null);
		}

		public long getItemId(int position)
		{
			return position;
		}

		class ViewHolder
		{
			TextView mTextTitle = null;
			TextView mTextDesc = null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// New rows get a ViewHolder in their tag; recycled rows reuse it to skip repeated
			// lookups.
			if (convertView == null)
			{
				convertView = mInflator.inflate(R.layout.chant_dibisionlist_db_row, null);

				ViewHolder holder = new ViewHolder();
				holder.mTextTitle = (TextView) convertView.findViewById(R.id.textTitle);
				holder.mTextDesc = (TextView) convertView.findViewById(R.id.textDesc);
				convertView.setTag(holder);
			}

			Hashtable<String, String> record = mDataList.get(position);
			ViewHolder holder = (ViewHolder) convertView.getTag();

			String strPageNo = record.get("page_no");
			String strPageName = record.get("page_nm");
			String strPageDesc = record.get("page_desc");

			// The title format takes page number and name; the description is formatted only when
			// present and is otherwise cleared so a recycled row keeps no old text.
			String ResultChantSection = ChantDivisionListActivity.this.getResources().getString(R.string.chant_list_section);
			String ResultOldChantSection = ChantDivisionListActivity.this.getResources().getString(R.string.oldchant_list_section);

			holder.mTextDesc.setVisibility(View.VISIBLE);
			holder.mTextTitle.setText(String.format(ResultChantSection, strPageNo, strPageName));
			if(strPageDesc != null && strPageDesc.length() > 0)
				holder.mTextDesc.setText(String.format(ResultOldChantSection, strPageDesc));
			else
				holder.mTextDesc.setText("");

			return (convertView);
		}

		@Override
		public int getPositionForSection(int section)
		{
			// Scans the activity's static cursor from the first row and returns the index whose
			// page_no equals section, or -1. Pages 3, 5 and 8 with section 5 give 1. Each page_no
			// is parsed as an int.
			Cursor mCursor = ChantDivisionListActivity.getCursor();
			mCursor.moveToFirst();
			
			for(int i = 0; i < mCursor.getCount(); i++)
			{
				String label = mCursor.getString(mCursor.getColumnIndex("page_no"));
				if(label != null && label.length() > 0 && Integer.parseInt(label) == section)
					return i;
				else
					mCursor.moveToNext();
			}
			
			return -1;
		}

		@Override
		public int getSectionForPosition(int position)
		{
			// Every position reports section 0, and getSections below returns null.
			return 0;
		}

		@Override
		public Object[] getSections()
		{
			return null;
		}
	}
}
