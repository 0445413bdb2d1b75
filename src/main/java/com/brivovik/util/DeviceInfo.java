/*
 * Exposes Android build properties and a locale-based charset through static getters, plus a
 * lazily created shared instance whose toString joins the build fields into one text report. The
 * getters read Build directly, so they need no instance; only toString goes through get().
 */
package com.brivovik.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class DeviceInfo {

	private static DeviceInfo m_Instance = null;
	
    /**
     * @return DeviceInfo class의 singleton instance를 return한다.
     * */
    public static DeviceInfo get() {
        // Locking on the class object makes the null check and the creation one step, so
        // concurrent first calls all receive the same instance.
        synchronized (DeviceInfo.class) {
            if (m_Instance == null)
                m_Instance = new DeviceInfo();
        }

        return m_Instance;
    }	
	
	public static String getBoard() {
		return Build.BOARD;
	}

	public static String getBrand() {
		return Build.BRAND;
	}

	public static String getCpuAbi() {
		return Build.CPU_ABI;
	}

	public static String getDevice() {
		return Build.DEVICE;
	}

	public static String getDisplay() {
		return Build.DISPLAY;
	}

	public static String getFingerprint() {
		return Build.FINGERPRINT;
	}

	public static String getHost() {
		return Build.HOST;
	}

	public static String getId() {
		return Build.ID;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getProduct() {
		return Build.PRODUCT;
	}

	public static String getTags() {
		return Build.TAGS;
	}

	/**
	 * Build.TIME is a long, so it is returned as its decimal text rather than as a number.
	 */
	public static String getTime() {
		return Long.toString(Build.TIME);
	}

	public static String getType() {
		return Build.TYPE;
	}

	public static String getUser() {
		return Build.USER;
	}

	@Override
	public String toString() {
		// Each line has the form NAME: value and ends in CRLF; HOST, which getHost returns, is not
		// part of this report.
		String str = "";

		str += "BOARD: " + Build.BOARD + "\r\n";
		str += "BRAND: " + Build.BRAND + "\r\n";

		str += "CPU_ABI: " + Build.CPU_ABI + "\r\n";
		str += "DEVICE: " + Build.DEVICE + "\r\n";
		str += "DISPLAY: " + Build.DISPLAY + "\r\n";
		str += "FINGERPRINT: " + Build.FINGERPRINT + "\r\n";
		str += "ID: " + Build.ID + "\r\n";
		str += "MANUFACTURER: " + Build.MANUFACTURER + "\r\n";
		str += "MODEL: " + Build.MODEL + "\r\n";
		str += "PRODUCT: " + Build.PRODUCT + "\r\n";
		str += "TAGS: " + Build.TAGS + "\r\n";
		str += "TIME: " + Build.TIME + "\r\n";
		str += "TYPE: " + Build.TYPE + "\r\n";
		str += "USER: " + Build.USER + "\r\n";

		return str;
	}

	public static String getCharSet() {
		Locale locale = Locale.getDefault();
		String encode = "UTF-8";
		// Only the language part of the default locale is compared, so ko and ko_KR both map to
		// EUC-KR; any other language falls back to UTF-8.
		if (locale.getLanguage().equals("ko"))
			encode = "EUC-KR";
		else if (locale.getLanguage().equals("zh"))
			encode = "EUC-CN";
		else if (locale.getLanguage().equals("ja"))
			encode = "Shift-JIS";
		
		return encode;
	}
	
	public static String getDeviceId(Context context) {
		// The telephony service is looked up from the given context on each call, and its device
		// id is returned unchanged.
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telManager.getDeviceId();
	}
}
