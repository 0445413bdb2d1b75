/*
 * Static file helpers that delete a file or a whole tree, join asset files into one output, and
 * copy one file to another. Both copy paths share an 8 KB copy loop. Failures are logged and
 * reported through return values instead of being thrown.
 */
package com.brivovik.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class FileManager {

	private static final String TAG = FileManager.class.getSimpleName();

	public static boolean deleteFile(String strPath) {
		File file = new File(strPath);
		// False when the path is missing or is a directory.
		return file.isFile() && file.delete();
	}

	/**
	 * 폴더와 그 안의 파일, 하위 폴더를 모두 지운다.
	 */
	public static boolean deleteDir(String strPath) {
		File dir = new File(strPath);
		// listFiles returns null for a plain file or an unreadable path; the loop is then skipped,
		// and the final delete removes a plain file itself.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteDir(file.getAbsolutePath());
				} else {
					file.delete();
				}
			}
		}
		// Only the top directory's deletion is reported, and it fails if any child could not be
		// removed.
		return dir.delete();
	}

	/**
	 * assets의 파일들을 순서대로 이어 붙여 strDstPath에 쓴다.
	 * 
	 * @return 쓴 바이트 수, 실패 시 -1
	 */
	public static long combineAssetFiles(Context context, List<String> arrNames, String strDstPath, boolean bOverwrite) {
		File dst = new File(strDstPath);
		// An existing file is kept, and -1 is returned, unless overwriting is allowed.
		if (dst.exists() && bOverwrite == false) {
			return -1;
		}
		dst.getParentFile().mkdirs();

		long total = 0;
		OutputStream os = null;
		try {
			os = new FileOutputStream(dst);
			// Assets are appended in list order; an empty list gives an empty file and 0.
			for (String strName : arrNames) {
				InputStream is = context.getAssets().open(strName);
				try {
					total += copyStream(is, os);
				} finally {
					is.close();
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "" + e.getMessage());
			total = -1;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					total = -1;
				}
			}
		}

		// A failure while reading, writing or closing deletes the partial output, so a failed run
		// leaves no file behind.
		if (total < 0) {
			dst.delete();
		}
		return total;
	}

	public static boolean copyFileToFile(String strSrcPath, String strDstPath, boolean bOverwrite) {
		File dst = new File(strDstPath);
		if (dst.exists() && bOverwrite == false) {
			return false;
		}
		if (dst.getParentFile() != null) {
			dst.getParentFile().mkdirs();
		}

		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream(strSrcPath);
			os = new FileOutputStream(dst);
			copyStream(is, os);
			return true;
		} catch (IOException e) {
			Log.e(TAG, "" + e.getMessage());
			return false;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private static long copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[8192];
		long total = 0;
		int len;
		while ((len = is.read(buf)) != -1) {
			os.write(buf, 0, len);
			total += len;
		}
		return total;
	}
}
