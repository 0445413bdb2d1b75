/*
 * Shows the saved playlists from the vwsplsth_t table and lets the user create, rename and delete
 * them, or open one in PlayListTocActivity. updateList reloads every row into PlayListAdapter each
 * time the activity resumes and after each change. A context menu on the list drives the actions.
 * Create and rename share one dialog: its kind is kept in mAlertType, and its positive button is
 * handled in onClick(DialogInterface, int). Delete mode (mIsDeleteMode) shows checkboxes, turns
 * taps into selections and is left with the back key. Deleting a playlist removes its rows in
 * vwsplstd_t as well as its header.
 */
package com.brivovik.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovik.database.DatabaseHelper;
import com.brivovik.player.hymnlite.R;

import java.util.Hashtable;
import java.util.List;

public class PlayListActivity extends BaseActivity implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener {
	private static String TAG = PlayListActivity.class.getSimpleName();
	
	private PlayListAdapter mListAdapter;
	private ListView mListView = null;
	private TextView mTextTitle;
	
	/**
	 * The one create or rename dialog: showPlayListDialog always replaces the old one with a new
	 * one, and onClick reads the entered name from it.
	 */
	private AlertDialog mAlertDialog = null;
	
	private int 		mPosition = 0;
	private int 		mTop = 0;
	/**
	 * Row position chosen for rename from the context menu; showPlayListDialog reads the record at
	 * it.
	 */
	private int			mSelectPos = -1;

	/**
	 * list_no of the playlist being renamed, used as the key of the UPDATE.
	 */
	private String		mSelectListNo = "0";
	
	/**
	 * Flipped by each select/unselect-all action: true checks all rows, false clears them.
	 */
	private boolean		mIsSelectAll = false;
	/**
	 * Set when the menu key opens the context menu; no row was long-pressed then, so rename is
	 * left out of that menu.
	 */
	private boolean		mIsOptionMenu = false;
	/**
	 * While true, rows show checkboxes, taps select instead of opening, and the menu offers only
	 * delete and select/unselect all.
	 */
	private boolean		mIsDeleteMode = false;
	
