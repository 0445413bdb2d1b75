/*
 * Shows the sub-classes of one hymn contents number as a list grouped under class headers, with an
 * index bar for jumping between classes. onCreate reads the contents number from the launching
 * intent and calls updateList. updateList runs one SQL query for the list rows, which ChantAdapter
 * shows as Hashtables, and a second query that gives the index bar one label and one index per
 * class. The cursor sits in a static field so the adapter can read its row count through
 * getCursor; onDestroy closes it along with the shared DatabaseHelper. Tapping a row opens
 * ChantDivisionListActivity for that sub-class.
 */
package com.brivovik.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovik.database.DatabaseHelper;
import com.brivovik.player.hymnlite.R;
import com.brivovik.widget.IndexBar;

import java.util.Hashtable;
import java.util.List;

public class ChantDivisionActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
	private static String TAG = ChantDivisionActivity.class.getSimpleName();

	/**
	 * Static so ChantAdapter.getPositionForSection can reach it through getCursor; updateList
	 * replaces it and onDestroy closes it.
	 */
	static Cursor mCursor = null;

	private ListView mListView = null;

	private ChantAdapter mAdapter = null;

	private IndexBar mIndexBar = null;
	
	/**
	 * First visible row and its pixel offset, recorded in onPause and passed to
	 * setSelectionFromTop at the end of updateList.
	 */
	private int mPosition = 0;

	private int mTop = 0;

	/**
	 * Parallel arrays for the index bar: entry i holds a class label and entry i of mIndexArray
	 * holds the idxno string for that class.
	 */
	private String[] mLabelArray = null;

	private String[] mIndexArray = null;
	
	/**
	 * Chooses which contents rows are queried and is passed on to the next activity on tap.
	 */
	private String mContentsNo = null;

	private int mPlayerType = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chantdivisionactivity);
	
		TextView textTitle = (TextView) findViewById(R.id.text_title);
		textTitle.setText(this.getResources().getString(R.string.chant_division));
	
		Intent intent = getIntent();
		mContentsNo = intent.getStringExtra("contents_no");
		mListView = (ListView) findViewById(R.id.list);
		registerForContextMenu(mListView);
		
		SharedPreferences pref = getSharedPreferences("PREF_PLAYER_TYPE", MODE_PRIVATE);
		// Defaults to 1 when the preference has never been written.
		mPlayerType = pref.getInt("PREF_PLAYER_TYPE", 1);

		// Needs mContentsNo to be set, since updateList calls equals on it.
		updateList();
	}

	protected static Cursor getCursor()
	{
		return mCursor;
	}

	@Override
	protected void onDestroy()
	{
		if (mIndexBar != null)
		{
			mIndexBar = null;
		}
		mListView = null;
		if (mAdapter != null)
		{
			mAdapter.clear();
			mAdapter = null;
		}
		if (mCursor != null)
		{
			mCursor.close();
		}
		mLabelArray = null;
		mIndexArray = null;
		DatabaseHelper.getInstance(this.getApplicationContext()).close();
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
		
		// Keeps the scroll state so it can be passed to setSelectionFromTop later.
		mPosition = mListView.getFirstVisiblePosition();
		View v = mListView.getChildAt(0);
		// The top offset of the first child, or 0 when the list has no children yet.
		mTop = (v == null) ? 0 : v.getTop();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// A tap opens the songs of the row's sub-class.
		Intent intent = new Intent(this, ChantDivisionListActivity.class);
		intent.putExtra("sub_class_nm", mAdapter.getItem(position).get("sub_class_nm"));
		intent.putExtra("contents_no", mContentsNo);
		startActivity(intent);
	}

	private void updateList()
	{
		// Closes the previous cursor before requerying, so the old one is not left open.
		if (mCursor != null)
		{
			if (mCursor.isClosed() == false)
			{
				mCursor.close();
				mCursor = null;
			}
		}

		SharedPreferences pref = getSharedPreferences("PREF_PLAYER_TYPE", MODE_PRIVATE);
		int nPlayerType = pref.getInt("PREF_PLAYER_TYPE", 1);
		String[] strArguments;
		// Player type 1 queries contents "100" in place of "97"
		if (nPlayerType == 1 && mContentsNo.equals("97"))
		{
			String strContentNo = "100";
			strArguments = new String[] {strContentNo};
		} else
		{
			strArguments = new String[] {mContentsNo};
		}

		StringBuilder strQuery = new StringBuilder();
		
		// Builds one row per sub_class_nm for the chosen contents. startidx is the lowest page_no
		// of that sub-class from subquery c, which has no contents filter. endidx is the grouped
		// row's page_no. totalidx is the class's page_no from subquery b, and ChantAdapter uses it
		// to detect class changes. Rows are ordered by page_no.
		strQuery.append("SELECT startidx, a.page_no AS endidx, b.page_no as totalidx, ")
		.append("a.class_nm AS class_nm, a.sub_class_nm AS sub_class_nm ")
		.append("FROM vwshymnd_t a,  ")
		.append(" (SELECT page_no, class_nm FROM vwshymnd_t GROUP BY class_nm ORDER BY page_no) b,  ")
		.append(" (SELECT MIN(page_no) AS startidx, sub_class_nm FROM vwshymnd_t GROUP BY sub_class_nm ) c ")
		.append("WHERE a.class_nm = b.class_nm ")
		.append("  AND a.sub_class_nm = c.sub_class_nm ").append("  AND a.contents_no = ? ")
		.append("GROUP BY a.sub_class_nm order by a.page_no;");

		try
		{
			// Any failure is swallowed and leaves mCursor null, which sends control to the
			// empty-view branch below.
			mCursor = DatabaseHelper.getInstance(this.getApplicationContext()).rawQuery(strQuery.toString(), strArguments);
		} catch (Exception e)
		{
		}

		View listView = findViewById(R.id.pagelist);
		View emptyView = findViewById(R.id.pageempty);

		// A null cursor or zero rows shows the empty view instead of the list.
		if (mCursor != null && mCursor.getCount() > 0)
		{
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.INVISIBLE);
			if (mListView == null)
			{
				mListView = (ListView) findViewById(R.id.list);
			}

			if (mAdapter != null)
			{
				mAdapter.clear();
				mAdapter = null;
			}
			// Moves to the first row before the cursor is copied into a list of Hashtables for the
			// adapter.
			mCursor.moveToFirst();
			mAdapter = new ChantAdapter(ChantDivisionActivity.this, R.layout.chant_db_row,
					DatabaseHelper.getInstance(this.getApplicationContext()).getCursorToArrayList(mCursor));

			mListView.setAdapter(mAdapter);

			mIndexBar = (IndexBar) findViewById(R.id.indexbar);
			mListView.setOnItemClickListener(this);

			mIndexBar.setVisibility(View.VISIBLE);

			// Per class, takes MIN(rowid) from a subquery grouped by sub-class and ordered by
			// page, with the same contents argument; that value becomes the class's index.
			String IdxQuery = "SELECT MIN(rowid) AS idxno, class_nm FROM (SELECT class_nm,page_no "
					+ "  FROM vwshymnd_t   WHERE contents_no = ?   GROUP BY sub_class_nm ORDER BY page_no) a GROUP BY class_nm ORDER BY page_no;";

			Cursor IdxCursor = null;

			try
			{
				IdxCursor = DatabaseHelper.getInstance(this.getApplicationContext()).rawQuery(IdxQuery, strArguments);
			} catch (Exception e)
			{
			}

			// With no index rows, the bar is hidden and the method returns early, so setIndex and
			// the scroll restore are skipped.
			if (IdxCursor != null && IdxCursor.getCount() > 0)
			{
				int nIdxCnt = IdxCursor.getCount();

				if (mLabelArray == null)
				{
					mLabelArray = new String[nIdxCnt];
				}
				if (mIndexArray == null)
				{
					mIndexArray = new String[nIdxCnt];
				}
				IdxCursor.moveToFirst();

				for (int i = 0; i < nIdxCnt; i++)
				{
					int nColumnIndex = IdxCursor.getColumnIndex("class_nm");
					String strClassNm = IdxCursor.getString(nColumnIndex);

					nColumnIndex = IdxCursor.getColumnIndex("idxno");
					String strPageNo = IdxCursor.getString(nColumnIndex);

					// Shorten long labels for the index bar
					if (strClassNm.length() > 6)
					{
						// Names over six characters keep four characters plus "..", so "ABCDEFGHI"
						// becomes "ABCD..". A name of six characters or fewer is shown unchanged.
						strClassNm = strClassNm.substring(0, 4) + "..";
					}
					mLabelArray[i] = strClassNm;
					mIndexArray[i] = strPageNo;

					IdxCursor.moveToNext();
				}

				IdxCursor.close();
			} else
			{
				mIndexBar.setVisibility(View.INVISIBLE);
				if (IdxCursor != null)
				{
					IdxCursor.close();
				}
				return;
			}
			// Passes the total list row count along with the labels and indexes.
			mIndexBar.setIndex(mLabelArray, mIndexArray, mCursor.getCount(), true);
			mIndexBar.setListView(mListView);
			mListView.setSelectionFromTop(mPosition, mTop);
		} else
		{
			listView.setVisibility(View.INVISIBLE);
			emptyView.setVisibility(View.VISIBLE);
			if (mCursor != null)
			{
				mCursor.close();
			}
		}
	}

	/**
	 * Binds each Hashtable row to a view showing the sub-class title and page range, plus a class
	 * header on the first row of each class.
	 */
	class ChantAdapter extends ArrayAdapter<Hashtable<String, String>> implements SectionIndexer
	{
		private LayoutInflater mInflator = null;

		private Context mContext;

		private List<Hashtable<String, String>> mDataList;
		
		public ChantAdapter(Context context, int textViewResourceId, List<Hashtable<String, String>> items)
		{
			super(context, textViewResourceId, items);
			mContext = context;
			mDataList = items;
			mInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount()
		{
			// A null list counts as empty.
			return mDataList == null ? 0 : mDataList.size();
		}

		public Hashtable<String, String> getItem(int position)
		{
			// A position past the end returns null instead of throwing.
			return getCount() > position ? mDataList.get(position) : null;
		}

		public long getItemId(int position)
		{
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;

			// Inflates a row only when there is no recycled view, and caches its child views in a
			// ViewHolder stored as the tag.
			if (row == null)
			{
				row = mInflator.inflate(R.layout.chant_division_db_row, null);

				ViewHolder holder = new ViewHolder();

				holder.mTextTitle = (TextView) row.findViewById(R.id.textTitle);
				holder.mTextpage = (TextView) row.findViewById(R.id.textpage);
				holder.mTextSection = (TextView) row.findViewById(R.id.textSection);
				holder.mSectionHeader = (LinearLayout) row.findViewById(R.id.section);

				row.setTag(holder);
			}

			Hashtable<String, String> record = mDataList.get(position);
			ViewHolder holder = (ViewHolder) row.getTag();

			// An empty record leaves the row as it is, including any text from its recycled use.
			if (record == null || record.isEmpty())
			{
				return row;
			}

			String strSubClassNm = record.get("sub_class_nm");
			String strClassNm = record.get("class_nm");
			String strClassCnt = record.get("totalidx");
			String strEndPageNo = record.get("endidx");
			String strStartPageNo = record.get("startidx");
			
			String ResultChapterNm = getResources().getString(R.string.chant_division_chapter);

			holder.mTextTitle.setText(strSubClassNm);
			// Fills the chapter format string with the start and end page numbers.
			holder.mTextpage.setText(String.format(ResultChapterNm, strStartPageNo, strEndPageNo));

			// Show the section header on the first row of each class
			if (position == 0)
			{
				holder.mSectionHeader.setVisibility(View.VISIBLE);
				holder.mTextSection.setVisibility(View.VISIBLE);
				holder.mTextSection.setText(strClassNm);
			} else
			{
				// A header is shown when the previous row's totalidx is lower. For example,
				// previous 12 and current 30 start a new class, while equal values hide the
				// header. parseInt throws if either value is null or not numeric.
				String prePageNo = mDataList.get(position - 1).get("totalidx");

				int nCurTotalIdx = Integer.parseInt(strClassCnt);
				int nPreTotalIdx = Integer.parseInt(prePageNo);

				if (nPreTotalIdx < nCurTotalIdx)
				{
					holder.mSectionHeader.setVisibility(View.VISIBLE);
					holder.mTextSection.setVisibility(View.VISIBLE);
					holder.mTextSection.setText(strClassNm);
				} else
				{
					holder.mSectionHeader.setVisibility(View.GONE);
					holder.mTextSection.setVisibility(View.GONE);
				}
			}
			return row;
		}

		@Override
		public int getPositionForSection(int section)
		{
			// Returns section minus 1 unless section exceeds the cursor's row count, in which case
			// it returns 0. With 40 rows, section 5 gives 4, section 50 gives 0, and section 0
			// gives -1.
			Cursor cursor = getCursor();
			int nCurCnt = cursor.getCount();

			if (nCurCnt < section)
			{
				return 0;
			}
			return section - 1;
		}

		@Override
		public int getSectionForPosition(int position)
		{
			// Every position maps to section 0.
			return 0;
		}

		@Override
		public Object[] getSections()
		{
			// Returns null, so this adapter supplies no section objects.
			return null;
		}

		/**
		 * Caches a row's child views so getView avoids repeated findViewById calls.
		 */
		class ViewHolder
		{
			TextView mTextTitle = null;
			TextView mTextpage = null;
			TextView mTextSection = null;
			LinearLayout mSectionHeader = null;
		}
	}
}
