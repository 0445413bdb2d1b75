/*
 * Shows the entries of one play list, read from the database by the list number in the launching
 * intent, and lets the user open an entry in the player, go to a search screen for the list, or
 * switch to a delete mode. updateList runs on every resume and after each mode change or delete.
 * It queries the joined tables, copies the rows into string-keyed records and attaches a fresh
 * adapter. The context menu, opened by long press or the menu key, offers different items
 * depending on mIsDeleteMode, and the adapter reads the same flag to show or hide each row's
 * checkbox. In delete mode the ListView's multiple-choice checks mark the rows that deleteItem
 * removes.
 */
package com.brivovik.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovik.database.DatabaseHelper;
import com.brivovik.player.hymnlite.R;

import java.util.Hashtable;
import java.util.List;

public class PlayListTocActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
	private static String TAG = PlayListTocActivity.class.getSimpleName();


	private PlayListAdapter mListAdapter;
	/**
	 * onCreate overwrites this default with the "list_no" extra; it is bound as the query argument
	 * in updateList and parsed to an int for the search screen.
	 */
	private String mListNo = "0";
	/**
	 * Put back as the title when Back leaves delete mode.
	 */
	private String mListName = "";
	private ListView mListView = null;

    /**
     * Direction of the next select-all toggle; updateList resets it to false because a reload
     * drops the checks.
     */
    private boolean mIsSelectAll = false;
    /**
     * Chooses the context menu items, stops clicks from opening the player, and makes getView show
     * the row checkboxes.
     */
    private boolean mIsDeleteMode = false;
    private TextView mTextTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        

		setContentView(R.layout.playlisttocactivity);

		Intent intent = getIntent();
		mListNo = intent.getStringExtra("list_no");
		mListName = intent.getStringExtra("list_nm");

		mTextTitle = (TextView)findViewById(R.id.text_title);
		mTextTitle.setText(mListName);

		mListView = (ListView)findViewById(R.id.playlist);
		// Both a long press and openContextMenu from the menu key reach onCreateContextMenu with
		// this view.
		registerForContextMenu(mListView);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloading on each resume makes the list reflect changes made while another screen was in
		// front.
		updateList();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mListAdapter != null) {
			mListAdapter.clear();
			mListAdapter = null;
		}
		mListView = null;

        	// Closes the helper obtained through getInstance, the same one used here for queries
        	// and deletes.
        	DatabaseHelper.getInstance(getApplicationContext()).close();
        
		super.onDestroy();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		if (v.getId() == R.id.playlist)
		{
			menu.clearHeader();
			// The ids FIRST+0 to FIRST+3 are matched in onContextItemSelected.
			if (!mIsDeleteMode) {
				menu.add(Menu.NONE, Menu.FIRST + 0, Menu.NONE, R.string.searchmode);
				menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, R.string.deletemode);
			}
			else
			{
	            menu.add(Menu.NONE, Menu.FIRST + 2, Menu.NONE, R.string.delete_select_item);
	            menu.add(Menu.NONE, Menu.FIRST + 3, Menu.NONE, R.string.select_unselect_all);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
		case Menu.FIRST + 0:
            {
	           Intent intent = new Intent(this, ChantSearchListActivity.class);
	           // Integer.parseInt throws NumberFormatException if mListNo is not a decimal number.
	           intent.putExtra("list_no", Integer.parseInt(mListNo));
	           intent.putExtra("SEARCH_TYPE",1);
	           startActivity(intent);
            }
			break;
			
		case Menu.FIRST + 1:
			// Entering delete mode swaps the title and rebuilds the adapter so getView draws the
			// checkboxes.
			mIsDeleteMode = true;
            mTextTitle.setText(R.string.edit_mode_title);
            updateList();
            break;
			
		case Menu.FIRST + 2:
			deleteItem();
			break;

		case Menu.FIRST + 3:
			selectAllToggle();
            break;
            
		default:
			super.onContextItemSelected(item);
		}
		// True is returned for every item, including those passed on to super.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean ret = true;
		switch (event.getKeyCode()) {

		case KeyEvent.KEYCODE_BACK:
			// Back leaves delete mode first; otherwise falls through to the default handling
			if (mIsDeleteMode)
			{
				mIsDeleteMode = false;
				mTextTitle.setText(mListName);
	            updateList();
	            break;
			}
			
		default:
			ret = super.onKeyDown(keyCode, event);
			break;

		// The menu key opens the list's context menu instead of an options menu and consumes the
		// key.
		case KeyEvent.KEYCODE_MENU:
			openContextMenu(mListView);
			break;
		}
		return ret;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// In delete mode nothing happens here; in multiple-choice mode the ListView itself toggles
		// the row's checked state on click.
		if (!mIsDeleteMode) {
			if (parent.getItemAtPosition(position) != null) {
				@SuppressWarnings("unchecked")
				Hashtable<String, String> record = (Hashtable<String, String>) parent.getItemAtPosition(position);
				if (record != null) {
					if (!record.isEmpty()) {
						
					    // Values are looked up by the query's column names and passed to the
					    // player as strings, together with PLAY_TYPE 2 and STOP true.
					    String strListNo = record.get("list_no");
					    String strSeqNo = record.get("seq_no");
					    String strPageName = record.get("page_nm");
					    String strOrderNo = record.get("order_no");
					    String strContentsNo = record.get("contents_no");
					    String strPageNo = record.get("page_no");

					     
						try{
				             Intent intent = new Intent(this, PlayerActivity.class);
				             intent.putExtra("PLAY_TYPE", 2);
				             intent.putExtra("list_no", strListNo);
				             intent.putExtra("seq_no", strSeqNo);
				             intent.putExtra("page_nm", strPageName);
				             intent.putExtra("order_no", strOrderNo);
				             intent.putExtra("contents_no", strContentsNo);
				             intent.putExtra("page_no", strPageNo);
				             intent.putExtra("STOP", true);
				             
				             startActivity(intent);
						}
			        	catch(ActivityNotFoundException e)
			        	{
			        		// A missing player activity is only logged, so the click has no
			        		// visible effect.
			        		Log.e(TAG, "" + e.getMessage());
			        	}
					} 
				}
			}
		}
	}

	/**
	 * Removes each checked row from the list table by list number and sequence number, with one
	 * delete statement per row. If any delete throws, a failure toast is shown and the method
	 * returns at once, without reloading the list. Example: with five rows and positions 1 and 3
	 * checked, two deletes run, then one success toast and a reload.
	 */
	private void deleteItem()
	{
		if (mListView == null) mListView = (ListView)this.findViewById(R.id.playlist);

		int nItemCnt = mListView.getCount();

		String query = "DELETE FROM vwsplstd_t WHERE list_no = ? AND seq_no = ?;";

		// Only the length matters here, as a quick test for any selection; the rows themselves are
		// found by isItemChecked over every position.
		long[] lSelect = mListView.getCheckItemIds();
		if (lSelect.length != 0)
		{
			boolean bItemCheck = false;
			for(int i=0; i<nItemCnt;i++)
			{
				if(mListView.isItemChecked(i))
				{
					@SuppressWarnings("unchecked")
					Hashtable<String, String> record = (Hashtable<String, String>) mListView.getItemAtPosition(i);
					if (record != null) {
						if (!record.isEmpty()) 
						{
							String strListNo = record.get("list_no");
							String strSeqNo = record.get("seq_no");
							
							// Rows with a null or empty list number are skipped; seq_no is bound
							// as it is.
							if(strListNo != null && strListNo.length() >= 1)
							{

								String[] args= new String[2];
								args[0] = strListNo;
								args[1] = strSeqNo;

								try
								{
									DatabaseHelper.getInstance(getApplicationContext()).delete(query, args);
									bItemCheck = true;
								}
								catch(Exception e)
								{
						    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.history_item_deleted_fail) , Toast.LENGTH_SHORT).show();
									return;
								}
							}						
						}
					}
				}			
			}
			
			// True once at least one delete succeeded; if every checked row lacked a list number,
			// the none-selected toast appears instead.
			if (bItemCheck)
			{
	    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.history_item_deleted) , Toast.LENGTH_SHORT).show();
	    		updateList();
			}
			else
			{
	    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.history_item_noneselected) , Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.history_item_noneselected) , Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Flips mIsSelectAll and applies it: true checks every row and false clears all checks. With a
	 * single row, the select step toggles that row instead, so an already checked row becomes
	 * unchecked. The flag also flips on an empty list, where only a toast is shown. Example: with
	 * three rows, the first call checks all three and the second clears them.
	 */
	private void selectAllToggle()
	{
		mIsSelectAll = mIsSelectAll ? false : true;
		int Count = 0;
		if (mListView == null) mListView = (ListView)this.findViewById(R.id.playlist);
		if (mListView.getCount() == 0)
		{
    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.chant_no_items) , Toast.LENGTH_SHORT).show();
		}
		else
		{
			if (mIsSelectAll) 
			{
				Count = mListView.getCount();
				if(Count == 1)
				{
					boolean checked = mListView.isItemChecked(0);
					mListView.setItemChecked(0, checked ? false : true);
				}
				else
				{
					for(int i=0; i<Count; ++i)
						mListView.setItemChecked(i, true);
				}
			}
			else 
			{
				mListView.clearChoices();
			}
			// Redraws the rows so getView copies the new checks into the checkboxes.
			mListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Joins the list table with the page, contents and category tables for mListNo. Any exception
	 * during the query is swallowed, leaving cursor null, so the screen keeps its previous state.
	 * An empty result clears the old adapter's items, which empties the attached list, and shows
	 * the empty view.
	 */
	private void updateList()
	{
		Cursor cursor = null;

		try {
			String[] args= new String[1];
			args[0] = mListNo;
			cursor = DatabaseHelper.getInstance(getApplicationContext()).rawQuery("SELECT list_no, seq_no, order_no, a.contents_no, a.page_no, category_nm, logical_title, page_nm "+
					   "FROM vwsplstd_t a, vmrcflpg_t b, vmrcontm_t c, vmrcateg_t d "+
					   "WHERE list_no = ? AND a.contents_no = b.contents_no    AND a.contents_no = c.contents_no AND a.page_no = b.page_no AND c.category_no = d.category_no;",args);


			
		} catch (Exception e) {
		}

		if (cursor != null) {

			

			if (mListView == null) mListView = (ListView)this.findViewById(R.id.playlist);

			if (mListAdapter != null) {
				mListAdapter.clear();
				mListAdapter = null;
			}
			// A reload drops the checks, so select-all starts over.
			mIsSelectAll = false;

			View empty = findViewById(R.id.pageempty);
			if(cursor.getCount() <= 0)
			{
				empty.setVisibility(View.VISIBLE);
				cursor.close();
			}
			else
			{
				empty.setVisibility(View.INVISIBLE);
				
				// The adapter works from the returned list of records, and the cursor is closed
				// right after it is built.
				mListAdapter = new PlayListAdapter(this, R.layout.playlist_detail_db_row, DatabaseHelper.getInstance(getApplicationContext()).getCursorToArrayList(cursor));
				mListView.setAdapter(mListAdapter);
				mListView.setOnItemClickListener(this);
	            mListView.setItemsCanFocus(false);
	            // Multiple choice is what lets deleteItem and selectAllToggle read and set row
	            // checks; setItemsCanFocus(false) keeps clicks going to the rows.
	            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				cursor.close();
			}

		}
	}

	/**
	 * Inner, non-static adapter, so getView reads the activity's mIsDeleteMode and can look up the
	 * activity's list view.
	 */
	class PlayListAdapter extends ArrayAdapter<Hashtable<String, String>>
	{
		private Context mContext;
		private List<Hashtable<String, String>> mDataList;
		   
		/**
		 * This field shadows the activity's mTextTitle inside the adapter and is reassigned on
		 * every getView call.
		 */
		TextView mTextTitle = null;
		TextView mTextDesc = null;

		public PlayListAdapter(Context context, int textViewResourceId, List<Hashtable<String, String>> items)
		{
			super(context, textViewResourceId, items);

			mContext = context;
			mDataList = items;
		}

		public View getView(final int position, View convertView, final ViewGroup parent)
		{
			View newView = convertView;

			// A recycled row is reused as it is; a new one is inflated with no parent.
			if (newView == null) newView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.playlist_detail_db_row, null);

			// mDataList is the list given to super, so positions match the adapter's items.
			Hashtable<String, String> record = mDataList.get(position);
			if (record != null)
			{
				if (!record.isEmpty()) 
				{
					String strCateName = record.get("category_nm");
					String strPageNo = record.get("page_no");
					String strPageName = record.get("page_nm");
					String strDesc = record.get("logical_title");

					// Hymnal categories show the hymn number in front of the page name
					String strTitle;
					if (strCateName != null && (strCateName.equals("\ucc2c\uc1a1\uac00") || strCateName.equals("\ud1b5\uc77c\ucc2c\uc1a1\uac00"))) strTitle = "" + strPageNo + "\uc7a5 " + strPageName ;
					else strTitle = strPageName;

					mTextTitle = (TextView) newView.findViewById(R.id.txt_playlist_title);
					mTextDesc = (TextView) newView.findViewById(R.id.txt_desc);
					
					if (mTextTitle != null) mTextTitle.setText(strTitle);
					if (mTextDesc != null) mTextDesc.setText(strDesc) ; 
				}
			}

	        CheckBox chkDelete = (CheckBox)newView.findViewById(R.id.chk_playlist_delete);
	        if (mIsDeleteMode)
	        {
	            final ListView list = (ListView)findViewById(R.id.playlist);
	            chkDelete.setVisibility(View.VISIBLE);
	            // The box mirrors the ListView's checked state for this position each time the row
	            // is drawn.
	            chkDelete.setChecked(((ListView)parent ).isItemChecked(position));
	            // A focusable child would keep the row from receiving item clicks.
	            chkDelete.setFocusable(false);
	            // A tap on the box checks the row in the ListView when the box was toggled on and
	            // unchecks it when toggled off; deleteItem reads that ListView state.
	            chkDelete.setOnClickListener(new View.OnClickListener()
	            {
	                    @Override
	                    public void onClick(View v)
	                    {
	                    	CheckBox cBox = (CheckBox)v.findViewById(R.id.chk_playlist_delete);
	                    	if(cBox.isChecked())
	                    	{
	                    		cBox.setChecked(false);
	                    		list.setItemChecked(position, true);       
	                    	}
	                    	else if(cBox.isChecked()==false)
	                    	{
	                    		cBox.setChecked(true);
	                    		list.setItemChecked(position, false);
	                    	}
	                    }
	            });
	        }
	        else
	        {
	            // Hidden outside delete mode, so rows recycled from delete mode lose their boxes.
	            chkDelete.setVisibility(View.GONE);
	        }
	        					
			return newView;
		}
	}

}
