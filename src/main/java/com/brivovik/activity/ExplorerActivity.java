/*
 * Lets the user browse external storage and pick a .mid file, whose path goes back to the calling
 * activity as the FILE_PATH extra. updateFileList reads a directory, sorts its folders and .mid
 * files and binds them through FileListAdapter. The path label it sets is the only record of the
 * current directory: the up button and row taps both read it back to build the next path. Browsing
 * starts at DefineCode.strExtStore, and the up button can't go above it.
 */
package com.brivovik.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivovik.player.hymnlite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ExplorerActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private final String TAG = ExplorerActivity.class.getName();
	
	private TextView mTextViewPath = null;
	private ListView mList = null;
	private Button mUp = null;
		
	/**
	 * Row index and pixel offset passed to setSelectionFromTop when a listing is bound; both are
	 * reset to 0 before going up, so the new listing opens at its first row.
	 */
	private int mPosition = 0;
	private int mTop = 0;
	
	private ArrayAdapter<FileInformation> mListAdapter = null;
	/**
	 * Created in onCreate and emptied by clear() when the activity is destroyed.
	 */
	private ArrayList<String> mArrayCopyAndCutList = null;
	private String mStrPath = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.exploreractivity);
		mTextViewPath = (TextView) findViewById(R.id.text_explorer_path);
		mList = (ListView) findViewById(R.id.list_explorer);
		
		mUp 	= (Button) findViewById(R.id.btn_explorer_up);
		mUp.setOnClickListener(this);
		
		mArrayCopyAndCutList = new ArrayList<String>();
	
		// Browsing always begins at the external storage root.
		mStrPath = DefineCode.strExtStore;
		updateFileList(mStrPath);
	}

	protected void onPause()
	{
		super.onPause();
	}

	public void onDestroy()
	{
		super.onDestroy();
		
		clear();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_explorer_up:
			{
				String strPath = null;
				if (mTextViewPath != null) {
					strPath = mTextViewPath.getText().toString();
				}
				
				// Go up one level, but never above the external storage root
				if(!strPath.equals(DefineCode.strExtStore))
				{
					// Reset the scroll position so the parent folder is shown from its first row.
					mTop = 0;
					mPosition = 0;
					
					File file = new File(strPath);
					// With root R, a label of R/Music gives R; the root itself is caught by the
					// check above.
					strPath = file.getParent();
					updateFileList(strPath);
				}
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		
		if(position >= 0)
		{
			String strPath = null;
			if (mTextViewPath != null) {
				strPath = mTextViewPath.getText().toString();
			}

			// The row's name is appended to the shown directory, so tapping "Songs" under R gives
			// R/Songs.
			if (adapter.getItemAtPosition(position) != null) {
				FileInformation fileInformation = (FileInformation) adapter.getItemAtPosition(position);
				strPath = strPath + "/" + fileInformation.strFileName;
			}

			File file = new File(strPath);
			// A folder is opened in place; anything else is a listed .mid file and ends the
			// activity.
			if(file.isDirectory())
			{
				updateFileList(strPath);
			} else {
				// Return the selected file path to the caller
				Intent response = new Intent();
				response.putExtra("FILE_PATH", strPath);
				
				// RESULT_OK with the path lets the caller read FILE_PATH from its result intent.
				setResult(RESULT_OK, response);
				finish();
			}
		}
	}
	
	/**
	 * Resets the scroll position and empties the copy-and-cut list; called from onDestroy.
	 */
	private void clear() {
		mPosition = 0;
		mTop = 0;
		
		mArrayCopyAndCutList.clear();
	}
	
	/**
	 * Lists the folders and .mid files in the given path, falling back to
	 * external storage if the path is not a directory.
	 */	
	public void updateFileList(String path)
	{
		// fileList holds .mid files and folderList folders; ollFileList is the combined order
		// shown, with all folders first and then all files.
		List<FileInformation> fileList = new ArrayList<FileInformation>();
		List<FileInformation> folderList = new ArrayList<FileInformation>();
		List<FileInformation> ollFileList = new ArrayList<FileInformation>();
	
		String strPath = path;
		File file = new File(strPath);
		// A path that is missing or names a file sends the listing back to the storage root.
		if(!file.isDirectory())
		{	
			strPath = DefineCode.strExtStore;
			file = new File(strPath);
		}
		
		if (mTextViewPath != null) {
			// The label must show the path actually listed, since onClick and onItemClick rebuild
			// paths from its text.
			mTextViewPath.setText(strPath);
		}
		
		// listFiles returns null when the directory cannot be read: it is listed as an empty
		// folder, so the entries shown always belong to the path shown.
		File[] files = file.listFiles();
		if (files == null) {
			files = new File[0];
		}
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				FileInformation fileInfo = new FileInformation();
				File bufFile = files[i];
				if(bufFile.isDirectory())
				{
					// Folders get type 1 whatever their name.
					fileInfo.nFileType = 1;
					fileInfo.strFileName = bufFile.getName();
					folderList.add(fileInfo);
				} else {
					// The match is case-sensitive, so "hymn.mid" is listed but "HYMN.MID" and
					// files of other types are left out.
					if (bufFile.getName().endsWith(".mid")) {
						fileInfo.nFileType = 0;
						fileInfo.strFileName = bufFile.getName();
						fileList.add(fileInfo);						
					}
				}
			}
			
			// Sorting each group on its own keeps folders ahead of files; folders b and A with
			// file a.mid show as A, b, a.mid.
			Collections.sort(folderList, comperator);
			ollFileList.addAll(folderList);
			
			Collections.sort(fileList, comperator);
			ollFileList.addAll(fileList);


			// The old adapter is emptied before a new one holding this listing replaces it.
			if (mListAdapter != null) {
				mListAdapter.clear();
				mListAdapter = null;
			}

			mListAdapter = new FileListAdapter(this, R.layout.explorerlist_db_row, ollFileList);
			if (mList != null) {
				mList.setAdapter(mListAdapter);
				mList.setSelectionFromTop(mPosition, mTop);
			
				mList.setItemsCanFocus(false);
				mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				// The click listener is set again on every listing, so onItemClick handles taps on
				// the new rows.
				mList.setOnItemClickListener(this);

			}
		}
	}
	
	/**
	 * Type 1 marks a folder and 0 a .mid file; getView picks the icon from it, and the comparator
	 * orders by strFileName.
	 */
	class FileInformation
	{
		public int 		nFileType = 0;
		public String 	strFileName = null;
	}

	
	
	/**
	 * Orders by name ignoring case, so "Amen", "bless" and "Chant" sort in that order rather than
	 * uppercase names first.
	 */
	Comparator<FileInformation> comperator = new Comparator<ExplorerActivity.FileInformation>() {

		@Override
		public int compare(FileInformation object1, FileInformation object2) {
			return object1.strFileName.compareToIgnoreCase(object2.strFileName);
		}
	};
	
	class FileListAdapter extends ArrayAdapter<FileInformation> {
		private Context mContext;
		private List<FileInformation> mDataList;
		LayoutInflater mInflator;

		public FileListAdapter(Context context, int textViewResourceId,
				List<FileInformation> items) {
			super(context, textViewResourceId, items);
			mContext = context;
			mDataList = items;
			mInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A row view is inflated only when the ListView has none to recycle; its child views
			// are looked up once and kept in a ViewHolder tag, so recycled rows skip findViewById.
			if (convertView == null) {
				mInflator = getLayoutInflater();
				convertView = mInflator.inflate(R.layout.explorerlist_db_row, null);
				
				viewHolder = new ViewHolder();
				if (convertView != null) {
					viewHolder.mTextName = (TextView) convertView.findViewById(R.id.text_explore_filelist_name);
					viewHolder.mImgview = (ImageView) convertView.findViewById(R.id.img_explore_filelist_icon);
				}

				convertView.setTag(viewHolder);
			}

			viewHolder = (ViewHolder) convertView.getTag();
			String strFileName = mDataList.get(position).strFileName;
			int 	nFileType = mDataList.get(position).nFileType;
			
			if (viewHolder.mImgview != null) {
				viewHolder.mImgview.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			
			if (viewHolder.mImgview != null) {
				// Any non-zero type shows the folder icon; 0 shows the file icon.
				if (nFileType != 0)
				{
					viewHolder.mImgview.setBackgroundResource(R.drawable.img_explore_folder);
				}
				else
				{
					viewHolder.mImgview.setBackgroundResource(R.drawable.img_explore_file);
				}
			}
			
			if (strFileName != null) {
				if (viewHolder.mTextName != null) {
					viewHolder.mTextName.setText(strFileName);
				}
			}
			return convertView;
		}
	}

	class ViewHolder {
		int mPosition;
		ImageView mImgview;
		TextView mTextName;
	}
}
