package com.brivovik.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 확장 파일(zip) 묶음. 나중에 더한 파일의 항목이 먼저 찾아진다.
 */
public class ZipResourceFile {

	private ArrayList<ZipFile> mZipFiles = new ArrayList<ZipFile>();

	public void addPatchFile(String strPath) throws IOException {
		mZipFiles.add(0, new ZipFile(strPath));
	}

	/**
	 * @return 항목의 내용, 없으면 null
	 */
	public InputStream getInputStream(String strEntry) throws IOException {
		for (ZipFile zip : mZipFiles) {
			ZipEntry entry = zip.getEntry(strEntry);
			if (entry != null) {
				return zip.getInputStream(entry);
			}
		}
		return null;
	}
}
