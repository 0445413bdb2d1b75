/*
 * Main menu screen of the player: a search button and four image buttons open the search, hymn
 * list, gospel list, bookmark and settings screens, with the hymn category picked from the player
 * type that onResume reloads each time. When the project type is 1, onCreate runs checkLicense
 * once and hides the gospel button, and onFocusChange then steers D-pad focus around the gap.
 * checkLicense walks through network, device model and MAC whitelist checks, then a check-user
 * POST and, if needed, a register POST through requestHttpUrl. Success is cached in the "AUTH"
 * preferences so later launches skip the network. The menu key opens a file explorer whose
 * returned path is handed to the player.
 */
package com.brivovik.player.hymnlite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.innoapi.InnoApi;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovik.activity.BaseActivity;
import com.brivovik.activity.BookmarkAndPlayListActivity;
import com.brivovik.activity.ChantListActivity;
import com.brivovik.activity.ChantSearchListActivity;
import com.brivovik.activity.DefineCode;
import com.brivovik.activity.ExplorerActivity;
import com.brivovik.activity.PlayerActivity;
import com.brivovik.activity.SettingActivity;
import com.brivovik.database.DatabaseHelper;
import com.brivovik.util.HttpConnectUtil;
import com.brivovik.util.NetworkUtil;
import com.brivovik.util.Preference;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseActivity implements View.OnFocusChangeListener {

	/**
	 * Request code for the explorer launched from onKeyDown; onActivityResult acts only on this
	 * code.
	 */
	public static final int RESTORE = 1001;

	// Debugging
	private final String TAG = MainActivity.class.getName();

	// GCM Registration ID
	private String regid;

	// 찬송가 메인 화면 홈
	private ImageButton mBtnChantHymn = null;

	// 복음성가 메인 화면 홈
	private ImageButton mBtnChantGospel = null;

	// 북마크/플레이 리스트 메인 화면 홈
	private ImageButton mBtnBookmark = null;

	// 세팅 메인 화며 홈
	private ImageButton mBtnSetting = null;

	/**
	 * Expected to be 0 or 1 and reloaded in onResume with a default of 1; any other value starts
	 * the hymn list with no category extras.
	 */
	private int mPlayerType = 0;

	/**
	 * At most one notification dialog is kept here; it is reset to null whenever it is dismissed,
	 * so a null check is enough to know none is showing.
	 */
	private AlertDialog mGCMNotifyDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mainactivity);

		mBtnChantHymn = (ImageButton) findViewById(R.id.btn_chant_hymn);
		mBtnChantGospel = (ImageButton) findViewById(R.id.btn_chant_gospel);
		mBtnBookmark = (ImageButton) findViewById(R.id.btn_bookmark);
		mBtnSetting = (ImageButton) findViewById(R.id.btn_setting);

		// The activity is the click listener for every button, including buttons inside dialogs,
		// so onClick dispatches purely on view id.
		findViewById(R.id.btn_search).setOnClickListener(this);
		mBtnSetting.setOnClickListener(this);
		mBtnChantHymn.setOnClickListener(this);
		mBtnChantGospel.setOnClickListener(this);
		mBtnBookmark.setOnClickListener(this);

		// 포커스 변경 시 콜백 연결
		mBtnChantHymn.setOnFocusChangeListener(this);
		// Only hymn and bookmark are handled in onFocusChange; gospel is registered but matches no
		// case there.
		mBtnChantGospel.setOnFocusChangeListener(this);
		mBtnBookmark.setOnFocusChangeListener(this);

		// The license result only decides whether the toast appears; the gospel button is hidden
		// in this project type whether or not the check passes.
		if (DefineCode.PROJECT_TYPE == 1) {
			if (checkLicense() == false) {
				// 라이선스를 인증할 수 없다면 안내 메시지를 표시한다.
				Toast.makeText(this, R.string.auth_cansel, Toast.LENGTH_LONG).show();
			}
			// GONE removes the button from layout, not just from view, which is why focus targets
			// are re-pointed in onFocusChange.
			mBtnChantGospel.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search: {
			Intent intent = new Intent(MainActivity.this, ChantSearchListActivity.class);
			intent.putExtra("CEARCH_TYPE", 0);
			startActivity(intent);
		}
			break;

		case R.id.btn_chant_hymn:
			{
				Intent intent = new Intent(MainActivity.this, ChantListActivity.class);
				// Example: with the default player type 1 the list receives category "97"; type 0
				// sends "100". Both use the same display name.
				if(mPlayerType == 0) {
					intent.putExtra("category_no", "100");
					intent.putExtra("category_nm", "찬송가");
				} else if(mPlayerType == 1) {
					intent.putExtra("category_no", "97");
					intent.putExtra("category_nm", "찬송가");
				}
				startActivity(intent);
			}
			break;

		case R.id.btn_bookmark: {
			Intent intent = new Intent(this, BookmarkAndPlayListActivity.class);
			startActivity(intent);
		}
			break;

		case R.id.btn_chant_gospel: {
			Intent intent = new Intent(this, ChantListActivity.class);
			intent.putExtra("category_no", "98");
			intent.putExtra("category_nm", "복음성가");
			startActivity(intent);
		}
			break;

		case R.id.btn_setting: {
			Intent intent = new Intent(MainActivity.this, SettingActivity.class);
			startActivity(intent);
		}
			break;

		// This id belongs to the authorization dialog's button, so pressing it after a failed
		// license check closes this screen.
		case R.id.btn_finish: {
			finish();
		}
			break;

		// The confirm button of the notification dialog built in popupGcmNotification.
		case R.id.ok:
			if(mGCMNotifyDialog != null) {
				mGCMNotifyDialog.dismiss();
				mGCMNotifyDialog = null;
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key opens the file explorer; the chosen file comes back in onActivityResult.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			startActivityForResult(new Intent(this, ExplorerActivity.class), RESTORE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String strPath = null;

		// A cancelled explorer or any result without an intent stops here, before the request code
		// is looked at.
		if (data == null) {
			return;
		}

		switch (requestCode) {
		case RESTORE:
			strPath = data.getStringExtra("FILE_PATH");
			if (strPath == null) {
				// 파일을 선택하지 않았을 때 여기로 진입
			} else {
				// 성공적으로 처리했을 때 넘어옴. 플레이어로
				Intent intent = new Intent(this, PlayerActivity.class);
				// The player gets the chosen path together with play type 5.
				intent.putExtra("PLAY_TYPE", 5);
				intent.putExtra("FILE_PATH", strPath);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sp = getSharedPreferences("PREF_PLAYER_TYPE", Context.MODE_PRIVATE);
		// The preference file and key share the same name; reading it on every resume lets a
		// change made in settings apply as soon as this screen returns.
		mPlayerType = sp.getInt("PREF_PLAYER_TYPE", 1);
		// Called only for its effect; the returned instance is not kept, and the application
		// context is passed rather than the activity.
		DatabaseHelper.getInstance(getApplicationContext());

	}

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		final String registrationId = Preference.get(this).getPreference(Preference.KEY_REGISTRATION_ID, "");
		if (registrationId.length() == 0) {
			Log.i(TAG, "Registration not found.");
			return "";
		}

		// Check if app was updated; if so, the registration ID is discarded.
		int registeredVersion = Preference.get(this).getPreference(Preference.KEY_APPVERSION, Integer.MIN_VALUE);
		// A missing stored version reads as Integer.MIN_VALUE, which never equals a real version
		// code, so an ID saved without a version is treated as absent.
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		} else {
			Log.d("SF", "Registration found.");
		}
		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A lookup failure for the app's own package is rethrown unchecked, so callers get no
			// checked exception.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * GCM 알림 메시지를 보여주는 팝업창
	 */
	private void popupGcmNotification(String strMsg) {
		// Any dialog already showing is dismissed first, so a new message replaces the old one
		// rather than stacking on it.
		if (mGCMNotifyDialog != null) {
			mGCMNotifyDialog.dismiss();
			mGCMNotifyDialog = null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Context context = getApplicationContext();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.gcm_dialog, (ViewGroup) findViewById(R.id.gcm_root));

		String appName = (String) getApplicationInfo().loadLabel(getPackageManager());

		TextView textTitle = (TextView) layout.findViewById(R.id.gcm_title);
		if (textTitle != null) {
			textTitle.setText(appName);
		}

		TextView textView = (TextView) layout.findViewById(R.id.textview);
		if (textView != null) {
			textView.setText(strMsg);
		}

		Button btnOk = (Button) layout.findViewById(R.id.ok);
		if (btnOk != null) {
			// Routes to the R.id.ok case in onClick, which dismisses the dialog and clears the
			// field.
			btnOk.setOnClickListener(this);
		}

		builder.setView(layout);
		mGCMNotifyDialog = builder.create();
		mGCMNotifyDialog.show();
		// The window is stretched to full width once the dialog is shown.
		mGCMNotifyDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
	}

	/*******************************************************
	 *
	 * LITE 버전 실행 시 인증을 처리한다. 인증완료가 되면 true가 반환되며, 실패 시 false가 반환된다.
	 *
	 * @return true : 인증 성공, false : 인증 실패.
	 *
	 *******************************************************/
	protected boolean checkLicense() {

		// Every failure branch below sets this flag, shows the dialog with its own message and
		// breaks out; the flag alone decides the return value.
		boolean error = false;

		try {
			Preference prefVer = Preference.get(this, "AUTH");
			// A stored true returns at once with no dialog; an exception while reading returns
			// false, also without a dialog.
			if(prefVer.getPreference("authorization", false) == true) {
				// 이전에 인증을 완료했으므로, 바로 다음 단계로 넘어간다.
				return true;
			}
		} catch(Exception e) {
			return false;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Context context = getApplicationContext();
		// The literal string is the same service name as Context.LAYOUT_INFLATER_SERVICE.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
		View layout = inflater.inflate(R.layout.dialog_authorization, (ViewGroup) findViewById(R.id.dialog_root));

		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(layoutParams);

		// 메시지 팝업의 메시지 영역입니다.
		TextView textMsg = (TextView) layout.findViewById(R.id.txt_msg);

		// 메시지 팝업의 확인버튼입니다.
		layout.findViewById(R.id.btn_finish).setOnClickListener(this);

		builder.setTitle(R.string.auth_certify);
		// The dialog cannot be cancelled, so the user can only leave through btn_finish, which
		// finishes the activity.
		builder.setCancelable(false);
		builder.setView(layout);

		// do/while(false) runs a single pass; each break jumps to the final return, giving one
		// exit point after any failed step.
		do {

			// 네트워크 환경 검증
			if (NetworkUtil.isNetworkAvailable(getApplicationContext()) == false) {
				error = true;
				textMsg.setText(R.string.auth_network_error);
				builder.show();
				break;
			}

			// 단말 MAC 주소, Model 식별
			String udid = null;
			String modelName = null;

			try {
				InnoApi innoApi = InnoApi.getInstance();
				modelName = innoApi.getModelName();
				udid = innoApi.getEthernetMacAddress();
			} catch (Exception e) {
				error = true;
				textMsg.setText(R.string.auth_deviceinfo_error);
				builder.show();
				break;
			}

			// 지원 가능한 디바이스인지 확인
			if (modelName == null || (modelName.compareToIgnoreCase("INS11BR") != 0)) {
				error = true;
				textMsg.setText(R.string.auth_deviceinfo_error);
				builder.show();
				break;
			}

			// 인증을 허용하는 MAC 주소 목록
			HashMap<String, String> hashMacAddress = new HashMap<String, String>();
			hashMacAddress.put("CC-22-18-00-97-64", "CC-22-18-00-97-64");
			hashMacAddress.put("CC-22-18-00-99-FD", "CC-22-18-00-99-FD");
			hashMacAddress.put("CC-22-18-00-77-FE", "CC-22-18-00-77-FE");
			hashMacAddress.put("CC-22-18-00-9B-96", "CC-22-18-00-9B-96");
			hashMacAddress.put("CC-22-18-00-9B-97", "CC-22-18-00-9B-97");
			hashMacAddress.put("CC-22-18-00-9B-98", "CC-22-18-00-9B-98");
			hashMacAddress.put("CC-22-18-00-9B-99", "CC-22-18-00-9B-99");
			hashMacAddress.put("CC-22-18-00-9B-9A", "CC-22-18-00-9B-9A");
			hashMacAddress.put("CC-22-18-00-9B-9B", "CC-22-18-00-9B-9B");
			hashMacAddress.put("CC-22-18-00-9B-9C", "CC-22-18-00-9B-9C");
			hashMacAddress.put("CC-22-18-00-9B-9D", "CC-22-18-00-9B-9D");
			hashMacAddress.put("CC-22-18-00-9B-9E", "CC-22-18-00-9B-9E");
			hashMacAddress.put("CC-22-18-00-9B-9F", "CC-22-18-00-9B-9F");
			hashMacAddress.put("CC-22-18-00-97-A4", "CC-22-18-00-97-A4");
			// The address is upper-cased and its colons turned into dashes before lookup; for
			// example "aa:0b:..." becomes "AA-0B-...". A null address fails.
			if (udid == null
					|| hashMacAddress.containsKey(udid.toUpperCase().replaceAll(":", "-")) == false) {
				error = true;
				textMsg.setText(R.string.auth_macaddress_error);
				builder.show();
				break;
			}

			String result;
			// The version name stays empty if the package lookup throws, and the request goes out
			// anyway.
			String strVersion = "";

			try {
				PackageManager pm = getPackageManager();
				PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
				strVersion = packageInfo.versionName;
			} catch (Exception e) {

			}

			// One map serves both requests, so the registration POST also carries the check-user
			// fields, with prod_id and app_version written again.
			Map<String, Object> params = new HashMap<String, Object>();

			// 이미 사용자 등록이 되었는지 확인합니다.
			{
				params.put("phone_number", "");
				params.put("device_id", "");
				params.put("mac_address", udid);
				params.put("prod_id", "YOUR_PRODUCT_ID");
				params.put("app_version", strVersion);

				String strUrl = "http://www.license-server.example/applicense/checkuser.asp";
				result = requestHttpUrl(strUrl, params);
			}

			// 사용자 등록이 되어 있지 않다면 사용자 등록을 진행합니다.
			if (result.equals("SUCCESS") == false) {
				params.put("customer_id", udid);
				params.put("dist_id", "sampledist");
				params.put("pwd", "YOUR_PASSWORD");
				params.put("customer_id_type", "2");
				params.put("prod_id", "YOUR_PRODUCT_ID");
				params.put("app_version", strVersion);

				String strUrl = "http://www.license-server.example/applicense/register.asp";
				result = requestHttpUrl(strUrl, params);
			}

			// 이미 등록이 되었거나, 신규 등록에 성공하였다면 라이선스 인증처리를 합니다.
			if (result.equals("SUCCESS") == false) {
				error = true;
				// Whatever text came back, whether a server reply or a localized error from
				// requestHttpUrl, is shown to the user as is.
				textMsg.setText(result);
				builder.show();
				break;
			} else {
				// 라이선스 처리 성공하였으므로, 이후부터는 로컬에서 인증 여부를 파악하게 해야 한다.
				Preference prefVer = Preference.get(this, "AUTH");
				// Saved so the next launch passes at the first preference check without any
				// network request.
				prefVer.setPreference("authorization", true);
				Toast.makeText(this, getResources().getString(R.string.auth_success), Toast.LENGTH_SHORT).show();
			}
		} while (false);

		if (error == true) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns the response body, or a localized error string when the request throws. Example: an
	 * IOException with status 503 gives auth_server_error, while 404 or a status outside 400-599
	 * gives auth_network_error.
	 */
	public String requestHttpUrl(String strUrl, Map<String, Object> params) {

		Resources res = getResources();

		String result;

		HttpConnectUtil conn = new HttpConnectUtil();
		try {
			URL url = new URL(strUrl);
			/* 데이터 요청 */
			result = conn.request(url, "POST", params);
		} catch (MalformedURLException e) {
			result = res.getString(R.string.auth_url_error);
		} catch (IOException e) {
			if (400 <= conn.mStatusCode && conn.mStatusCode < 500) {
				result = res.getString(R.string.auth_network_error);
			} else if (500 <= conn.mStatusCode && conn.mStatusCode < 600) {
				result = res.getString(R.string.auth_server_error);
			} else {
				result = res.getString(R.string.auth_network_error);
			}
		} finally {
			if (conn != null) {
				// Runs on every path, including after an error result has been chosen.
				conn.disconnect();
			}
		}
		return result;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// 포커스를 얻은 버튼의 다음 포커스 대상을 복음성가 버튼 표시 여부에 따라 지정한다.
		if (hasFocus) {
			// Only the two buttons next to the gospel slot are re-pointed when they gain focus.
			switch (v.getId()) {
			case R.id.btn_chant_hymn: {
				if (mBtnChantGospel.getVisibility() == View.VISIBLE) {
					// Example: with gospel GONE, pressing down from hymn goes to bookmark, and
					// pressing up from bookmark goes back to hymn.
					mBtnChantHymn.setNextFocusDownId(R.id.btn_chant_gospel);
				} else {
					mBtnChantHymn.setNextFocusDownId(R.id.btn_bookmark);
				}
			}
				break;

			case R.id.btn_bookmark: {
				if (mBtnChantGospel.getVisibility() == View.VISIBLE) {
					mBtnBookmark.setNextFocusUpId(R.id.btn_chant_gospel);
				} else {
					mBtnBookmark.setNextFocusUpId(R.id.btn_chant_hymn);
				}
			}
				break;
			}
		}
	}
}
