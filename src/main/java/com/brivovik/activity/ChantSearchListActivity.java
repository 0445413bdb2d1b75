/*
 * Shows a searchable list of hymn pages from the local database and, depending on how it was
 * launched, either opens a tapped result in a player or adds it to a playlist. Typing in the
 * search field or pressing the chapter, title or lyrics button calls updateList. updateList runs
 * one of three SQL queries into the static cursor and wraps the rows, copied into a list of string
 * maps, in ChantAdapter. Playlist handling runs through showPlayListDialog and the dialog onClick,
 * which share mAlertType, mPlayListCursor and mSelectPos. The chosen row's position must be stored
 * in mSelectPos before any insert reads it.
 */
package com.brivovik.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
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
 * Searches hymns by chapter number, title or lyrics and lets the results be played or added to a playlist.
 */
public class ChantSearchListActivity extends BaseActivity implements AdapterView.OnItemClickListener
        , TextView.OnEditorActionListener, View.OnTouchListener, View.OnFocusChangeListener,
        DialogInterface.OnClickListener {
    /**
     * Debug Tag
     */
    private static String TAG = ChantSearchListActivity.class.getSimpleName();
    /**
     * Search modes
     */
    private final int CHAPER_SEARCH = 0;
    /**
     * These two values and CHAPER_SEARCH are the only values mSearchTitleMode takes, and
     * updateList picks its query by comparing against them.
     */
    private final int TITLE_SEARCH = 1;
    private final int LYRICS_SEARCH = 2;
    /**
     * Object Search Cursor
     */
    private static Cursor mCursor = null;
    private EditText mEditSearch = null;
    private ListView mListView = null;
    private TextView mTextTitle = null;
    private TextView mTextCounter = null;
    private ImageButton mImgBtnTitle = null;
    private ImageButton mImgBtnLyrics = null;
    private ImageButton mImgBtnChapter = null;
    private LinearLayout mEmptyView = null;
    /**
     * Starts at 0, the chapter mode, which matches the chapter hint set in onCreate before any
     * search button is pressed.
     */
    private int mSearchTitleMode = 0;
    /**
     * Position in the result list of the row to add to a playlist. It is -1 until a context menu
     * choice or a tap in playlist mode sets it, and insertPlayListDetail reads it.
     */
    private int mSelectPos = -1;
    /**
     * The menu key sets this just before opening the context menu, so onCreateContextMenu leaves
     * out the add item. Building the menu in mode 0 always resets it to false.
     */
    private boolean mIsOptionMenu = false;
    private ChantAdapter mAdapter = null;
    /**
     * Object Playlist
     */
    private AlertDialog mAlertDialog = null;
    /**
     * Rows behind the playlist picker, with list_nm as the shown label. It is closed after a
     * choice, before a dialog is rebuilt, and on destroy.
     */
    private Cursor mPlayListCursor = null;
    /**
     * 0 while the playlist picker is shown and 1 while the new-name dialog is shown. The dialog
     * onClick branches on this value to tell the two dialogs apart.
     */
    private int mAlertType;
    /**
     * Launch mode from the SEARCH_TYPE extra. 0 plays a tapped row and enables the context menu; 1
     * adds each tapped row to playlist mListNo.
     */
    private int mSearchType = 0;
    /**
     * Target playlist number. It is read from the list_no extra only when mSearchType is 1, and
     * stays 0 otherwise.
     */
    private int mListNo = 0;
    /**
     * Format string for the result counter. It is filled with the row count, or with 0 when the
     * list is empty.
     */
    private String mStrResultFmt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chantsearchlistactivity);

        mTextTitle = (TextView) findViewById(R.id.text_title);
        mTextTitle.setText(getResources().getString(R.string.chant_search));

        mTextCounter = (TextView) findViewById(R.id.text_search_counter);
        mImgBtnTitle = (ImageButton) findViewById(R.id.btn_title_search);
        mImgBtnLyrics = (ImageButton) findViewById(R.id.btn_lyrics_search);
        mEditSearch = (EditText) findViewById(R.id.edit_search);
        mListView = (ListView) findViewById(R.id.list);
        mImgBtnChapter = (ImageButton) findViewById(R.id.btn_chapter_search);
        mEmptyView = (LinearLayout) findViewById(R.id.pageempty);

        // The chapter hint matches the default mode of 0, so the field and the mode agree before
        // any button is pressed.
        mEditSearch.setHint(getResources().getString(R.string.chant_chapter_search));
        mEditSearch.setOnEditorActionListener(this);
        // Every edit, including the setText(null) done by the mode buttons, runs the query again
        // through updateList.
        mEditSearch.addTextChangedListener(watcherInput);
        // onClick(View) below handles these views, and the search button is routed to it as well.
        mImgBtnChapter.setOnClickListener(this);
        mEditSearch.setOnClickListener(this);
        mListView.setOnTouchListener(this);
        mImgBtnTitle.setOnClickListener(this);
        mImgBtnLyrics.setOnClickListener(this);
        findViewById(R.id.btn_search).setOnClickListener(this);
        // The lyrics button's focus decides where the right arrow key goes next, based on whether
        // the list has rows.
        mImgBtnLyrics.setOnFocusChangeListener(this);

        mSearchType = getIntent().getIntExtra("SEARCH_TYPE", 0);
        if (mSearchType == 1) {
            mListNo = getIntent().getIntExtra("list_no", 0);
        }
        // A long press on a row opens the context menu. The menu key opens the same menu through
        // openContextMenu in onKeyDown.
        registerForContextMenu(mListView);
        mStrResultFmt = getResources().getString(R.string.chant_search_result_cnt);
    }

    /**
     * Gives ChantAdapter the latest search cursor. The field is static, so any instance of this
     * activity shares it, and it is null until a search produces one.
     */
    protected static Cursor getCursor() {
        return mCursor;
    }

    @Override
    protected void onDestroy() {
        // Clears the adapter and both cursors, then closes the shared DatabaseHelper. Nulling the
        // static cursor means a later instance does not get this instance's closed result.
        mListView = null;
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter = null;
        }
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        if (mPlayListCursor != null) {
            mPlayListCursor.close();
            mPlayListCursor = null;
        }
        DatabaseHelper.getInstance(getApplicationContext()).close();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Items are added only for the result list in mode 0, so playlist mode shows no menu
        // entries. Ids 1 and 2 match the cases in onContextItemSelected.
        switch (v.getId()) {
            case R.id.list:
                if (mSearchType == 0) {
                    // When the menu key opened the menu, no row was long-pressed, so the add item,
                    // which needs a row position, is left out.
                    if (!mIsOptionMenu) {
                        menu.add(0, 1, 0, R.string.playlist_add_item);
                    }
                    menu.add(0, 2, 0, R.string.playlist_move_view);
                    mIsOptionMenu = false;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item 1 stores the long-pressed row position and then opens the picker, which must happen
        // in that order because the insert later reads mSelectPos. Item 2 opens PlayListActivity.
        // The method returns true in every case.
        switch (item.getItemId()) {
            case 1:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                mSelectPos = info.position;
                showPlayListDialog(0); // Add to list playdialog
                break;
            case 2:
                Intent intent = new Intent(ChantSearchListActivity.this, PlayListActivity.class);
                startActivity(intent);
                break;
            default:
                super.onContextItemSelected(item);
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        /* get the keycode from event */
        int key_code = event.getKeyCode();
        switch (key_code) {
            case KeyEvent.KEYCODE_MENU:
                // The flag has to be set before openContextMenu, because that call builds the menu
                // through onCreateContextMenu, which reads the flag.
                mIsOptionMenu = true;
                openContextMenu(mListView);
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Picked list entries report their index, 0 or more, while dialog buttons report negative
        // constants. This separates a chosen playlist from the Cancel button.
        if (mAlertType == 0 && which >= 0) { // playlist chosen from the list
            // Index 0 opens the new-name dialog. Any other index reads the list number from that
            // row of the picker cursor.
            if (which == 0) {
                showPlayListDialog(1);
            } else {
                if (mPlayListCursor != null) {
                    if (mPlayListCursor.moveToPosition(which)) {
                        // Column 0 is the _id alias, which holds list_no for real playlists.
                        int nListNo = mPlayListCursor.getShort(0);
                        insertPlayListDetail(nListNo);
                    }
                }
            }

            // On the create path, showPlayListDialog(1) has already closed and cleared this
            // cursor, which is why the null check comes first.
            if (mPlayListCursor != null) {
                mPlayListCursor.close();
                mPlayListCursor = null;
            }
        } else {
            switch (which) {
                // BUTTON1 is the positive button. Only the new-name dialog (type 1) has one,
                // because the picker sets only a negative button.
                case DialogInterface.BUTTON1:
                    if (mAlertType == 1) // new playlist title entered
                    {
                        // The title field lives in the layout inflated into the dialog, so it is
                        // looked up through the dialog and not through the activity.
                        EditText title = (EditText) mAlertDialog.findViewById(R.id.edit_playlist_title);

                        if (title != null) {
                            String strTitle = title.getText().toString();
                            // A name that is empty after trimming reopens the name dialog with a
                            // warning, since the button press has already closed the shown dialog.
                            if (strTitle.trim().length() < 1) // no title entered
                            {
                                showPlayListDialog(1);
                                Toast.makeText(ChantSearchListActivity.this, R.string.playlist_invalid_name,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // Counts the playlists that already use this exact name. A count
                                // above 0 reopens the dialog, and the break leaves the switch with
                                // nothing inserted.
                                String sql = "SELECT COUNT(*) as tot_cnt FROM vwsplsth_t WHERE list_nm = ?;";
                                String[] selectionArgs = new String[]{strTitle};

                                Cursor cursor = DatabaseHelper.getInstance(getApplicationContext()).rawQuery(sql,
                                        selectionArgs);
                                if (cursor != null) {
                                    if (cursor.getInt(cursor.getColumnIndex("tot_cnt")) > 0) {
                                        showPlayListDialog(1);
                                        Toast.makeText(ChantSearchListActivity.this, R.string.playlist_already_name,
                                                Toast.LENGTH_LONG).show();
                                        cursor.close();
                                        break;
                                    }
                                    cursor.close();
                                }

                                try {
                                    // The new list_no is one more than the largest list_no, or 1
                                    // when the table is empty. For example, lists 1, 2 and 5 give
                                    // 6. The name is bound to the placeholder, followed by two
                                    // zeros and two local timestamps formatted as yyyyMMddHHmmss.
                                    sql =
                                            "INSERT INTO vwsplsth_t "
                                                    + "SELECT IFNULL( MAX(list_no+1), 1 ), ?, 0, 0, "
                                                    + "strftime('%Y%m%d%H%M%S','now','localtime'), "
                                                    + "strftime('%Y%m%d%H%M%S','now','localtime') FROM vwsplsth_t;";
                                    DatabaseHelper.getInstance(getApplicationContext()).insert(sql, selectionArgs);

                                    // The duplicate check above leaves one row with this name, and
                                    // its list_no is then used to add the selected song.
                                    sql = "SELECT list_no FROM vwsplsth_t WHERE list_nm = ?;";
                                    cursor = DatabaseHelper.getInstance(getApplicationContext()).rawQuery(sql,
                                            selectionArgs);
                                    if (cursor != null) {
                                        int nListNo = cursor.getInt(cursor.getColumnIndex("list_no"));
                                        cursor.close();
                                        insertPlayListDetail(nListNo);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    break;
                case DialogInterface.BUTTON2:
                    break;
                default:
                    break;
            }
        }
    }

    private void showPlayListDialog(int nAlertType) {
        // Only one playlist dialog and one picker cursor exist at a time. Both are released before
        // a new dialog is built.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        if (mPlayListCursor != null) {
            mPlayListCursor.close();
            mPlayListCursor = null;
        }

        mAlertType = nAlertType; // playlist dialog type
        if (nAlertType == 0) {
            // The first SELECT adds a row with _id 0 whose name is the bound create label, and the
            // second lists the saved playlists. The dialog shows list_nm and reports the clicked
            // index to onClick.
            String query =
                    "SELECT 0 as _id, ? as list_nm " + "UNION "
                            + "SELECT list_no as _id, list_nm FROM vwsplsth_t";
            try {
                mPlayListCursor =
                        DatabaseHelper.getInstance(getApplicationContext()).rawQuery(query,
                                new String[]{getResources().getString(R.string.playlist_create)});
            } catch (Exception e) {
                // If the query fails, the error is logged and no dialog is shown, so mAlertDialog
                // stays null.
                Log.e(TAG, "" + e.getMessage());
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(ChantSearchListActivity.this);
            builder.setTitle(R.string.playlist_add_item);
            builder.setCursor(mPlayListCursor, this, "list_nm");
            builder.setNegativeButton(R.string.cancel, this);
            mAlertDialog = builder.show();
        } else if (nAlertType == 1) {
            // Type 1 shows a text field with OK and Cancel. OK arrives in onClick as BUTTON1 while
            // mAlertType is 1.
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
     * Appends the row at mSelectPos in the result list to playlist nListNo. Nothing is inserted
     * when the list view is gone or the row is missing or empty.
     */
    private void insertPlayListDetail(int nListNo) {
        String sql = null;
        String[] selectionArgs = null;
        if (mListView != null) {
            if (mListView.getItemAtPosition(mSelectPos) != null) {
                @SuppressWarnings("unchecked")
                Hashtable<String, String> record =
                        (Hashtable<String, String>) mListView.getItemAtPosition(mSelectPos);
                if (record == null || record.isEmpty()) {

                } else {
                    String strContentsNo = record.get("contents_no");
                    String strPageNo = record.get("page_no");
                    // order_no is one more than the largest order_no already in this playlist, or
                    // 1 when it has none. For example, a list holding 1 to 3 gets 4. The list
                    // number is bound twice: once as a column value and once in the WHERE clause.
                    sql =
                            "INSERT INTO vwsplstd_t "
                                    + "   SELECT NULL, ?, IFNULL( MAX(order_no+1), 1), ?, ?, "
                                    + "   strftime('%Y%m%d%H%M%S','now','localtime') FROM vwsplstd_t WHERE list_no = ?;";
                    selectionArgs = new String[]{Integer.toString(nListNo), strContentsNo, strPageNo,
                            Integer.toString(nListNo)};
                    DatabaseHelper.getInstance(getApplicationContext()).insert(sql, selectionArgs);
                    Toast.makeText(ChantSearchListActivity.this, R.string.playlist_create_succeed, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
        if (parent.getItemAtPosition(position) != null) {
            @SuppressWarnings("unchecked")
            Hashtable<String, String> record =
                    (Hashtable<String, String>) parent.getItemAtPosition(position);
            if (record == null || record.isEmpty()) {

            } else {
                String strContentsNo = record.get("contents_no");
                String strPageNo = record.get("page_no");
                if (mSearchType == 0) {
                    try {
                        Intent intent = null;
                        // Contents number 99 goes to ChantMidiPlayActivity. Every other number
                        // goes to PlayerActivity, with 100 passed on as 97.
                        if (strContentsNo.equals("99")) {
                            intent = new Intent(this, ChantMidiPlayActivity.class);
                        } else {
                            intent = new Intent(this, PlayerActivity.class);
                            try {
                                if (strContentsNo.equals("100")) {
                                    strContentsNo = "97";
                                }
                            } catch (ActivityNotFoundException e) {
                                return;
                            }
                        }
                        // The player receives the contents and page numbers as strings, along with
                        // the STOP flag and PLAY_TYPE 4.
                        intent.putExtra("contents_no", strContentsNo);
                        intent.putExtra("page_no", strPageNo);
                        intent.putExtra("STOP", true);
                        intent.putExtra("PLAY_TYPE", 4);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                } else {
                    mSelectPos = position;
                    insertPlayListDetail(mListNo);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        InputMethodManager mgr =
                (InputMethodManager) ChantSearchListActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);

        switch (v.getId()) {
            case R.id.btn_chapter_search: // chapter number search
                mSearchTitleMode = CHAPER_SEARCH;
                mgr.showSoftInput(mEditSearch, 0);
                mEditSearch.setHint(getResources().getString(R.string.chant_chapter_search));
                // The text is cleared only when the field changes input type. This keeps a title
                // or lyrics keyword out of the digit-only field, while switching between title and
                // lyrics keeps the typed text and searches it in the new mode.
                if (mEditSearch.getInputType() != InputType.TYPE_CLASS_NUMBER) {
                    mEditSearch.setText(null);
                    mEditSearch.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
                mImgBtnChapter.setBackgroundResource(R.drawable.btn_chapter_search_press_xml);
                mImgBtnTitle.setBackgroundResource(R.drawable.btn_title_search_normal_xml);
                mImgBtnLyrics.setBackgroundResource(R.drawable.btn_lyrics_search_normal_xml);
                updateList();
                break;
            case R.id.btn_title_search: // title search
                mSearchTitleMode = TITLE_SEARCH;
                mgr.showSoftInput(mEditSearch, 0);
                mEditSearch.setHint(getResources().getString(R.string.chant_title_search));
                if (mEditSearch.getInputType() != InputType.TYPE_CLASS_TEXT) {
                    mEditSearch.setInputType(InputType.TYPE_CLASS_TEXT);
                    mEditSearch.setText(null);
                }
                mImgBtnChapter.setBackgroundResource(R.drawable.btn_chapter_search_normal_xml);
                mImgBtnTitle.setBackgroundResource(R.drawable.btn_title_search_press_xml);
                mImgBtnLyrics.setBackgroundResource(R.drawable.btn_lyrics_search_normal_xml);
                updateList();
                break;
            case R.id.btn_lyrics_search: // lyrics search
                mSearchTitleMode = LYRICS_SEARCH;
                mgr.showSoftInput(mEditSearch, 0);
                mEditSearch.setHint(getResources().getString(R.string.chant_lyrics_search));
                if (mEditSearch.getInputType() != InputType.TYPE_CLASS_TEXT) {
                    mEditSearch.setInputType(InputType.TYPE_CLASS_TEXT);
                    mEditSearch.setText(null);
                }
                mImgBtnChapter.setBackgroundResource(R.drawable.btn_chapter_search_normal_xml);
                mImgBtnTitle.setBackgroundResource(R.drawable.btn_title_search_normal_xml);
                mImgBtnLyrics.setBackgroundResource(R.drawable.btn_lyrics_search_press_xml);
                updateList();
                break;
            case R.id.btn_search:
                // The search button only hides the keyboard, because the list already updates as
                // the user types.
                mgr.hideSoftInputFromWindow(mEditSearch.getWindowToken(), 0);
            default:
                break;
        }
    }

    /**
     * Hides the soft keyboard when the result list is touched.
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        if (v.getId() == R.id.list) {
            InputMethodManager mgr =
                    (InputMethodManager) ChantSearchListActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(mEditSearch.getWindowToken(), 0);
        }
        // Returning false leaves the touch to the list, so scrolling and item clicks still work
        // after the keyboard is hidden.
        return false;
    }

    /**
     * Hides the soft keyboard on the done or enter key.
     */
    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            InputMethodManager mgr =
                    (InputMethodManager) ChantSearchListActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(mEditSearch.getWindowToken(), 0);
        }
        // Returning true consumes every editor action, not only the done or enter key that hides
        // the keyboard.
        return true;
    }

    /**
     * Refreshes the result list whenever the search text changes.
     */
    TextWatcher watcherInput = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mEditSearch.getText() != null) {
                updateList();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // When the list is empty, the right arrow key keeps focus on the lyrics button. Otherwise
        // it moves focus into the list.
        if (hasFocus) {
            switch (v.getId()) {
                case R.id.btn_lyrics_search:
                    if (mListView.getCount() == 0) {
                        mImgBtnLyrics.setNextFocusRightId(R.id.btn_lyrics_search);
                    } else {
                        mImgBtnLyrics.setNextFocusRightId(R.id.list);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs the query for the current mode and keyword and rebuilds the adapter. An empty keyword,
     * no rows, or a failed query shows the empty view with a count of 0.
     */
    private void updateList() {
        // Only an open cursor is closed and nulled here. A cursor that is already closed keeps its
        // reference.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
            mCursor = null;
        }
        if (mListView == null) {
            mListView = (ListView) findViewById(R.id.list);
        }

        String strKeyword = mEditSearch.getText().toString().trim();
        if (strKeyword.length() < 1) {
            mAdapter = null;
            mListView.setAdapter(mAdapter);
            mEmptyView.setVisibility(View.VISIBLE);
            mTextCounter.setText(String.format(mStrResultFmt, 0));
        } else {
            // The player type preference defaults to 1. Type 0 sets the exclusion value to 97;
            // every other type uses 100.
            int nPlayerType =
                    getSharedPreferences("PREF_PLAYER_TYPE", MODE_PRIVATE).getInt(
                            "PREF_PLAYER_TYPE", 1);
            String strExclusion = "100";
            if (nPlayerType == 0) {
                strExclusion = "97";
            }
            try {
                String query;
                if (mSearchTitleMode == CHAPER_SEARCH) {
                    // Numbers above 645 clear the field and return. The cleared text fires the
                    // watcher, so updateList runs again with an empty keyword and shows the empty
                    // state. Text that is not a number makes parseInt throw, and the catch below
                    // logs it and leaves the cursor null.
                    if (Integer.parseInt(mEditSearch.getText().toString()) > 645) {
                        mEditSearch.setText(null);
                        return;
                    }
                    // Here the exclusion value is bound to contents_no and the keyword to page_no.
                    // For example, with the default preference, input 12 matches contents 100,
                    // page 12.
                    String[] selectionArgs = new String[]{strExclusion, strKeyword};
                    query =
                            "SELECT b.contents_no, logical_title, c.page_no, page_nm, page_desc, "
                                    + "filepath, cipher_cd, b.ins_dt "
                                    + "FROM VMRCATEG_T a, VMRCONTM_T b, VMRCFLPG_T c "
                                    + "WHERE    b.contents_no = c.contents_no "
                                    + "        AND a.category_no <> 98 "
                                    + "        AND b.contents_no = c.contents_no "
                                    + "        AND a.category_no = b.category_no "
                                    + "        AND c.use_yn = 'Y' "
                                    + "        AND a.category_cd = '01' "
                                    + "        AND b.contents_no == ? "
                                    + "        AND page_no = ? ORDER BY page_nm; ";

                    mCursor = DatabaseHelper.getInstance(getApplicationContext()).rawQuery(query, selectionArgs);
                } else if (mSearchTitleMode == TITLE_SEARCH) {
                    if (strExclusion.equals("99")) {
                        strExclusion = "100";
                    }
                    // The keyword becomes a contains pattern, and spaces are stripped from both
                    // the pattern and page_nm. For example, "holy night" becomes "%holynight%",
                    // which matches a page_nm of "Holy Night" once its space is removed.
                    strKeyword = "%" + strKeyword + "%";
                    String[] selectionArgs = new String[]{strExclusion, strKeyword};
                    query =
                            "SELECT b.contents_no as contents_no, logical_title, page_no, page_nm, page_desc, "
                                    + "filepath, cipher_cd, b.ins_dt ins_dt "
                                    + "FROM VMRCATEG_T a, VMRCONTM_T b, VMRCFLPG_T c "
                                    + "WHERE    a.category_no = b.category_no "
                                    + "    AND a.category_no <> ? "
                                    + "    AND c.use_yn = 'Y' "
                                    + "    AND b.contents_no = c.contents_no "
                                    + "    AND a.category_cd = '01' "
                                    + "    AND REPLACE(page_nm, ' ', '') LIKE REPLACE( ?, ' ', '') ORDER BY page_nm; ";

                    mCursor = DatabaseHelper.getInstance(getApplicationContext()).rawQuery(query, selectionArgs);
                } else if (mSearchTitleMode == LYRICS_SEARCH) {
                    // Spaces are stripped from the pattern only, and this query has no category
                    // exclusion parameter.
                    strKeyword = "%" + strKeyword + "%";
                    String[] selectionArgs = new String[]{strKeyword};
                    query =
                            "SELECT b.contents_no, logical_title, c.page_no, page_nm, page_desc, "
                                    + "filepath, cipher_cd, b.ins_dt "
                                    + "FROM VMRCATEG_T a, VMRCONTM_T b, VMRCFLPG_T c, VWSHYMND_T d "
                                    + "WHERE    d.page_no = c.page_no "
                                    + "        AND b.contents_no = c.contents_no "
                                    + "        AND b.contents_no = d.contents_no "
                                    + "        AND a.category_no = b.category_no "
                                    + "        AND c.use_yn = 'Y' "
                                    + "        AND a.category_cd = '01' "
                                    + "        AND d.lyrics LIKE REPLACE( ?, ' ', '') ORDER BY page_nm; ";

                    mCursor = DatabaseHelper.getInstance(getApplicationContext()).rawQuery(query, selectionArgs);
                }
            } catch (Exception e) {
                Log.e(TAG, "" + e.getMessage());
            }
            // The rows are copied into a list for ChantAdapter, but the cursor stays open in the
            // static field so getPositionForSection can scan it. The item click listener is
            // attached only once results exist.
            if (mCursor != null && mCursor.getCount() > 0) {
                {
                    mEmptyView.setVisibility(View.GONE);

                    if (mAdapter != null) {
                        mAdapter.clear();
                        mAdapter = null;
                    }

                    mAdapter =
                            new ChantAdapter(ChantSearchListActivity.this, R.layout.chant_db_row,
                                    DatabaseHelper.getInstance(getApplicationContext()).getCursorToArrayList(mCursor));
                    mListView.setOnItemClickListener(this);
                    mListView.setAdapter(mAdapter);

                    mTextCounter.setText(String.format(mStrResultFmt, mCursor.getCount()));
                }
            } else {
                mAdapter = null;
                mListView.setAdapter(mAdapter);
                mEmptyView.setVisibility(View.VISIBLE);
                mTextCounter.setText(String.format(mStrResultFmt, 0));
                // With no rows, the cursor is closed here. The next update skips closing it again
                // because of the isClosed check.
                if (mCursor != null) {
                    mCursor.close();
                }
            }
        }
    }

    /**
     * Shows result rows stored as string maps keyed by column name. It implements SectionIndexer
     * only through getPositionForSection, which scans the shared search cursor instead of this
     * list.
     */
    class ChantAdapter extends ArrayAdapter<Hashtable<String, String>> implements SectionIndexer {
        private Context mContext;
        private List<Hashtable<String, String>> mDataList;
        private LayoutInflater mInflator = null;

        public ChantAdapter(final Context context, final int textViewResourceId,
                            final List<Hashtable<String, String>> items) {
            super(context, textViewResourceId, items);
            this.mContext = context;
            // The same list is handed to ArrayAdapter and kept here, and getCount and getItem read
            // it directly.
            this.mDataList = items;
            mInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Keeps a row's two text views on the view's tag, so recycled rows are bound without
         * calling findViewById again.
         */
        class ViewHolder {
            TextView mTextTitle = null;
            TextView mTextDesc = null;
        }

        @Override
        public int getCount() {
            return mDataList == null ? 0 : mDataList.size();
        }

        @Override
        public Hashtable<String, String> getItem(int position) {
            // Returns null for positions at or past the end. The callers' null checks on
            // getItemAtPosition rely on this.
            return getCount() > position ? mDataList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are inflated from a fixed layout; the resource id passed to the constructor goes
         * only to the superclass. Contents 100, 99 and 97 use the chant format with page number
         * and name, 98 uses the gospel format with the name only, and any other value sets no
         * text.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView =
                        mInflator.inflate(R.layout.chant_dibisionlist_db_row, null);

                ViewHolder holder = new ViewHolder();
                holder.mTextTitle = (TextView) convertView.findViewById(R.id.textTitle);
                holder.mTextDesc = (TextView) convertView.findViewById(R.id.textDesc);
                convertView.setTag(holder);
            }

            Hashtable<String, String> record = mDataList.get(position);

            ViewHolder holder = (ViewHolder) convertView.getTag();

            String strCategoryNm = record.get("logical_title");

            String ResultChantSectoin = getResources().getString(R.string.chant_list_section);
            String ResultGospelSectoin = getResources().getString(R.string.gospel_list_section);
            if (record == null || record.isEmpty()) {
            } else {
                String strPageNo = record.get("page_no");
                String strPageName = record.get("page_nm");
                String strContentsNo = record.get("contents_no");
                if (strContentsNo.equals("100") || strContentsNo.equals("99")
                        || strContentsNo.equals("97")) {
                    holder.mTextTitle.setText(String.format(ResultChantSectoin, strPageNo, strPageName));
                    holder.mTextDesc.setText(strCategoryNm);
                }
                else if (strContentsNo.equals("98")) {
                    holder.mTextTitle.setText(String.format(ResultGospelSectoin, strPageName));
                    holder.mTextDesc.setText(strCategoryNm);
                }
            }
            return convertView;
        }

        @Override
        public int getPositionForSection(int section) {
            // Moves the shared cursor from its first row and returns the first index whose page_no
            // parses to the section number, or -1 if none does. For example, page_no values 5, 12,
            // 12 with section 12 give 1. Empty or null page_no values are skipped.
            Cursor cursor = getCursor();
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                String label = cursor.getString(cursor.getColumnIndex("page_no"));
                if (label != null && label.length() > 0) {
                    if (Integer.parseInt(label) == section) return i;
                }
                cursor.moveToNext();
            }
            return -1;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Every position maps to section 0.
            return 0;
        }

        @Override
        public Object[] getSections() {
            // There are no section labels, so the index shows nothing beside the list.
            return null;
        }
    }
}