	/**
	 * 0 for create and 1 for rename, set in showPlayListDialog and read when the positive button
	 * is pressed.
	 */
	private int			mAlertType;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.playlistactivity);
        
        mTextTitle = (TextView)findViewById(R.id.text_title);
        mTextTitle.setText(R.string.playlist_title);
        
        mListView = (ListView)findViewById(R.id.playlist);
        // A long press on the list opens the menu built in onCreateContextMenu.
        registerForContextMenu(mListView);
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	// The list is reloaded from the database every time the activity returns to the
    	// foreground.
    	updateList();
    }
    
	@Override
    protected void onPause()
    {
		super.onPause();
    }

    @Override
    protected void onDestroy()
    {
    	if (mListAdapter != null)
        {
    		mListAdapter.clear();
    		mListAdapter = null;
    	}

    	if (mAlertDialog != null)
        {
        	mAlertDialog.dismiss();
        	mAlertDialog = null;
        }
    	
    	mListView = null;
    	// Closes the shared DatabaseHelper instance used by the queries here.
    	DatabaseHelper.getInstance(getApplicationContext()).close();
        super.onDestroy();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (v.getId() == R.id.playlist)
        {
        	menu.clearHeader();
            
        	// Item ids 1 to 5 map to create, rename, delete selected, select/unselect all and
        	// enter delete mode in onContextItemSelected.
        	if (!mIsDeleteMode)
            {
        		menu.add(0, 1, 0, R.string.playlist_create);
            
            	if (!mIsOptionMenu)
        		{
            		menu.add(0, 2, 0, R.string.playlist_rename);
        		}
            
        		menu.add(0, 5, 0, R.string.deletemode);
            }
            else
            {
            	menu.add(0, 3, 0, R.string.delete_select_item);
                menu.add(0, 4, 0, R.string.select_unselect_all);
            }
        	
        	// Reset after each build, so a later long press shows rename again.
        	mIsOptionMenu = false;
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	switch (item.getItemId())
    	{
    		case 1:
    			showPlayListDialog(0);
    		break;
    		
    		case 2:
    		{
    			// The position comes from the long-pressed row; mSelectPos must be set before the
    			// dialog reads it.
    			AdapterView.AdapterContextMenuInfo acmInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
				mSelectPos = acmInfo.position;
    			showPlayListDialog(1);
    		}
	    	break;
	    	
    		case 3:
    			deleteItem();
	    	break;
	    	
	    	case 4:
	    		selectAllToggle();
	    	break;
	    	
	    	case 5:
	    		// Entering delete mode changes the title and rebuilds the list, so getView shows
	    		// the checkboxes.
	    		mIsDeleteMode = true;
	    		mTextTitle.setText(R.string.edit_mode_title);
	    		updateList();
	    	break;
	    	
    		default :
    			super.onContextItemSelected(item);
	    	break;
    	}

    	return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean ret = true;
    	switch (event.getKeyCode())
        {
			case KeyEvent.KEYCODE_MENU :
				mIsOptionMenu = true;
    			// The menu key opens the same context menu as a long press, with mIsOptionMenu
    			// hiding rename.
    			openContextMenu(mListView);
    		break;
    		
    		case KeyEvent.KEYCODE_BACK:
    			// In delete mode, back only leaves the mode and restores the title; otherwise it
    			// goes to the base handler.
    			if (mIsDeleteMode)
                {
                	mIsDeleteMode = false;
	                mTextTitle.setText(R.string.playlist_title);
	        		
	                updateList();
            	}
    			else
    			{
    				ret = super.onKeyDown(keyCode, event);
    			}
    		break;
    		
    		default :
    			ret = super.onKeyDown(keyCode, event);
    	}
    	
    	return ret;
    }
    
    @Override
    public void onClick(View v)
    {
        super.onClick(v);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (which)
        {
        	case DialogInterface.BUTTON_POSITIVE:
        	{
	        	// The button click closes the dialog, so an empty name reopens a fresh dialog of
	        	// the same kind and shows an error message.
	        	EditText title = (EditText)mAlertDialog.findViewById(R.id.edit_playlist_title);

	        	if (title != null)
	        	{
	        		String strTitle = title.getText().toString();

	        		// A name of only spaces counts as empty; any other name is stored as typed,
	        		// spaces included.
	        		if (strTitle.trim().length() < 1)
	            	{
	        			showPlayListDialog(mAlertType);
	        			Toast.makeText(this, R.string.playlist_invalid_name, Toast.LENGTH_LONG).show();
	        			break;
	            	}
	
	            	try
	            	{
	            		if (mAlertType == 0)
	            		{
	            			// For create, a name already used by any playlist is refused the same
	            			// way, by reopening the dialog.
	            			String sql = "SELECT COUNT(*) as tot_cnt FROM vwsplsth_t WHERE list_nm = ?;";
	                		String[] args = { strTitle };
	                    	Cursor cursor = DatabaseHelper.getInstance(getApplicationContext()).rawQuery(sql, args);
	                    	
	                    	if (cursor != null)
	                    	{
	                    		if (cursor.getInt(cursor.getColumnIndex("tot_cnt")) > 0)
	                        	{
	                    			showPlayListDialog(mAlertType);
	                    			Toast.makeText(this, R.string.playlist_already_name, Toast.LENGTH_LONG).show();
	                            	cursor.close();
	                            	break;
	                        	}
	                    		
	                        	cursor.close();
	                    	}

	                    	// The new list_no is one more than the largest in the table, or 1 when
	                    	// the table is empty: with lists 1, 2 and 5, the new one gets 6. The
	                    	// name fills the one parameter, and both timestamps are the local time
	                    	// as yyyyMMddHHmmss.
	                    	sql = "INSERT INTO vwsplsth_t SELECT IFNULL( MAX(list_no+1), 1 ), ?, 0, 0, strftime('%Y%m%d%H%M%S','now','localtime'), strftime('%Y%m%d%H%M%S','now','localtime') FROM vwsplsth_t;";
	                    	DatabaseHelper.getInstance(getApplicationContext()).insert(sql, args);
	                	}
	            		else if (mAlertType == 1)
	                	{
	                		// Rename keys on mSelectListNo, stored when the rename dialog was
	                		// opened.
	                		String sql = "UPDATE vwsplsth_t SET list_nm = ? WHERE list_no = ?;";
	                		String[] args = { strTitle, mSelectListNo };
	                		DatabaseHelper.getInstance(getApplicationContext()).update(sql, args);
	                	}
	
	                	// An exception from the queries skips this reload, leaving the list as it
	                	// was.
	                	updateList();
	            	}
	            	catch (Exception e)
	            	{
	            	}
	        	}
        	}
        	
        	break;
        	
        	case DialogInterface.BUTTON_NEGATIVE:
        	break;
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
    	// In delete mode a tap only toggles the row's check, which the multiple-choice list
    	// handles.
    	if (!mIsDeleteMode && parent.getItemAtPosition(position) != null)
        {
			@SuppressWarnings("unchecked")
			Hashtable<String, String> record = (Hashtable<String, String>)parent.getItemAtPosition(position);
			
	    	if (record != null && !record.isEmpty())
	        {
	        	String strListNo = record.get("list_no");
	            String strListName = record.get("list_nm");
	            
	            try
		    	{
	            	// The playlist's key and name are passed as extras named list_no and list_nm.
	            	Intent intent = new Intent(PlayListActivity.this, PlayListTocActivity.class);
	            	intent.putExtra("list_no", strListNo);
	                intent.putExtra("list_nm", strListName);

		    		startActivity(intent);
		    	} 
	    		catch (ActivityNotFoundException e)
	    		{
	    			Log.e(TAG, "" + e.getMessage());
	    		}
	        }
        }
    }

    private void deleteItem()
    {
    	if (mListView == null)
    	{
    		mListView = (ListView)findViewById(R.id.playlist);
    	}

    	int nItemCnt = mListView.getCount();
		// getCheckItemIds gives the ids of the checked rows; if none are checked, a message is
		// shown before any query runs.
		long[] lSelect = mListView.getCheckItemIds();
		
		if (lSelect.length == 0)
        {
        	Toast.makeText(getApplicationContext(), getResources().getString(R.string.history_item_noneselected), Toast.LENGTH_SHORT).show();
        	return;
        }

		boolean bItemCheck = false;
        // Each checked position is looked up on its own, and its list_no keys the delete in both
        // tables.
        for (int i = 0; i < nItemCnt; i++)
        {
        	if (mListView.isItemChecked(i))
            {
        		@SuppressWarnings("unchecked")
    			Hashtable<String, String> record = (Hashtable<String, String>)mListView.getItemAtPosition(i);
        		
        		if (record != null && !record.isEmpty())
                {
        			String strListNo = record.get("list_no");
        			
        			if (strListNo != null && strListNo.length() >= 1)
                    {
        				String sql, args[] = { strListNo };
                    	
                    	try
                    	{
                    		// The playlist's entries in vwsplstd_t are removed before its header
                    		// row in vwsplsth_t.
                    		sql = "DELETE FROM vwsplstd_t WHERE list_no = ?;";
                    		DatabaseHelper.getInstance(getApplicationContext()).delete(sql, args);
                    		
                    		sql = "DELETE FROM vwsplsth_t WHERE list_no = ?;";
                        	DatabaseHelper.getInstance(getApplicationContext()).delete(sql, args);

                    		bItemCheck = true;
                    	}
                    	catch (Exception e)
                    	{
                    	    // On a failure, deletes already done stay done and the list isn't
                    	    // reloaded.
                    	    Toast.makeText(getApplicationContext(), getResources().getString(R.string.history_item_deleted_fail), Toast.LENGTH_SHORT).show();
                    	    return;
                    	}
                    }
                }
            }
        }

        // bItemCheck turns true once any playlist is deleted; if the checked rows have no list_no,
        // the none-selected message is shown instead.
        if (bItemCheck)
        {
	        // Update list
	        Toast.makeText(getApplicationContext(), getResources().getString(R.string.history_item_deleted), Toast.LENGTH_SHORT).show();
	        updateList();
        }
        else
        {
        	Toast.makeText(getApplicationContext(), getResources().getString(R.string.history_item_noneselected), Toast.LENGTH_SHORT).show();
        }
    }

	private void selectAllToggle()
	{
		mIsSelectAll = !mIsSelectAll;

		if (mListView == null)
    	{
    		mListView = (ListView)findViewById(R.id.playlist);
    	}

		if (mListView.getCount() == 0)
        {
	    	Toast.makeText(getApplicationContext(), getResources().getString(R.string.chant_no_items), Toast.LENGTH_SHORT).show();
        }
		else
		{
			if (mIsSelectAll)
            {
                int Count = mListView.getCount();
                
                // With one row, select-all flips that row's check instead of forcing it on.
                if (Count == 1)
                {
                	boolean checked = mListView.isItemChecked(0);
                	mListView.setItemChecked(0, (checked ? false : true));
                }
                else
                {
	                for (int i = 0; i < Count; i++)
	                {
	                	mListView.setItemChecked(i, true);
	                }
                }
            }
            else
            {
            	// Unselect-all clears every check, whatever the row count.
            	mListView.clearChoices();
            }
			
			// Redrawing makes getView set each checkbox from the list's check states.
			mListAdapter.notifyDataSetChanged();
		}
    }
    
	@SuppressWarnings("unchecked")
	private void showPlayListDialog(int nAlertType)
    {
		// Only one dialog exists at a time, so the earlier one is dismissed first.
		if (mAlertDialog != null)
	    {
	    	mAlertDialog.dismiss();
	    	mAlertDialog = null;
	    }
		
		mAlertType = nAlertType;
		
		String strListName = "";
		// Rename reads the record at mSelectPos and returns without showing a dialog if that row
		// is missing or empty.
		if (nAlertType == 1)
		{
			if (mListView == null || mListView.getItemAtPosition(mSelectPos) == null)
	        {
				return;
	    	}

			Hashtable<String, String> record = (Hashtable<String, String>)mListView.getItemAtPosition(mSelectPos);
			if (record == null || record.isEmpty())
	        {
				return;
	    	}
			
			// Kept for the UPDATE in onClick.
			mSelectListNo = record.get("list_no");
	    	strListName = record.get("list_nm");
		}
		
    	LinearLayout layout = (LinearLayout)LinearLayout.inflate(this, R.layout.playlist_title_edit, null);
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        
		if (nAlertType == 1)
		{
			builder.setTitle(R.string.playlist_rename);
			
			EditText editName = (EditText)layout.findViewById(R.id.edit_playlist_title);
			if (editName == null)
			{
				return;
			}
			
			// The current name is filled in and selected, so typing replaces it.
			editName.setText(strListName);
			editName.selectAll();
		}
		else
		{
			builder.setTitle(R.string.playlist_create);
		}
		
		// Both buttons report to onClick(DialogInterface, int), where cancel does nothing.
		builder.setNegativeButton(R.string.cancel, this);
        builder.setPositiveButton(R.string.ok, this);
        
        mAlertDialog = builder.show();
    }
	
    private void updateList()
    {
    	Cursor cursor = null;
    	
		try
        {
			String sql = "SELECT list_no, list_nm FROM vwsplsth_t";
        	// Every playlist header is fetched on each call.
        	cursor = DatabaseHelper.getInstance(getApplicationContext()).rawQuery(sql, null);
        }
        catch (Exception e)
        {
        }

    	if (cursor != null)
        {
            if (mListView == null)
            {
            	mListView = (ListView)findViewById(R.id.playlist);
            }
    	    
    	    // Clear previous list data.
            if (mListAdapter != null)
            {
            	mListAdapter.clear();
            	mListAdapter = null;
            }

            View emptyView = findViewById(R.id.pageempty);
            // With no rows, the old adapter has already been emptied, so the list shows nothing
            // and the empty view appears instead.
            if (cursor.getCount() <= 0)
            {
            	emptyView.setVisibility(View.VISIBLE);
    	        cursor.close();
    	    }
            else
            {
            	emptyView.setVisibility(View.INVISIBLE);
            	// Rows are converted to Hashtables that this class reads by the keys list_no and
            	// list_nm.
            	mListAdapter = new PlayListAdapter(this, R.layout.playlist_db_row, DatabaseHelper.getInstance(getApplicationContext()).getCursorToArrayList(cursor));
            	mListView.setAdapter(mListAdapter);
    	    	mListView.setOnItemClickListener(this);
            	
            	mListView.setItemsCanFocus(false);
            	// Multiple-choice mode holds the delete selection; outside delete mode,
            	// onItemClick opens the tapped playlist.
            	mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            	cursor.close();
            }
        } 	    
    }
    
    class PlayListAdapter extends ArrayAdapter<Hashtable<String, String>>
    {
		private Context mContext;
		private List<Hashtable<String, String>> mDataList;
		/**
		 * The adapter's own row title view, separate from the activity's title field of the same
		 * name.
		 */
		TextView mTextTitle = null;
		
		public PlayListAdapter(Context context, int textViewResourceId, List<Hashtable<String, String>> items)
		{
			super(context, textViewResourceId, items);
			mContext = context;
			mDataList = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;

			// Views are recycled: a row is inflated only when none is passed in, and each row's
			// title and checkbox are set again every time.
			if (v == null)
			{
		        LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        v = vi.inflate(R.layout.playlist_db_row, null);
		    }

			Hashtable<String, String> record = mDataList.get(position);
			if (record != null && !record.isEmpty())
	        {
				String strTitle = record.get("list_nm");
				
				mTextTitle = (TextView)v.findViewById(R.id.txt_playlist_title);
				if (mTextTitle != null)
				{
					mTextTitle.setText(strTitle);
					mTextTitle.setGravity(Gravity.CENTER_VERTICAL);
				}
	        }
			
			final CheckBox chkDelete = (CheckBox) v.findViewById(R.id.chk_playlist_delete);
			// The checkbox shows the ListView's check state for this position, so it follows
			// selections made by tapping the row or by select-all.
			if (mIsDeleteMode)
            {
				// The activity's list, looked up by id, receives the check changes made through
				// the checkbox.
				final ListView list = (ListView)findViewById(R.id.playlist);
				chkDelete.setVisibility(View.VISIBLE);
                chkDelete.setChecked(((ListView)parent).isItemChecked(position));
                
				chkDelete.setFocusable(false);
				chkDelete.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // A CheckBox has already toggled itself when onClick runs, so isChecked is
                        // the user's new choice. It is copied to the list's check state and the
                        // box is set back, so its shown state comes from the list.
                        CheckBox cBox = (CheckBox)v.findViewById(R.id.chk_playlist_delete);
                        
                        if (cBox.isChecked())
                        {
                        	cBox.setChecked(false);
                            list.setItemChecked(position, true);
                        }
                        else if (!cBox.isChecked())
                        {
                            cBox.setChecked(true);
                            list.setItemChecked(position, false);
                        }
                    }
                });
            }
            else
            {
            	// Outside delete mode the checkbox is removed from the layout.
            	chkDelete.setVisibility(View.GONE);
            }
			
		    return v;
		}
	}
}
