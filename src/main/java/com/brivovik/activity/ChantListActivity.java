/*
 * Shows the chant pages of the category named in the launching intent, and filters them by chapter
 * number, title or lyrics. Each filter runs a SQL query through DatabaseHelper on every text
 * change. onCreate reads category_nm and category_no and sets the list type and the starting
 * search mode. onResume then either reruns a pending search or reloads the full list; both replace
 * the static mCursor and build a new ChantAdapter over the cursor's rows copied into Hashtables.
 * Tapping a row opens a player. The context menu adds a row to a stored playlist through dialogs
 * that share mAlertType, mPlayListCursor and mSelectPos.
 */
package com.brivovik.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovik.database.DatabaseHelper;
import com.brivovik.player.hymnlite.R;
import com.brivovik.widget.IndexBar;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 성가 목록을 보여주고 검색 기능중 성가 - 장별검색, 가나다 순 검색, 전곡가사검색 부분의 모듈
 */
public class ChantListActivity extends BaseActivity implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener, 
													TextWatcher, TextView.OnEditorActionListener, View.OnTouchListener {
	private static String TAG = ChantListActivity.class.getSimpleName();

	/**
	 * Search mode values kept in mSearchTitleMode. They choose which query searchUpdateList builds
	 * and which keypad showSoftkeyboard sets.
	 */
	private final int CHAPER_SEARCH = 0;
	private final int TITLE_SEARCH = 1;
	private final int LYRICS_SEARCH = 2;
	
	private ListView mListView = null;				//성가와 가사의 목록의 ListView객체 선언
	private TextView mTextTitle = null;				//성가와 가사의 제목 타이틀 표시의 TextView객체 선언
	private IndexBar mIndexBar = null;				//목록을 가나다 순서의 인덱스 검색을 표시하는 객체 선언
	private EditText mEditSearch = null;			//전곡 가사 검색과 장별, 제목 검색에서 단어를 검색할 주소를 받는 EditText객체 선언
	private TextView mTextCounter = null;			//제목으로 검색된 리스트의 갯수를 알려주기 위한 TextView객체 선언
	private ImageButton mImgBtnTitle = null;		//제목으로 검색할 ImageButton 객체 선언
	private ImageButton mImgBtnLyrics = null;		//전곡 가사 검색을 시작하기 위한 ImageButton 객체 선언
	private ImageButton mImgBtnChapter = null;		//장별 검색을 시작하기 위한 ImageButton 객체 선언
	private TextView mTextStatus = null;
	private TextView mTextFraction = null;
	private TextView mTextPercentage = null;
	private ProgressBar mProgressBar = null;
	private Button mBtnCancel = null;	
	private boolean isBtnTextChange = false;			//텍스트가 변경 되었는지의 체크
	private int mSearchTitleMode = 0;					//ImageButton의 선택되었는지의 체크(장별검색, 제목, 전곡가사)
	/**
	 * Index of the first visible row and its top pixel offset. onPause saves them and onResume
	 * restores them after the list is rebuilt.
	 */
	private int mPosition = 0;
	private int mTop = 0;
	/**
	 * 0 for categories 100, 99 and 97, and 1 for 98. Any other category keeps 0. It picks the sort
	 * column in updateList, the row text in getView and the player in onItemClick.
	 */
	private int mChantType = 0;
	private int mState = 0;
	/**
	 * 0 makes type-0 rows always open ChantMidiPlayActivity. The value comes from the
	 * PREF_PLAYER_TYPE preference.
	 */
	private int mPlayerType = 1;
	private String[] mLabelArray = null;
	private String[] mIndexArray = null;
	private String mChantName = null;
	private String mCategoryNo = null;
	private String mContentsNo = null;
	/**
	 * Static, so one cursor is shared by every instance of this activity. ChantAdapter reads it
	 * through getCursor. Each list rebuild closes and replaces it.
	 */
	private static Cursor mCursor = null;
	
    private final float SMOOTHING_FACTOR = 0.005F;
    /**
     * Carries the notice checkbox state from the popup to the OK button, which saves it.
     */
    private static boolean mCheckShow = false;
    
	/**
	 * Each name is used both as the preference file and as the boolean key inside it. APP_NOTIFY
	 * is used for categories 100 and 97, and INAPP_NOTIFY for all others.
	 */
	private static final String APP_NOTIFY = "app_notify";
	private static final String INAPP_NOTIFY = "INAPP_NOTIFY";

	private ChantAdapter mAdapter = null;
	/**
	 * Backs the playlist chooser dialog. A dialog item index is used directly as a row position in
	 * this cursor.
	 */
	private Cursor mPlayListCursor = null;	// playlist cursur
	/**
	 * Records which playlist dialog is open (0 is the chooser, 1 is title entry), so
	 * onClick(DialogInterface, int) can tell where a click came from.
	 */
	private int mAlertType = 0;	
	private AlertDialog mAlertDialog = null;
	private AlertDialog mAlertPopup = null;
	private AlertDialog mAlertPlayList = null;
	/**
	 * Row chosen by long press. It must survive the dialogs until insertPlayListDetail reads it.
	 */
	private int mSelectPos = -1;	// playlist long click item position
	/**
	 * True while the context menu was opened by the Menu key rather than by a long press on a row.
	 */
	private boolean mIsOptionMenu = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chantlistactivity);
        
        mTextTitle = (TextView)findViewById(R.id.text_title);
        mListView = (ListView)findViewById(R.id.list);
        mTextCounter = (TextView)findViewById(R.id.text_search_counter);
        mImgBtnTitle = (ImageButton)findViewById(R.id.btn_title_search);
        mImgBtnLyrics = (ImageButton)findViewById(R.id.btn_lyrics_search);
        mImgBtnChapter = (ImageButton)findViewById(R.id.btn_chapter_search);        
        mEditSearch = (EditText)findViewById(R.id.edit_search);	
        //Return키의 이벤트를 재정의 하는 부분
        mEditSearch.setOnEditorActionListener(this);
        //EditText 객체의 변경 상태를 감지하기 위해 리스너 등록
		mEditSearch.addTextChangedListener(this);
		// Tapping the search field goes through onClick, which reopens the keyboard with the
		// keypad of the current mode.
		mEditSearch.setOnClickListener(this);
		//전체목록 코드
		findViewById(R.id.btn_all).setOnClickListener(this);
		
		Intent intent = getIntent();
		//목록구분
		mChantName = intent.getStringExtra("category_nm");
		//카테고리 번호
		mCategoryNo = intent.getStringExtra("category_no");
		
		// Categories 100, 99 and 97 get all three search buttons, start in chapter search and use
		// a number keypad. Category 98 hides the chapter button and starts in title search. Any
		// other category keeps the defaults and registers no search-button listeners.
		if (mCategoryNo.equals("100") ||
			mCategoryNo.equals("99")||
			mCategoryNo.equals("97")) {
			mChantType = 0;

			mTextTitle.setText(mChantName);
			mSearchTitleMode = CHAPER_SEARCH;
			//InputType 설정
			mEditSearch.setInputType(InputType.TYPE_CLASS_NUMBER);
			//EditText 중앙에 표시할 내용
			mEditSearch.setHint(getResources().getString(R.string.chant_chapter_search));
			
			mImgBtnChapter.setBackgroundResource(R.drawable.btn_chapter_search_press);
			mImgBtnTitle.setBackgroundResource(R.drawable.btn_title_search_normal);
			mImgBtnLyrics.setBackgroundResource(R.drawable.btn_lyrics_search_normal);
			
			mImgBtnTitle.setOnClickListener(this);
			mImgBtnLyrics.setOnClickListener(this);			
			mImgBtnChapter.setOnClickListener(this);
		} else if (mCategoryNo.equals("98")) {
			mChantType = 1;
			
			mTextTitle.setText(mChantName);
			mSearchTitleMode = TITLE_SEARCH;
			mEditSearch.setInputType(InputType.TYPE_CLASS_TEXT);
			mEditSearch.setHint(getResources().getString(R.string.chant_title_search));
			
			mImgBtnChapter.setVisibility(View.GONE);
			mImgBtnTitle.setBackgroundResource(R.drawable.btn_title_search_two_press);
			mImgBtnLyrics.setBackgroundResource(R.drawable.btn_lyrics_search_two_normal);
			
			mImgBtnTitle.setOnClickListener(this);
			mImgBtnLyrics.setOnClickListener(this);
		}				

		//OnCreateContextMenu 호출을 위한 등록 
		registerForContextMenu(mListView);
        // Touching the list hides the keyboard. onTouch returns false, so scrolling and item
        // clicks still work.
        mListView.setOnTouchListener(this);
		
		//재생타입
		SharedPreferences app_preferences = getSharedPreferences("PREF_PLAYER_TYPE", MODE_PRIVATE);
		// The player type defaults to 1 when no value has been saved.
		mPlayerType = app_preferences.getInt("PREF_PLAYER_TYPE", 1);
    }
    
    /**
     * Returns the cursor left by the last list rebuild, or null after onDestroy.
     */
    protected static Cursor getCursor(){
		return mCursor;
	}
	/**
	 * Releases the adapter's list and both cursors before closing the DatabaseHelper instance they
	 * were read from.
	 */
	@Override
	protected void onDestroy() {
		if (mIndexBar != null) {
			mIndexBar = null;
		}
		mListView = null;	
		if(mAdapter != null){
			//ArrayList clear
			mAdapter.clear();
			mAdapter = null;
		}	
		if(mCursor != null){
			mCursor.close();
			mCursor = null;
		}
		if(mPlayListCursor != null){
			mPlayListCursor.close();
			mPlayListCursor = null;
		}
		mLabelArray = null;
		mIndexArray = null;
		DatabaseHelper.getInstance(getApplicationContext()).close();
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// A pending keyword reruns the search on return. Otherwise the full list is reloaded.
		// Either way the cursor and adapter are rebuilt on each resume, and the scroll saved in
		// onPause is restored.
		String strKeyword = mEditSearch.getText().toString().trim();	
		if(strKeyword.length() >0){
			searchUpdateList();
		}else{
			updateList();
		}
		// Runs after the adapter has been replaced, so the saved row and offset apply to the new
		// list. On first launch both are 0.
		mListView.setSelectionFromTop(mPosition, mTop);
		 // The notice appears on every resume while its preference is still true.
		 popupNotification();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Takes the offset from the first child view. An empty list has no child, so the offset
		// falls back to 0.
		mPosition = mListView.getFirstVisiblePosition();
		View v = mListView.getChildAt(0); 
		mTop = (v == null) ? 0 : v.getTop();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Both branches inflate the same menu and drop the music-note item. For categories other
		// than 100, 99 and 97, the chapter-division item is also dropped. When the Menu key opened
		// the menu, the add-to-playlist item is removed because it needs a long-pressed row's
		// position.
		if (v.getId() == R.id.list) {
			if (!mCategoryNo.equals("100")  &&
				!mCategoryNo.equals("99")   &&
				!mCategoryNo.equals("97")) {
				menu.clearHeader();
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.chantlistactivitymenu, menu);
				menu.removeItem(R.id.menu_classify_view);	// 성가목록 장별로 보기
				menu.removeItem(R.id.menu_chant_music_note_download); // 악보보기

				if(mIsOptionMenu){
					menu.removeItem(R.id.menu_playlist_add_item);		// 재생목록의 현재 항목 추가	
				}
			}else {
				menu.clearHeader();
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.chantlistactivitymenu, menu);
				if(mIsOptionMenu){
					menu.removeItem(R.id.menu_playlist_add_item);		// 재생목록의 현재 항목 추가	
				}
				menu.removeItem(R.id.menu_chant_music_note_download); // 악보보기
			}
			// context menu에서 실행되는 것 false reset
			mIsOptionMenu = false;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// mContentsNo is the contents_no of the first row of the last full list load.
			case R.id.menu_classify_view:		// 성가목록 장별로 보기	
				Intent intent = new Intent(this, ChantDivisionActivity.class);
				intent.putExtra("contents_no", mContentsNo);
				startActivity(intent);
				break;
			case R.id.menu_playlist_add_item:	// 재생목록의 현재 항목 추가		
				// Saves the row position now, because the playlist dialogs that follow run
				// asynchronously.
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				// set playlist item index
				mSelectPos = info.position;
				showPlayListDialog(0);
				break;
			case R.id.menu_playlist_move_view:	// 재생목록 보기		
				intent = new Intent(this, PlayListActivity.class);
				startActivity(intent);
				break;	
			default:
				super.onContextItemSelected(item);
				break;
		}
		// Reports every item as handled, including those passed to super.
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		
		// Option Menu key: open the context menu instead
		if(event.getKeyCode() == KeyEvent.KEYCODE_MENU)
		{

			// The Menu key opens the list's context menu instead of an options menu, and marks it
			// so the row-dependent item is left out.
			mIsOptionMenu = true;
			openContextMenu(mListView);
		}
		else
		{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * 버튼클릭시의 제어부분 (장별, 제목, 전곡가사, 초기화)
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.edit_search:  	
				showSoftkeyboard(mSearchTitleMode);
				break;
			case R.id.btn_all:						//전체목록 버튼
				// Clearing the text fires onTextChanged, and searchUpdateList blanks the list for
				// the empty keyword. updateList then reloads the full category.
				mEditSearch.setText("");
				hideSoftKeyboard();
				updateList();
				break;
			// Switching mode can clear the text in showSoftkeyboard when the keypad class changes,
			// which starts a search of its own. The explicit searchUpdateList then reruns with the
			// new mode on whatever text is left.
			case R.id.btn_chapter_search:			//장별검색 버튼
				mSearchTitleMode = CHAPER_SEARCH;
				mEditSearch.setHint(getResources().getString(R.string.chant_chapter_search));	
				showSoftkeyboard(mSearchTitleMode);
				
				//select button
				if(mChantType == 0){
					// Only type 0 lists show three buttons, so only they restyle the chapter
					// button.
					mImgBtnChapter.setBackgroundResource(R.drawable.btn_chapter_search_press_xml);
					mImgBtnTitle.setBackgroundResource(R.drawable.btn_title_search_normal_xml);
					mImgBtnLyrics.setBackgroundResource(R.drawable.btn_lyrics_search_normal_xml);
				}
				searchUpdateList();
				break;
			case R.id.btn_title_search:				//제목검색 버튼
				mSearchTitleMode = TITLE_SEARCH;				
				mEditSearch.setHint(getResources().getString(R.string.chant_title_search));
				showSoftkeyboard(mSearchTitleMode);

				//select button
				if(mChantType == 0){
					mImgBtnChapter.setBackgroundResource(R.drawable.btn_chapter_search_normal_xml);
					mImgBtnTitle.setBackgroundResource(R.drawable.btn_title_search_press_xml);
					mImgBtnLyrics.setBackgroundResource(R.drawable.btn_lyrics_search_normal_xml);
				}else if(mChantType == 1){
					mImgBtnTitle.setBackgroundResource(R.drawable.btn_title_search_two_press);
					mImgBtnLyrics.setBackgroundResource(R.drawable.btn_lyrics_search_two_normal);
				}
				searchUpdateList();
				break;
			case R.id.btn_lyrics_search:			//전체가사검색 버튼
				mSearchTitleMode = LYRICS_SEARCH;
				mEditSearch.setHint(getResources().getString(R.string.chant_lyrics_search));		
				showSoftkeyboard(mSearchTitleMode);
				
				//select button
				if(mChantType == 0){
					mImgBtnChapter.setBackgroundResource(R.drawable.btn_chapter_search_normal_xml);
					mImgBtnTitle.setBackgroundResource(R.drawable.btn_title_search_normal_xml);
					mImgBtnLyrics.setBackgroundResource(R.drawable.btn_lyrics_search_press_xml);
				}else if(mChantType == 1){
					mImgBtnTitle.setBackgroundResource(R.drawable.btn_title_search_two_normal);
					mImgBtnLyrics.setBackgroundResource(R.drawable.btn_lyrics_search_two_press);
				}
				searchUpdateList();
				break;
		    // The checkbox and OK button belong to the notice popup inflated in popupNotification,
		    // which routes their clicks here.
		    case R.id.check_show:
		    	CheckBox cb = (CheckBox) v;
		        if(cb.isChecked()) {
		            mCheckShow = true;
		        } else { //unchecked
		        	mCheckShow = false;
		        }
		    	break;
		    // Saves the checkbox state under the same file and key that popupNotification reads,
		    // so the popup shows again only while the saved value is true.
		    case R.id.btn_ok:
	    		String strPrefsKey;
	    		if (mCategoryNo.equals("100") ||
	    			mCategoryNo.equals("97")) {
	    			strPrefsKey = APP_NOTIFY;
	    		} else {
	    			strPrefsKey = INAPP_NOTIFY;
	    		}	    	
	        	SharedPreferences settings =  getSharedPreferences(strPrefsKey, MODE_PRIVATE);
	        	SharedPreferences.Editor editor = settings.edit();
	            if (mCheckShow) {
	            	editor.putBoolean(strPrefsKey, true);
	            } else {
	            	editor.putBoolean(strPrefsKey, false);
	            }
	            editor.commit();
	            
			    if (mAlertPopup != null) {
			    	mAlertPopup.dismiss(); 
			    	mAlertPopup = null;
			    }
		    	break;
			default:
				break;
		}
	}
	
	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {

		// A non-negative which is an item tap in the chooser. Dialog button constants are negative
		// and go to the else branch, so a Cancel click there does nothing.
		if(mAlertType == 0 && which >= 0)
		{	// 재생목록 선택 다이얼로그
			// Item 0 is treated as the create-playlist row that the UNION query adds.
			if(which == 0)
			{	// 로컬 재생목록 '재생목록 제목 입력 다이얼로그'
				showPlayListDialog(1);
			}
			else
			{	// 선택한 재생목록에 추가
				if(mPlayListCursor != null && mPlayListCursor.moveToPosition(which)){
					// Column 0 is the _id alias of list_no.
					int nListNo = mPlayListCursor.getShort(0);
					insertPlayListDetail(nListNo);
				}		
			}
			// The chooser's cursor is closed after any item tap, including the create row, which
			// has already opened the title dialog.
			if(mPlayListCursor != null)	
			{
				mPlayListCursor.close();
				mPlayListCursor = null;
			}
		}
		else
		{	//playlist detail
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					if(mAlertType == 1)
					{
						EditText title = (EditText)mAlertPlayList.findViewById(R.id.edit_playlist_title);
						if(title != null)
						{
							// check playlist title
							String strTitle = title.getText().toString();
							// A blank or all-space title reopens the entry dialog with a toast.
							// The break leaves the switch without inserting.
							if(strTitle.trim().length() < 1){
								showPlayListDialog(1);
								Toast.makeText(this, R.string.playlist_invalid_name, Toast.LENGTH_LONG).show();
								break;
							}
							// input new playlist
							String[] args = { strTitle };

							DatabaseHelper database = DatabaseHelper.getInstance(getApplicationContext());
							// Playlist names are kept unique. An existing name reopens the entry
							// dialog, which the later lookup by name relies on.
							Cursor cursor = database.rawQuery("SELECT COUNT(*) as tot_cnt FROM vwsplsth_t WHERE list_nm = ?;", args);

							if(cursor != null)
							{
								int nCount = cursor.getInt(cursor.getColumnIndex("tot_cnt"));
								if(nCount > 0)
								{
									showPlayListDialog(1);
									Toast.makeText(this, R.string.playlist_already_name, Toast.LENGTH_LONG).show();
									cursor.close();
									break;
								}
								cursor.close();
							}

							try
							{	// new playlist insert
								// The new list_no is one past the current maximum, or 1 when the
								// table is empty. For example, existing numbers 1, 2 and 5 give 6.
								// Both timestamps use local time as yyyyMMddHHmmss.
								database.insert("INSERT INTO vwsplsth_t SELECT IFNULL( MAX(list_no+1), 1 ), ?, 0, 0, strftime('%Y%m%d%H%M%S','now','localtime'), strftime('%Y%m%d%H%M%S','now','localtime') FROM vwsplsth_t;", args);
								// select playlist_no
								cursor = database.rawQuery("SELECT list_no FROM vwsplsth_t WHERE list_nm = ?;", args);
								if(cursor != null)
								{
									int nListNo = cursor.getInt(cursor.getColumnIndex("list_no"));
									cursor.close();
									// playlist insert execute
									insertPlayListDetail(nListNo);
								}
							}
							catch(Exception e){}
						}						
					}
					break;
			}
		}
	}

	/**
	 * Appends the row at mSelectPos to playlist nListNo. order_no is one past the highest order_no
	 * in that list, or 1 for an empty list; a list holding orders 1 to 3 gets 4. The list number
	 * is bound twice: once as the inserted value and once in the WHERE clause.
	 */
	private void insertPlayListDetail(int nListNo)
	{
		// Returns without inserting or showing a toast when the list is gone or the saved position
		// has no item.
		if(mListView == null || 
			mListView.getItemAtPosition(mSelectPos) == null)
		{
			return;
		}

		// get item
		@SuppressWarnings("unchecked")
		Hashtable<String, String> record = (Hashtable<String, String>) mListView.getItemAtPosition(mSelectPos);
		if(record == null || record.isEmpty())
		{	//not select item
			return;
		}
		
		String strContentsNo =	record.get("contents_no");	
		String strPageNo =		record.get("page_no");		

		String[] args = { Integer.toString(nListNo), strContentsNo, strPageNo, Integer.toString(nListNo) };
        DatabaseHelper.getInstance(getApplicationContext())
        	.insert(	"INSERT INTO vwsplstd_t    " +
        					"SELECT NULL, ?, IFNULL( MAX(order_no+1), 1)," +
        					" ?, ?," +
        					"    strftime('%Y%m%d%H%M%S','now','localtime') FROM vwsplstd_t WHERE list_no = ?;", args);
		// insert;
		Toast.makeText(this, R.string.playlist_create_succeed, Toast.LENGTH_LONG).show();
	}


	/**
	 * 각각의 리스트 아이템을 클릭 할 시의 이벤트 (장별, 제목, 전곡가사의 선택에 따라 차이가 나게 된다)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItem returns null past the end of the data, so the null checks cover stale positions.
		if(parent.getItemAtPosition(position) == null){
			return;
		}
		// get item
		@SuppressWarnings("unchecked")
		Hashtable<String, String> record = (Hashtable<String, String>) parent.getItemAtPosition(position);		
		if(record == null || 
			record.isEmpty()){
			return;
		}
		String strContentsNo =	record.get("contents_no");	
		String strPageNo =		record.get("page_no");	
		Intent intent = null;			
        try{
			// Type 1 always opens PlayerActivity. Type 0 opens ChantMidiPlayActivity when the
			// player type is 0; otherwise only contents_no "97" uses PlayerActivity.
			if (mChantType == 0) {
				if (mPlayerType == 0) {
					intent = new Intent(this, ChantMidiPlayActivity.class);
				} else {
					if (strContentsNo.equals("97")) {
						intent = new Intent(this, PlayerActivity.class);
					} else {
						intent = new Intent(this, ChantMidiPlayActivity.class);
					}
				}
			}
			else{
				intent = new Intent(this, PlayerActivity.class);
            }
			intent.putExtra("contents_no", strContentsNo);
			intent.putExtra("page_no", strPageNo);
			intent.putExtra("PLAY_TYPE" , 1);
			intent.putExtra("STOP" , true);
          // A missing activity is caught, so the tap simply does nothing.
          startActivity(intent);
        }catch(ActivityNotFoundException e){}
	}
	private void popupNotification() {
		String strPrefsKey;
		if (mCategoryNo.equals("100") ||
			mCategoryNo.equals("97")) {
			strPrefsKey = APP_NOTIFY;
		} else {
			strPrefsKey = INAPP_NOTIFY;
		}
		SharedPreferences settings = getSharedPreferences(strPrefsKey, MODE_PRIVATE);
		// The saved value defaults to true, so the notice shows until the user unchecks it and
		// presses OK.
		mCheckShow = settings.getBoolean(strPrefsKey, true);	
        if( mCheckShow) { //true: show notification
		    // Dismisses any earlier notice first so repeated resumes do not stack popups.
		    if (mAlertPopup != null) {
		    	mAlertPopup.dismiss(); 
		    	mAlertPopup = null;
		    }
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		    View layout = inflater.inflate(R.layout.dialog_notification, (ViewGroup) findViewById(R.id.dialog_root));
		    
		    TextView text = (TextView) layout.findViewById(R.id.txt_notification_data);
		    CheckBox check = (CheckBox) layout.findViewById(R.id.check_show);	    

		    if (mCategoryNo.equals("100") ||
		    	mCategoryNo.equals("97")) {
		    	text.setText(getResources().getString(R.string.notification_data));
		    } else {
		    	text.setText(getResources().getString(R.string.notification_inapp));
		    }
		    // Copies the checkbox's starting state, so pressing OK without touching the box still
		    // saves a value.
		    mCheckShow = check.isChecked();
		    check.setOnClickListener(this);
			layout.findViewById(R.id.btn_ok).setOnClickListener(this);
	        
		    builder.setView(layout);
			mAlertPopup = builder.show();		    		 
        }
	}
	// playlist add item
	private void showPlayListDialog(int nAlertType)
	{
		// Closes the previous dialog and cursor first, so only one playlist dialog and one chooser
		// cursor are open at a time.
		if (mAlertPlayList != null) {
			mAlertPlayList.dismiss(); 
			mAlertPlayList = null;
		}		

		if(mPlayListCursor != null)	{
			mPlayListCursor.close();
			mPlayListCursor = null;
		}
		
		mAlertType = nAlertType;
		if(nAlertType == 0)
		{	// 재생목록 추가 선택 다이얼로그.
			// The UNION adds a row with _id 0 whose label is the localized create-playlist text,
			// bound as a parameter.
			String query = "SELECT 0 as _id, ? as list_nm " +
					"UNION " +
					"SELECT list_no as _id, list_nm " +
					"FROM vwsplsth_t";
			try {
				mPlayListCursor = DatabaseHelper.getInstance(getApplicationContext())
						.rawQuery(query, new String[] { getResources().getString(R.string.playlist_create) });
			} catch (Exception e) {
				Log.e(TAG, "" + e.getMessage());
				// A failed query logs and shows no dialog.
				return;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.playlist_add_item);		
			// The dialog lists the list_nm column, and clicks report the row position to
			// onClick(DialogInterface, int).
			builder.setCursor(mPlayListCursor,this, "list_nm");
			builder.setNegativeButton(R.string.cancel, this);
			mAlertPlayList = builder.show();	
		}
		else if(nAlertType == 1)
		{	// 로컬 재생목록 '재생목록 제목 입력 다이얼로그'
			// onClick later reads the title field from mAlertPlayList, so this dialog must stay
			// referenced there.
			LinearLayout view = (LinearLayout) View.inflate(this, R.layout.playlist_title_edit, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(view);
			builder.setTitle(R.string.playlist_name);		
			builder.setNegativeButton (R.string.cancel, this);
			builder.setPositiveButton (R.string.ok, this);
			
			mAlertPlayList = builder.show();
		}
	}
	
	/***********************************************************************
	 * 
	 * [전체 목록]
	 * 
	 **********************************************************************/
	private void updateList() {
		// Closes the old shared cursor before replacing it, because the adapter and
		// getPositionForSection read whatever mCursor holds.
		if (mCursor != null && mCursor.isClosed() == false) {
			mCursor.close();
			mCursor = null;
		}
		String query = null;		
		// A row matches only when category_cd is "01" and both the category number and the name
		// from the intent match.
		String[] args = {"01", mCategoryNo, mChantName};
		// Type 0 lists sort by page_no and type 1 lists by page_nm.
		if (mChantType == 0) {
			query = "SELECT b.contents_no contents_no, logical_title, " +
					"   page_no, page_nm, page_desc, filepath, cipher_cd, b.ins_dt ins_dt " +
					"FROM VMRCATEG_T a, VMRCONTM_T b, VMRCFLPG_T c " +
					"WHERE " +
					"   a.category_no = b.category_no " +
					"   AND b.contents_no = c.contents_no " +
					"   AND c.use_yn = 'Y' " +
					"   AND a.category_cd = ? " +
					"   AND a.category_no = ? " +
					"   AND a.category_nm = ? " +
					"ORDER BY page_no; ";
		} else if (mChantType == 1) {
			query = "SELECT b.contents_no contents_no, logical_title, " +
					"   page_no, page_nm, page_desc, filepath, cipher_cd, b.ins_dt ins_dt " +
					"FROM VMRCATEG_T a, VMRCONTM_T b, VMRCFLPG_T c " +
					"WHERE " +
					"   a.category_no = b.category_no " +
					"   AND b.contents_no = c.contents_no " +
					"   AND c.use_yn = 'Y' " +
					"   AND a.category_cd = ? " +
					"   AND a.category_no = ? " +
					"   AND a.category_nm = ? " +
					"ORDER BY page_nm; ";
		}
		try {
			mCursor = DatabaseHelper.getInstance(getApplicationContext())
					.rawQuery(query, args);
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
		}
	
		// The cursor rows are copied into Hashtables for the adapter. The first row's contents_no
		// is kept for the chapter-division menu item.
		if (mCursor != null && mCursor.getCount() > 0) {
			mContentsNo = mCursor.getString(mCursor.getColumnIndex("contents_no"));
			
			if (mListView == null) {
				mListView = (ListView)findViewById(R.id.list);
			}
			if (mAdapter != null) {
				//arraylist clear
				mAdapter.clear();
				mAdapter = null;
			}
			mAdapter = new ChantAdapter(this, R.layout.chant_db_row, DatabaseHelper.getInstance(getApplicationContext()).getCursorToArrayList(mCursor), true);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);

			// The index bar is hidden in both list modes.
			mIndexBar = (IndexBar)findViewById(R.id.indexbar);
        	if (mIndexBar != null) {
        		mIndexBar.setVisibility(View.GONE);	
        	}
			//검색결과 수 표시
			String strResultFmt = getResources().getString(R.string.chant_search_result_cnt);
			mTextCounter.setText(String.format(strResultFmt, mCursor.getCount()));
		} else {
			if (mCursor != null) {
				mCursor.close();
			}
			// An empty result or a failed query closes the activity.
			finish();
		}
	}
	
	/***********************************************************************
	 * 
	 * [검색 결과 목록]
	 * 
	 **********************************************************************/
	private void searchUpdateList() {
		String strResultFmt = getResources().getString(R.string.chant_search_result_cnt);
		if (mIndexBar != null) {
			mIndexBar.setVisibility(View.GONE);	

		}
		if (mCursor != null && mCursor.isClosed() == false) {
			mCursor.close();
			mCursor = null;
		}
		if (mListView == null) {
			mListView = (ListView)findViewById(R.id.list);
		}
		String strKeyword = mEditSearch.getText().toString().trim();		

		// An empty keyword removes the adapter and shows a count of 0 instead of querying.
		if(strKeyword.length() < 1){
			mAdapter = null;
			mListView.setAdapter(mAdapter);
		    mTextCounter.setText(String.format(strResultFmt, 0));
			return;
		}
		try {
			
			String query = null;
			if (mSearchTitleMode == CHAPER_SEARCH) {	// 장별 검색
				// Parses the untrimmed text from the number keypad. Values above 645 clear the
				// field, which fires onTextChanged again with empty text and blanks the list.
				if(Integer.parseInt(mEditSearch.getText().toString()) > 645)
				{
					mEditSearch.setText(null);
					return;
				}
				// The category number is bound against b.contents_no and the keyword against
				// page_no.
				String[] args = {mCategoryNo, strKeyword};
				query = "SELECT b.contents_no, logical_title, c.page_no, page_nm, page_desc, filepath, cipher_cd, b.ins_dt " +
						"FROM VMRCATEG_T a, VMRCONTM_T b, VMRCFLPG_T c " +
						"WHERE " +
						"   b.contents_no = c.contents_no " +
						"        AND a.category_no <> 98 " +
						"        AND b.contents_no = c.contents_no " +
						"        AND a.category_no = b.category_no " +
						"        AND c.use_yn = 'Y' " +
						"        AND a.category_cd = '01' " +
						"        AND b.contents_no == ? " +
						"        AND page_no = ? " +
						"ORDER BY page_nm; ";
				mCursor = DatabaseHelper.getInstance(getApplicationContext())
						.rawQuery(query, args);
			} else if (mSearchTitleMode == TITLE_SEARCH) {		// 제목 검색
				// Wraps the keyword in % for a substring match. The SQL strips spaces from both
				// the title and the pattern, so "a b" becomes "%ab%" and matches a title
				// containing "a  b".
				strKeyword = "%" + strKeyword + "%";
				String[] args = {mCategoryNo, strKeyword};
				query = "SELECT b.contents_no as contents_no, logical_title, page_no, page_nm, page_desc, filepath, cipher_cd, b.ins_dt ins_dt " +
						"FROM VMRCATEG_T a, VMRCONTM_T b, VMRCFLPG_T c " +
						"WHERE " +
						"   a.category_no = b.category_no " +
						"    AND a.category_no = ? " +
						"    AND c.use_yn = 'Y' " +
						"    AND b.contents_no = c.contents_no " +
						"    AND a.category_cd = '01' " +
						"    AND REPLACE(page_nm, ' ', '') LIKE REPLACE( ?, ' ', '') " +
						"ORDER BY page_nm; ";
				mCursor = DatabaseHelper.getInstance(getApplicationContext())
						.rawQuery(query, args);
			} else if (mSearchTitleMode == LYRICS_SEARCH) {	// 가사 검색
				strKeyword = "%" + strKeyword + "%";
				String[] args;
				// For category 97, lyrics are matched in contents 100. The results are the
				// category 97 pages with the same page numbers. Only the pattern has its spaces
				// removed here, not the lyrics.
				if(mCategoryNo.equals("97"))	// 묵상용 가사검색
				{
					args = new String[]{strKeyword};
					query = "SELECT c.contents_no as contents_no, c.page_no as page_no, page_nm, page_desc, filepath, cipher_cd, c.ins_dt as ins_dt " +
							"FROM VMRCFLPG_T c, ( " +
							"   SELECT a.page_no " +
							"FROM VMRCFLPG_T a, VWSHYMND_T b " +
							"              WHERE a.page_no = b.page_no " +
							"              AND a.contents_no = b.contents_no " +
							"              AND a.contents_no = 100 " +
							"              AND a.use_yn = 'Y' " +
							"              AND b.lyrics LIKE REPLACE( ?, ' ', '')    " +
							") d " +
							"WHERE " +
							"   c.contents_no = 97 " +
							"   AND c.use_yn = 'Y' " +
							"   AND c.page_no = d.page_no " +
							"ORDER BY page_nm; ";
				}
				else
				{
					args = new String[] {mCategoryNo, strKeyword};
					query = "SELECT b.contents_no, logical_title, c.page_no, page_nm, page_desc, filepath, cipher_cd, b.ins_dt " +
							"FROM VMRCATEG_T a, VMRCONTM_T b, VMRCFLPG_T c, VWSHYMND_T d " +
							"WHERE " +
							"   d.page_no = c.page_no " +
							"        AND b.contents_no = c.contents_no " +
							"        AND b.contents_no = d.contents_no " +
							"        AND a.category_no = b.category_no " +
							"        AND a.category_no = ? " +
							"        AND c.use_yn = 'Y' " +
							"        AND a.category_cd = '01' " +
							"        AND d.lyrics LIKE REPLACE( ?, ' ', '') " +
							"ORDER BY page_nm; ";
				}
				mCursor = DatabaseHelper.getInstance(getApplicationContext())
							.rawQuery(query, args);
			}
		}catch (Exception e) {
			Log.e(TAG, ""+e.getMessage());
		}
		
		if (mCursor != null && mCursor.getCount() > 0) {
			if (mAdapter != null) {
				//arraylist clear
				mAdapter.clear();
				mAdapter = null;
			}
			ArrayList<Hashtable<String, String>> arraylist = DatabaseHelper.getInstance(getApplicationContext()).getCursorToArrayList(mCursor);
			// Search results are built with the index flag false, while the full list uses true.
			mAdapter = new ChantAdapter(this, R.layout.chant_db_row, arraylist, false);
			mListView.setOnItemClickListener(this);
			mListView.setAdapter(mAdapter);
		    mTextCounter.setText(String.format(strResultFmt, mCursor.getCount()));
		} 
		else {
			mTextCounter.setText(String.format(strResultFmt, 0));
			if(mCursor != null){
				mCursor.close();
			}
			if(mAdapter != null){
				//arraylist clear
				mAdapter.clear();
				mAdapter = null;
			}
			mListView.setAdapter(mAdapter);
		} 
	}
	public void afterTextChanged(Editable s) {}
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	//텍스트 입력시마다 검색을 통해 ListView를 변경 해 주는 부분
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// Every change triggers a search, including setText calls from the All button, mode
		// switches and the chapter limit.
		if (mEditSearch.getText() != null) {

			searchUpdateList();
		}
	}
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {	
        // Done or Enter hides the keyboard. Returning true consumes the action so nothing else
        // handles it.
        if (actionId == EditorInfo.IME_ACTION_DONE || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {  
        	InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        	mgr.hideSoftInputFromWindow(mEditSearch.getWindowToken(), 0);
        }
        return true;
	}
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
			case R.id.list:
				hideSoftKeyboard();
				break;
			default:
				break;
		}
		return false;
	}
	/**
	 * Changing the keypad class also clears the text, which fires onTextChanged and empties the
	 * list. When the class already matches, the text is kept.
	 */
	private void showSoftkeyboard(int nSearchTitleMode) {
		if (mEditSearch != null) {
			if (nSearchTitleMode == CHAPER_SEARCH) {
				if (mEditSearch.getInputType() != InputType.TYPE_CLASS_NUMBER) {
					// Set keypad type number.
					mEditSearch.setText(null);
					mEditSearch.setInputType(InputType.TYPE_CLASS_NUMBER);
			    }
			} else {
				if (mEditSearch.getInputType() != InputType.TYPE_CLASS_TEXT) { 
					// Set keypad type text.
					mEditSearch.setInputType(InputType.TYPE_CLASS_TEXT);
					mEditSearch.setText(null);
			    }
			}
	           
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.showSoftInput(mEditSearch, 0);
		}
	}
	private void hideSoftKeyboard() {
		if (mEditSearch != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.hideSoftInputFromWindow(mEditSearch.getWindowToken(), 0);
		}
	}    
	/**
	 * Holds the row Hashtables built from the cursor. getItem returns null past the end, which
	 * onItemClick and insertPlayListDetail check for.
	 */
	class ChantAdapter extends ArrayAdapter<Hashtable<String, String>> implements SectionIndexer {
		private LayoutInflater 		mInflator = null;
		private boolean				mIndex = false;
		
		private Context 						mContext;
		private List<Hashtable<String, String>> mDataList;
	
		public ChantAdapter(	Context context, int textViewResourceId 
						,  		List<Hashtable<String, String>> items ,boolean bIndex) 
		{
			super(context, textViewResourceId, items);
			mContext = context;
			mDataList = items;
			mIndex = bIndex;
			mInflator = (LayoutInflater)mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
		}
		public int getCount(){
			return mDataList == null ? 0 : mDataList.size();
		}
		public Hashtable<String, String> getItem(int position) {
			return getCount() > position ? mDataList.get(position) : null;
		}
	
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Closes the shared cursor when it has no rows. A cursor with rows is left open for
		 * getPositionForSection.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// close an empty cursor
			if(mCursor != null && mCursor.getCount() > 0){
			}else{
				if(mCursor != null){
					mCursor.close();
				}
			}
			// New row views get a ViewHolder in their tag so recycled views skip the findViewById
			// lookups.
			if (convertView == null) {
				convertView = mInflator.inflate(R.layout.chant_db_row, null);
				ViewHolder holder = new ViewHolder();
				
				holder.mTextTitle = (TextView)convertView.findViewById(R.id.textTitle);
				holder.mTextDesc = (TextView)convertView.findViewById(R.id.textDesc);
				holder.mTextDate = (TextView)convertView.findViewById(R.id.textDate);
				holder.mTextSection = (TextView)convertView.findViewById(R.id.textSection);
				holder.mSectionHeader = (LinearLayout)convertView.findViewById(R.id.section);
				
				convertView.setTag(holder);				
			}
			
			Hashtable<String, String> record = mDataList.get(position);
		    ViewHolder holder = (ViewHolder)convertView.getTag();
		    if(record != null && record.isEmpty() == false){
				String strPageNo = 			record.get("page_no");	
				String strPageName = 		record.get("page_nm");
				String strPageDesc = 		record.get("page_desc");
				String ResultChantSection = getResources().getString(R.string.chant_list_section);
				String resultGospelString = getResources().getString(R.string.gospel_list_section);
				String ResultOldChantSection = getResources().getString(R.string.oldchant_list_section);
				// Section header views are hidden for every row.
				holder.mSectionHeader.setVisibility(View.GONE);
				holder.mTextSection.setVisibility(View.GONE);
				
				// Type 0 shows the page number with the name, and page_desc or an empty line
				// below. Type 1 shows only the name and makes the date view visible.
				if (mChantType == 0) {
					holder.mTextDate.setVisibility(View.GONE);
					holder.mTextDesc.setVisibility(View.VISIBLE);
					holder.mTextTitle.setText(String.format(ResultChantSection, strPageNo, strPageName));
					
					if(strPageDesc != null && strPageDesc.length() > 0){
						holder.mTextDesc.setText(String.format(ResultOldChantSection, strPageDesc));
					}else{
						holder.mTextDesc.setText("");
					}
				}else if (mChantType == 1) {
					holder.mTextDate.setVisibility(View.VISIBLE);
					holder.mTextDesc.setVisibility(View.GONE);
					holder.mTextTitle.setText(String.format(resultGospelString, strPageName));
				}
			}
			return convertView;
		}

		class ViewHolder {
			TextView mTextTitle 			= null;
			TextView mTextDesc 			= null;
			TextView mTextDate 			= null;		
			TextView mTextSection 		= null;
			LinearLayout mSectionHeader 	= null; 
		}
		/**
		 * Every position reports section 0, and getSections returns no labels.
		 */
		public int getSectionForPosition(int position){
			return 0;
		}
		public Object[] getSections() {
			return null;
		}
		/**
		 * Walks the shared cursor from its first row and returns the index of the first row whose
		 * page_no parses to section, or -1 if none does. For page numbers 1, 2, 3 and section 2,
		 * it returns 1. The shared cursor is left moved.
		 */
		public int getPositionForSection(int section) {
			Cursor cursor = getCursor();
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				String label = cursor.getString(cursor.getColumnIndex("page_no"));
				if (label != null && label.length() > 0 && Integer.parseInt(label) == section) {
					return i;
				}
				//다음 커서 설정.
				cursor.moveToNext();
			}	
			return -1;
		}
	}

}
