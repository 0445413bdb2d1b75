/*
 * Builds the about screen: it sets the title bar text, adds a full-width ViewTouchImage showing
 * the about drawable to the layout's image container, and fills the version label from the
 * installed package's versionName.
 */
package com.brivovik.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovik.player.hymnlite.R;
import com.brivovik.widget.ViewTouchImage;

public class AboutActivity extends BaseActivity {
	private static String TAG = AboutActivity.class.getSimpleName();

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.aboutchurchactivity );

		// 식별 텍스트용 View.
		TextView textTitle = (TextView)findViewById( R.id.text_title );
		textTitle.setText( getResources().getString( R.string.chant_About ) );

		ViewTouchImage mImage = new ViewTouchImage( this );
		mImage.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
		mImage.setImageResource(R.drawable.img_chant_about);

		// 기존 영역 추가.
		LinearLayout imageAttachLayout = (LinearLayout)findViewById( R.id.linear_image );

		// 이미지 추가.
		imageAttachLayout.addView( mImage );

		// 버전정보
		try {
			// The empty catch swallows any failure in the package lookup, and the version label
			// then keeps whatever text the layout gives it; on success it shows "Version "
			// followed by versionName.
			PackageManager pm = getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo( getPackageName(), 0 );
			String strVersion = "Version " + packageInfo.versionName;
			
			TextView versionText = (TextView)findViewById( R.id.version_info );
			versionText.setText( strVersion );
		} catch( Exception e ) {
		}  
	}
}
