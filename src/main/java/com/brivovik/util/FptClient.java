/*
 * Downloads one file over FTP on a worker thread while the caller waits up to a timeout. The
 * worker and the caller race to set mDone under mLock, and whichever sets it first fixes mResult.
 * download writes to a .tmp sibling and renames it over the target only after a complete transfer.
 */
package com.brivovik.util;

import android.util.Log;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 악보 서버(FTP)에서 파일 하나를 받는다.
 */
public class FptClient {

	private static final String TAG = FptClient.class.getSimpleName();

	private String mHost;
	private int mPort;
	private String mUser;
	private String mPassword;

	private final Object mLock = new Object();
	private boolean mDone = false;
	private boolean mResult = false;

	public FptClient(String host, int port, String user, String password) {
		mHost = host;
		mPort = port;
		mUser = user;
		mPassword = password;
	}

	/**
	 * 작업 스레드에서 serverDir/serverFile을 받아 localPath에 저장하고, timeout(ms)까지 기다린다.
	 * 
	 * @return 저장되었으면 true, 실패하거나 시간이 지나면 false
	 */
	public boolean asyncDownload(final String serverDir, final String serverFile, final String localPath, long timeout) {
		final int nTimeout = (int) timeout;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean bRet = download(serverDir, serverFile, localPath, nTimeout);
				synchronized (mLock) {
					// If the caller has already given up, a file that arrives late is deleted, so
					// nothing is left behind after a call that reported failure.
					if (mDone == false) {
						mResult = bRet;
						mDone = true;
					} else if (bRet) {
						// 이미 시간 초과로 끝난 요청
						new File(localPath).delete();
					}
				}
			}
		});
		thread.start();

		try {
			// join returns once the timeout passes even if the worker is still running; an
			// interrupt also ends the wait early.
			thread.join(timeout);
		} catch (InterruptedException e) {
		}

		synchronized (mLock) {
			// The worker has not finished, so the call counts as failed, and the worker's else
			// branch later handles its result.
			if (mDone == false) {
				mDone = true;
				mResult = false;
			}
			return mResult;
		}
	}

	private boolean download(String serverDir, String serverFile, String localPath, int timeout) {
		FTPClient ftp = new FTPClient();
		File local = new File(localPath);
		File temp = new File(localPath + ".tmp");
		boolean bRet = false;

		try {
			ftp.setConnectTimeout(timeout);
			ftp.setDefaultTimeout(timeout);
			ftp.setDataTimeout(timeout);
			ftp.connect(mHost, mPort);
			// A connect reply outside the 2xx range or a rejected login returns false; the finally
			// block still disconnects.
			if (FTPReply.isPositiveCompletion(ftp.getReplyCode()) == false || ftp.login(mUser, mPassword) == false) {
				return false;
			}
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.enterLocalPassiveMode();

			if (local.getParentFile() != null) {
				local.getParentFile().mkdirs();
			}

			// A null or empty directory uses serverFile as given; otherwise "songs" and "a.mid"
			// become "songs/a.mid".
			String strRemote = (serverDir == null || serverDir.length() == 0) ? serverFile : serverDir + "/" + serverFile;
			OutputStream os = new FileOutputStream(temp);
			try {
				bRet = ftp.retrieveFile(strRemote, os);
			} finally {
				os.close();
			}

			if (bRet) {
				// The old file is removed first so the renamed temp file can take its place.
				local.delete();
				bRet = temp.renameTo(local);
			}
		} catch (IOException e) {
			Log.e(TAG, "" + e.getMessage());
			bRet = false;
		} finally {
			// After a successful rename the temp path no longer exists, so this only clears what a
			// failed transfer left.
			temp.delete();
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException e) {
				}
			}
		}
		return bRet;
	}
}
