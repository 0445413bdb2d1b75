/*
 * Builds a ZipResourceFile from the app's main and patch expansion archives in the package's obb
 * folder on external storage, returning null when neither file exists.
 */
package com.brivovik.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * 외부 저장소의 확장 파일 (Android/obb/<package>/main.<ver>.<package>.obb, patch.<ver>.<package>.obb)을 연다.
 */
public class APKExpansionSupport {

	/**
	 * @return 확장 파일 묶음, 해당 파일이 하나도 없으면 null
	 */
	public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion) throws IOException {
		String strPackage = context.getPackageName();
		File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + strPackage);
		ZipResourceFile zip = null;

		// A version of zero or less skips that archive; version 3, for example, looks for
		// main.3.<package>.obb.
		if (mainVersion > 0) {
			File main = new File(obbDir, "main." + mainVersion + "." + strPackage + ".obb");
			if (main.isFile()) {
				zip = new ZipResourceFile();
				zip.addPatchFile(main.getAbsolutePath());
			}
		}
		if (patchVersion > 0) {
			File patch = new File(obbDir, "patch." + patchVersion + "." + strPackage + ".obb");
			if (patch.isFile()) {
				if (zip == null) {
					zip = new ZipResourceFile();
				}
				// The patch is added after the main archive, and ZipResourceFile searches the
				// last-added archive first, so patch entries win.
				zip.addPatchFile(patch.getAbsolutePath());
			}
		}
		return zip;
	}
}
