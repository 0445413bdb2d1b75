/*
 * Hub screen with two tappable areas that open the bookmark list and the playlist screen. onCreate
 * registers the activity itself as the click listener on each area the layout provides. onClick
 * routes by view id and passes any other id to BaseActivity's onClick.
 */
package com.brivovik.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovik.player.hymnlite.R;

public class BookmarkAndPlayListActivity extends BaseActivity {
	private static String TAG = BookmarkAndPlayListActivity.class.getSimpleName();

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.bookmarkandplaylistactivity );

		// 식별 텍스트용 View.
		TextView textTitle = (TextView)findViewById( R.id.text_title );
		textTitle.setText( R.string.chant_bookmark_playlist );

		LinearLayout linearBookmark = (LinearLayout)findViewById( R.id.linear_bookmark );
		LinearLayout linearPlayList = (LinearLayout)findViewById( R.id.linear_playlist );

		// Each area is wired only if the layout contains it, so the screen still loads without one
		// of them.
		if( linearBookmark != null ) {
			linearBookmark.setOnClickListener( this );
		}

		if( linearPlayList != null ) {
			linearPlayList.setOnClickListener( this );
		}
	}

	@Override
	public void onClick( View v ) {
		switch( v.getId() ) {
		case R.id.linear_bookmark:
			try {
				Intent intent = new Intent( this, BookmarkActivity.class );
				startActivity( intent );
			} catch( ActivityNotFoundException e ) {
				// A missing target activity is only logged, and the hub stays open.
				Log.e( TAG, "" + e.getMessage() );
			}
			break;
		case R.id.linear_playlist:
			try {
				Intent intent = new Intent( this, PlayListActivity.class );
				startActivity( intent );
			} catch( ActivityNotFoundException e ) {
				Log.e( TAG, "" + e.getMessage() );
			}
			break;
		default:
			super.onClick( v );
			break;
		}
	}
}
