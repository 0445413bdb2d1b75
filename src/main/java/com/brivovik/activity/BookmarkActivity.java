/*
 * Lists bookmarked pages from the database. The user can open a bookmark in a player, add it to a
 * playlist, or delete bookmarks in a checkbox mode. updateList runs on every resume and after each
 * mode change: it rebuilds the adapter from a joined query and restores the scroll position saved
 * in onPause. A single context menu, opened by a long press or the MENU key, drives all actions,
 * and its items depend on mIsDeleteMode and mIsOptionMenu. The playlist dialogs share mAlertType,
 * mAlertDialog and mPlayListCursor with the DialogInterface onClick callback, which reads
 * mSelectPos to know which bookmark to insert.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.brivovik.util.StringUtil;

import java.util.Hashtable;
import java.util.List;

public class BookmarkActivity extends BaseActivity implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener {
    /**
     * Debug Tag
     */
    private static String TAG = BookmarkActivity.class.getSimpleName();

    /**
     * 목록 View
     */
    private ListView mListView = null;

    /**
     * 목록 View Adapter
     */
    private ChantAdapter mChantAdapter;

    /**
     * 현재 보여지는 포지션. 
     */
    private int    mPosition = 0;

    /**
     * 첫 번째로 보이는 항목 View 의 Top 위치
     */
    private int mTop = 0;

    /**
     * List position of the row long-pressed for "add to playlist". It is set in
     * onContextItemSelected case 1 and read later by insertPlayListDetail once a playlist has been
     * picked or created; it stays -1 until a row is picked.
     */
    private int mSelectPos = -1;

    /**
     * Edit 모드(전체선택, 선택해제에 대한 처리)
     */
    private boolean mIsSelectAll = false;

    /**
     * Option 버튼의 메뉴가 실행 되었는지 확인
     */
    private boolean mIsOptionMenu = false;

    /**
     * 삭제모드인지 여부 : true 면 삭제모드 상태(체크박스가 보임) 이고 false 면 목록 입니다.
     */
    private boolean mIsDeleteMode = false;

    /**
     * mAlertDialog holds the one open playlist dialog, mPlayListCursor the cursor behind its list,
     * and mAlertType which dialog it is (0 = pick a playlist, 1 = enter a new name), so the shared
     * onClick can tell the callbacks apart.
     */
    private AlertDialog mAlertDialog = null;
    private Cursor      mPlayListCursor = null;
    private int         mAlertType;
    private TextView    mTextTitle;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.bookmarkactivity );

        // 식별 텍스트용 View.
        mTextTitle = (TextView)findViewById( R.id.text_title );
        mTextTitle.setText( R.string.chant_bookmarktitle );

        mListView = (ListView)findViewById( R.id.list );

        // Registering the list means a long press and openContextMenu from the MENU key both build
        // their menu in onCreateContextMenu.
        registerForContextMenu( mListView );
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 현재 포지션(다른 화면으로 이동 후 돌아왔을때 보던 위치로 이동)
        mPosition = mListView.getFirstVisiblePosition();

        // The top offset of the first visible child is saved along with its position, so
        // setSelectionFromTop in updateList restores the exact pixel scroll and not just the row;
        // an empty list has no child and gives 0.
        View v = mListView.getChildAt( 0 );
        mTop = (v == null) ? 0 : v.getTop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume picks up bookmarks changed on other screens and reapplies the
        // saved scroll position.
        updateList();
    }

    @Override
    protected void onDestroy() {
        // Releases the adapter's rows, the list reference and any playlist cursor still open from
        // a dialog, then closes the database helper.
        if( mChantAdapter != null ) {
            mChantAdapter.clear();
            mChantAdapter = null;
        }

        // 목록 View
        mListView = null;

        // 재생목록 Cursor
        if(mPlayListCursor != null) {
            mPlayListCursor.close();
            mPlayListCursor = null;
        }

        // 데이터 베이스
        DatabaseHelper.getInstance( getApplicationContext() ).close();

        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
        super.onCreateContextMenu( menu, v, menuInfo );

        switch( v.getId() ) {
        case R.id.list:
            // In list mode the menu offers add to playlist (1), open playlists (2) and delete mode
            // (5); in delete mode it offers delete checked (3) and select/unselect all (4). Item 1
            // needs the position of a long-pressed row, so it is left out when the MENU key opened
            // the menu.
            if( mIsDeleteMode == false ) {
                if( mIsOptionMenu == false ) {
                    menu.add( 0, 1, 0, R.string.playlist_add_item );
                }
                menu.add( 0, 2, 0, R.string.playlist_move_view );
                menu.add( 0, 5, 0, R.string.deletemode );
            } else {
                menu.add( 0, 3, 0, R.string.delete_select_item );
                menu.add( 0, 4, 0, R.string.select_unselect_all );
            }

            // Cleared after each build so the next long press shows the full menu again.
            mIsOptionMenu = false;
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        // Item ids match those added in onCreateContextMenu. Every branch returns true, so the
        // selection counts as handled even for unknown ids after super has run.
        switch( item.getItemId() ) {
        case 1:
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            mSelectPos = info.position;
            showPlayListDialog(0);
            break;
        case 2:
            Intent intent = new Intent( BookmarkActivity.this, PlayListActivity.class );
            startActivity( intent );
            break;
        case 3:
            deleteSelectItem();
            break;
        case 4:
            selectAllToggle();
            break;
        case 5:
            // Switching to delete mode rebuilds the list so getView shows the checkboxes, and the
            // title changes to the edit title.
            mIsDeleteMode = true;
            mTextTitle.setText( R.string.edit_mode_title );
            updateList();
            break;
        default:
            super.onContextItemSelected( item );
            break;
        }

        return true;
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // MENU opens the list's context menu instead of an options menu. BACK first leaves delete
        // mode and is passed to super only when the screen is already in list mode.
        switch( event.getKeyCode() ) {
        case KeyEvent.KEYCODE_MENU:
            // Option 버튼의 메뉴가 실행 되었는지 확인 
            mIsOptionMenu = true;
            openContextMenu( mListView );
            return true;
        case KeyEvent.KEYCODE_BACK :
            if( mIsDeleteMode ) {
                mIsDeleteMode = false;

                mTextTitle.setText( R.string.chant_bookmarktitle );
                updateList();    // 삭제모드 이후 목록에 대한 처리를 처음으로 해준다.(선택한 삭제모드 목록의 Item 이 안남게...)

                return true;
            } else {    // 목록 상태일때 BACK 버튼 처리.
                return super.onKeyDown( keyCode, event );
            }
        default:
            return super.onKeyDown( keyCode, event );
        }
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
        // 삭제 모드 일때 는 리스너를 호출하지 않음
        if( mIsDeleteMode != true && parent.getItemAtPosition( position ) != null ) {
            // Each row is a Hashtable keyed by the column names of the query in updateList.
            Hashtable<String, String> record = (Hashtable<String, String>)parent.getItemAtPosition( position );
            if( record == null || record.isEmpty() ) { // 확인용.(방어코드)
                return;
            }

            String strContentsNo    = record.get( "contents_no" );
            String strPageNo        = record.get( "page_no" );
            String strCategoryNm    = record.get( "logical_title" );

            try {
                // contents_no "99" goes to the MIDI play screen and every other value to
                // PlayerActivity, with "100" sent as "97". Both get the page identifiers plus
                // PLAY_TYPE 3 and STOP true. For example, contents_no "100" with page_no "12"
                // starts PlayerActivity with contents_no "97" and page_no "12".
                if( strContentsNo.equals("99") == true ) {	// MIDI 재생 화면
                    Intent intent = new Intent( BookmarkActivity.this, ChantMidiPlayActivity.class );
                    intent.putExtra( "contents_no",     strContentsNo );
                    intent.putExtra( "page_no",         strPageNo );
                    intent.putExtra( "logical_title",   strCategoryNm );
                    intent.putExtra( "PLAY_TYPE",     3 );
                    intent.putExtra( "STOP",          true );
                    
                    startActivity( intent );                    
                } else {
                    Intent intent = new Intent( BookmarkActivity.this, PlayerActivity.class );
                    if( strContentsNo.equals( "100" ) == true ) {
                    	strContentsNo = "97";
                    }
                    intent.putExtra( "contents_no",     strContentsNo );
                    intent.putExtra( "page_no",         strPageNo );
                    intent.putExtra( "logical_title",   strCategoryNm );
                    intent.putExtra( "PLAY_TYPE",         3 );
                    intent.putExtra( "STOP",             true );
                    
                    startActivity( intent );
                }
            } catch( ActivityNotFoundException e ) {
                Log.e( TAG, "" + e.getMessage() );
            }
        }
    }

    /**
     * Adapter over the bookmark rows that renders a title, a date and, in delete mode, a checkbox
     * loaded from the ListView's checked state. Its mTextTitle shadows the activity's title view
     * of the same name, and all three text fields are rebound to the current row's views on each
     * getView call.
     */
    class ChantAdapter extends ArrayAdapter<Hashtable<String, String>> {
        private Context mContext;

        private List<Hashtable<String, String>> mDataList;

        TextView mTextTitle = null;
        TextView mTextDesc = null;
        TextView mTextDate = null;

        public ChantAdapter( Context context, int textViewResourceId, List<Hashtable<String, String>> items ) {
            super( context, textViewResourceId, items );
            mContext = context;

            mDataList = items;
        }

        @Override
        public View getView( final int position, View convertView, ViewGroup parent ) {
            View newView = convertView;
            // A recycled row is reused when one is given, and chant_db_row_edit is inflated only
            // when convertView is null, so each lookup below has to reset whatever state the
            // previous row left.
            if( newView == null ) {
                LayoutInflater li = (LayoutInflater)mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                newView = li.inflate( R.layout.chant_db_row_edit, null );
            }

            Hashtable<String, String> record = mDataList.get( position );
            if( record != null && !record.isEmpty() ) {
                String strCateName  = record.get( "category_nm" );
                String strPageNo    = record.get( "page_no" );
                String strPageName  = record.get( "page_nm" );
                String strDate      = record.get( "ins_dt"  );

                /// 제목
                String strTitle = "";

                mTextTitle  = (TextView)newView.findViewById( R.id.textTitle );
                /// 내용
                mTextDesc   = (TextView)newView.findViewById( R.id.textDesc );
                /// 날짜
                mTextDate   = (TextView)newView.findViewById( R.id.textDate );

                mTextDesc.setVisibility( View.GONE );
                mTextDate.setVisibility( View.VISIBLE );

                // Rows in the two categories named here get the page number prefixed: page_no "12"
                // with page_nm "X" gives "12장 X". Other categories show page_nm alone.
                if( strCateName != null && (strCateName.equals( "찬송가" ) || strCateName.equals( "통일찬송가" )) ) {
                    strTitle = strPageNo + "장 " + strPageName;
                } else {
                    strTitle = strPageName;
                }

                mTextTitle.setText( strTitle );

                String foramtDate;
                // The first 14 characters of ins_dt are split 4,2,2 and 2,2,2 into the form
                // "yyyy.MM.dd HH:mm:ss"; a shorter value shows the current date from StringUtil
                // instead.
                if( strDate.length() >= 14 ) {

                    foramtDate = String.format( "%s.%s.%s %s:%s:%s", strDate.substring( 0, 4 ), strDate.substring( 4, 6 ), strDate.substring( 6, 8 ), strDate.substring( 8, 10 ), strDate.substring( 10, 12 ), strDate.substring( 12, 14 ) );                    

                } else {
                    foramtDate =  StringUtil.getCurrentDate();
                }

                mTextDate.setText( foramtDate );
            }

            CheckBox chkDelete = (CheckBox)newView.findViewById( R.id.checkDelete );
            // In delete mode the checkbox takes this position's checked state from the ListView
            // and is made unfocusable so row clicks still reach the list; in list mode it is
            // hidden.
            if( mIsDeleteMode == true ) {
                final ListView list = (ListView)findViewById( R.id.list );

                chkDelete.setChecked( ((ListView)parent).isItemChecked( position ) );
                chkDelete.setFocusable( false );
                chkDelete.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        CheckBox cBox;
                        cBox = (CheckBox)v.findViewById( R.id.checkDelete );

                        if( cBox.isChecked() == true ) {
                            cBox.setChecked( false );
                            list.setItemChecked( position, true );
                        } else if( cBox.isChecked() == false ) {
                            cBox.setChecked( true );
                            list.setItemChecked( position, false );
                        }
                    }
                });
            } else {
                chkDelete.setVisibility( View.GONE );
            }

            return newView;
        }
    }

    /**
     * Handles both playlist dialogs. A non-negative which is a tap on a row of the picker
     * (mAlertType 0): row 0 opens the name dialog, and for any other row the first column is read
     * as list_no and the bookmark at mSelectPos is added to that list. Negative values are the
     * dialog buttons; only the positive button of the name dialog (mAlertType 1) does work, and
     * cancel falls through.
     */
    @Override
    public void onClick( DialogInterface dialog, int which ) {
        if( mAlertType == 0 && which >= 0 ) {
            if( which == 0 ) {
                showPlayListDialog( 1 );
            } else {
                if(mPlayListCursor == null) return;
                if( mPlayListCursor.moveToPosition( which ) ) {
                    int nListNo = mPlayListCursor.getShort( 0 );
                    insertPlayListDetail(nListNo);
                }
            }

            // The picker's cursor is closed once a row is handled. After row 0, showPlayListDialog
            // has already closed and cleared it, hence the null check.
            if(mPlayListCursor != null) {
                mPlayListCursor.close();
                mPlayListCursor = null;
            }
        } else {
            switch( which ) {
            case DialogInterface.BUTTON_POSITIVE:
                if( mAlertType == 1 ) {
                    // The name field is looked up in the dialog's own view tree, because it lives
                    // in the inflated playlist_title_edit layout.
                    EditText title = (EditText)mAlertDialog.findViewById( R.id.edit_playlist_title );
                     
                    if( title != null ) {
                        String strTitle = title.getText().toString();
                        // A blank or whitespace-only name reopens an empty name dialog with an
                        // error toast instead of creating a list.
                        if( strTitle.trim().length() < 1 ) {
                            showPlayListDialog( 1 );    
                            
                            Toast.makeText( this, R.string.playlist_invalid_name, Toast.LENGTH_LONG ).show();
                            return;
                        }

                        // 1. 중복되는 이름이 있는지 검색
                        String   query = "SELECT COUNT(*) as tot_cnt FROM vwsplsth_t WHERE list_nm = ?;";
                        String[] args  = { strTitle };
                        Cursor   cursor = null;
                        
                        cursor = DatabaseHelper.getInstance( getApplicationContext() ).rawQuery( query, args );
                        if( cursor != null ) {
                            int nTotCnt = cursor.getInt( cursor.getColumnIndex( "tot_cnt" ) );
                            // A count above zero means a playlist with this name already exists,
                            // so the dialog is reopened with a toast and nothing is inserted.
                            if(nTotCnt > 0) {
                                showPlayListDialog( 1 );    
                                
                                Toast.makeText( this, R.string.playlist_already_name, Toast.LENGTH_LONG ).show();
                                cursor.close();
                                return;
                            }
                            cursor.close();
                        }

                        // 2. 입력을 수행
                        try {
                            // The new list_no is one past the current maximum, or 1 for an empty
                            // table; for example, lists 1 to 4 give 5. The two trailing columns
                            // get the current local time as yyyyMMddHHmmss, and the same args
                            // array supplies the name.
                            query  = "INSERT INTO vwsplsth_t SELECT IFNULL( MAX(list_no+1), 1 ), ?, 0, 0, strftime('%Y%m%d%H%M%S','now','localtime'), strftime('%Y%m%d%H%M%S','now','localtime') FROM vwsplsth_t;";
                            DatabaseHelper.getInstance( getApplicationContext() ).insert( query, args );
                            
                            // 3. list_no를 구하기 위해 쿼리 수행
                            query   = "SELECT list_no FROM vwsplsth_t WHERE list_nm = ?;";
                            // The new list_no is read back by name rather than taken from the
                            // insert, and the selected bookmark is then added to that list. Any
                            // exception in this block is swallowed without a message.
                            cursor = DatabaseHelper.getInstance( getApplicationContext() ).rawQuery( query, args );
                            if( cursor != null ) {
                                // 4. list_no 획득
                                int nListNo = cursor.getInt( cursor.getColumnIndex( "list_no" ) );
                                cursor.close();
                                
                                // 5. insert 수행
                                insertPlayListDetail(nListNo);
                            }
                        } catch( Exception e ) {
                            // Nothing
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Replaces whatever playlist dialog is open. The old dialog is dismissed and its cursor closed
     * before mAlertType is set, so onClick sees the type and cursor of the dialog just shown. Type
     * 0 lists the existing playlists together with a "create" row; type 1 asks for a new name.
     */
    private void showPlayListDialog( int nAlertType ) {
        if( mAlertDialog != null ) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        if(mPlayListCursor != null) {
            mPlayListCursor.close();
            mPlayListCursor = null;
        }
        
        mAlertType = nAlertType;
        // playlist
        if( nAlertType == 0 ) {
            // The first SELECT adds a row with _id 0 whose name is the localized create label, and
            // the other rows use list_no as _id; onClick treats position 0 as the create row.
            String query 	= "SELECT 0 as _id, ? as list_nm UNION SELECT list_no as _id, list_nm FROM vwsplsth_t";
            String[] args  	= { getResources().getString( R.string.playlist_create ) };
            
            try {
            	mPlayListCursor = DatabaseHelper.getInstance( getApplicationContext() ).rawQuery( query, args );
            } catch (Exception e) {
            	Log.e( TAG, "" + e.getMessage() );
            	return;
			}

            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setTitle( R.string.playlist_add_item );
            // Rows are labelled by list_nm, and tapping one calls this activity's onClick with the
            // row position as which.
            builder.setCursor( mPlayListCursor, this, "list_nm");
            builder.setNegativeButton( R.string.cancel, this );
            mAlertDialog = builder.show();
        } else if( nAlertType == 1 ){
            LinearLayout layout = (LinearLayout)View.inflate( this, R.layout.playlist_title_edit, null );

            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setView( layout );
            builder.setTitle( R.string.playlist_name );
            builder.setNegativeButton( R.string.cancel, this );
            builder.setPositiveButton( R.string.ok, this );

            mAlertDialog = builder.show();
        }
    }

    /**
     * Appends the bookmark at mSelectPos to playlist nListNo in vwsplstd_t. order_no is one past
     * the highest order in that list, or 1 when the list is empty; for example, entries ordered 1
     * to 3 give 4. nListNo is bound twice, once as the inserted value and once in the WHERE
     * clause. The method returns silently when the list view or the row is missing, and otherwise
     * shows the success toast after the insert call.
     */
    private void insertPlayListDetail(int nListNo) {
        if(mListView == null || mListView.getItemAtPosition( mSelectPos ) == null) return;
        
        Hashtable<String, String> record = (Hashtable<String, String>)mListView.getItemAtPosition( mSelectPos );
        if( record == null || record.isEmpty() ) { // 확인용.(방어코드)
            return;
        }

        String strContentsNo    = record.get( "contents_no" );
        String strPageNo        = record.get( "page_no" );
        
        Log.d( TAG, "strContentsNo : " + strContentsNo + " strPageNo : " + strPageNo );
        
        String query 	= "INSERT INTO vwsplstd_t"
        		+ "    SELECT NULL, ?, IFNULL( MAX(order_no+1), 1), ?, ?,"
        		+ "    strftime('%Y%m%d%H%M%S','now','localtime') FROM vwsplstd_t WHERE list_no = ?;";
        String[] args 	= { Integer.toString( nListNo ), strContentsNo, strPageNo, Integer.toString( nListNo ) };
        
        DatabaseHelper.getInstance( getApplicationContext() ).insert( query, args );
        
        // 성공 메시지
        Toast.makeText( this, R.string.playlist_create_succeed, Toast.LENGTH_LONG).show();
    }

    /**
     * 선택한 항목 삭제
     */
    private void deleteSelectItem() {
        // Deletes the bookmark of every checked row from VMRBMARK_T, matching on contents_no,
        // page_no and file_offset.
        int   i, nItemCnt;
        // 목록을 가지고 온다.
        if( mListView == null ) {
            mListView = (ListView)findViewById( R.id.list );
        }
        nItemCnt = mListView.getCount();

        String query    = "DELETE FROM VMRBMARK_T WHERE contents_no = ? AND page_no = ? AND file_offset = ?;";
        // getCheckItemIds only decides whether to proceed, with an empty array meaning nothing is
        // selected. The rows actually deleted come from isItemChecked over every position.
        long[] lSelect  =  mListView.getCheckItemIds();

        if( lSelect.length != 0 ) {
            String strContentsNo;    // 컨텐츠 번호
            String strPageNo;        // 페이지 번호
            String strFileOffset;    // 파일 오프셋
            String[] args = new String[3];

            boolean bItemCheck = false;

            for( i = 0; i < nItemCnt; i++ ) {
                if( mListView.isItemChecked( i ) ) {
                    Hashtable<String, String> record = (Hashtable<String, String>)mListView.getItemAtPosition( i );
                    if( record != null && !record.isEmpty() ) {
                        strContentsNo  = record.get( "contents_no" );
                        strPageNo      = record.get( "page_no" );
                        strFileOffset  = record.get( "file_offset" );

                        // Rows without contents_no or page_no are skipped and do not count as
                        // deleted.
                        if( strContentsNo != null && strContentsNo.length() >= 1 &&
                            strPageNo != null && strPageNo.length() >= 1 ) {
                            args[0] = strContentsNo;
                            args[1] = strPageNo;
                            args[2] = strFileOffset;

                            try {
                                DatabaseHelper.getInstance( getApplicationContext() ).delete( query, args );
                                bItemCheck = true;
                            } catch( Exception e ) {
                                // The first failed delete ends the loop with a failure toast; rows
                                // deleted before it stay deleted and the list is not refreshed.
                                Toast.makeText( getApplicationContext(),
                                    getResources().getString( R.string.history_item_deleted_fail ),
                                    Toast.LENGTH_SHORT ).show();
                                return;
                            }
                        }
                    }
                }
            }

            // The list is reloaded only when at least one row was deleted; otherwise the user is
            // told that nothing was selected.
            if( bItemCheck == true ) {
                Toast.makeText( getApplicationContext(), getResources().getString( R.string.history_item_deleted ), Toast.LENGTH_SHORT ).show();

                updateList();
            } else {
                Toast.makeText( getApplicationContext(), getResources().getString( R.string.history_item_noneselected ), Toast.LENGTH_SHORT ).show();
            }
        } else {
            Toast.makeText( getApplicationContext(), getResources().getString( R.string.history_item_noneselected ), Toast.LENGTH_SHORT ).show();
        }
    }

    /**
     * 선택 해제 / 전체선택
     */
    private void selectAllToggle() {
        // mIsSelectAll flips on every call, even when the list is empty, so calls alternate
        // between checking all rows and clearing all choices.
        mIsSelectAll = !mIsSelectAll;
        // 목록을 가지고 온다.
        if( mListView == null ) {
            mListView = (ListView)findViewById( R.id.list );
        }

        if( mListView.getCount() == 0 ) {
            Toast.makeText( getApplicationContext(), getResources().getString( R.string.chant_no_items ), Toast.LENGTH_SHORT ).show();
        } else {
            if( mIsSelectAll == true ) {
                int Count = mListView.getCount();

                // With exactly one row, the select branch toggles that row instead of forcing it
                // on, so a single row that is already checked becomes unchecked.
                if ( Count == 1 ) {
                    boolean checked = mListView.isItemChecked( 0 );
                    mListView.setItemChecked( 0, checked ? false : true );
                } else {
                    for ( int i = 0 ; i < Count; i++ ) {
                        mListView.setItemChecked( i, true );
                    }
                }
            } else {
                mListView.clearChoices();
            }

            // Redrawing makes getView reload each checkbox from the ListView's checked state.
            mChantAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reloads bookmarks joined with their category, contents and page rows, limited to the two
     * category code/name pairs in args and ordered newest first by ins_dt. An empty result shows
     * the empty view; otherwise a new adapter replaces the old one and the saved scroll position
     * is reapplied.
     */
    private void updateList() {
        String query;
        Cursor cursor = null;
        String[] args = {"01", "찬송가", "01", "복음성가"};

        query = "SELECT d.contents_no, category_nm, d.page_no, page_nm,"
            +    "    file_offset, d.ins_dt as ins_dt, logical_title FROM VMRCATEG_T a, VMRCONTM_T b, VMRCFLPG_T c, VMRBMARK_T d WHERE"
            +    "    a.category_no = b.category_no"
            +    "    AND b.contents_no = c.contents_no"
            +    "    AND b.contents_no = d.contents_no"
            +    "    AND c.page_no = d.page_no"
            +    "    AND ((category_cd = ? AND category_nm = ? )"
            +    "        OR (category_cd = ? AND category_nm = ? ))"
            +    " ORDER BY ins_dt DESC;";

        // A failing query is swallowed and leaves cursor null, which is then handled like an empty
        // result.
        try {
            cursor = DatabaseHelper.getInstance( getApplicationContext() ).rawQuery( query, args);
        } catch (Exception e) {}

        View listView = this.findViewById( R.id.pagelist );
        View emptyView = this.findViewById( R.id.pageempty );

        if( cursor == null || cursor.getCount() <= 0 ) {
            listView.setVisibility( View.INVISIBLE );
            emptyView.setVisibility( View.VISIBLE );
            if(cursor != null) {
                cursor.close();
            }
        } else {
            listView.setVisibility( View.VISIBLE );
            emptyView.setVisibility( View.INVISIBLE );

            if( mListView == null ) {
                mListView = (ListView)findViewById( R.id.list );
            }

            // Adapter
            if( mChantAdapter != null ) {
                mChantAdapter.clear();
                mChantAdapter = null;
            }

            mChantAdapter = new ChantAdapter( this, R.layout.chant_db_row_edit, DatabaseHelper.getInstance( getApplicationContext() ).getCursorToArrayList( cursor ) );
            mListView.setAdapter( mChantAdapter );
            mListView.setOnItemClickListener( this );
            mListView.setItemsCanFocus( false );

            // Multiple-choice mode keeps a checked state for each position, which getView,
            // deleteSelectItem and selectAllToggle read.
            mListView.setChoiceMode( AbsListView.CHOICE_MODE_MULTIPLE );

            // 저장해 둔 목록 위치로 이동.
            mListView.setSelectionFromTop( mPosition, mTop );

            // The adapter holds the rows as a list of Hashtables built from the cursor, so the
            // cursor is closed once the list is set up.
            cursor.close();
        }
    }
}
