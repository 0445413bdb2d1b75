package com.brivovik.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

public class Crypto {

	private final static int mBuffSize = 8192;
	
	private static String mKeyString = "CRYPTO_KEY_PLACEHOLDER";
	
	private final static String defaultKeyFile = "defaultkey.key";

	public static void setKeyValue(String key) {
		if (key != null)
			mKeyString = key;
	}
	
	/**
	 * Name   : getFixedDESKey() <br>
	 * Purpose: 고정 문자열로 DES Key생성
	 */
	private static Key getFixedDESKey(String keyValue)
	{
		Key key = null;
		try {
			DESKeySpec desKeySpec = new DESKeySpec(keyValue.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			key = keyFactory.generateSecret(desKeySpec);
		}
		catch(Exception e) {	}
		
		return key;
	}
	/**
	 * Name   : getFixedDESedeKey() <br>
	 * Purpose: 고정 문자열로 DESede Key생성
	 */
	private static Key getFixedDESedeKey(String keyValue)
	{
		Key key = null;
		try {
			DESedeKeySpec desKeySpec = new DESedeKeySpec(keyValue.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
			key = keyFactory.generateSecret(desKeySpec);
		}
		catch(Exception e) {	}
		
		return key;
	}
	
	/**
	 * <pre>
	 * Summary  : 고정 Key를 사용하여 파일을 암호화하거나 복호화 한다.
	 * </pre>
	 * @param inFile	대상 파일명(전체 패스를 포함)
	 * @param outFile	암호화 파일명(전체 패스를 포함)
	 * @param bEncrypt	암호화/복호화 여부(암호화 : true)
	 * @return boolean
	 */
	public static boolean cryptFileWithFixedKey(String inFile, String outFile, boolean bEncrypt)
	{
		boolean bRtn = true;
		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		CipherOutputStream cos = null;
		
		File file = new File(inFile);
		if(!file.exists()) {
			return false;
		}
		
		try {
			//키 생성 (24자이면 DESede, 아니면 DES)
			Key key = null;
			String tranform = null;
			if(mKeyString.length() == 24) {
				key 	  = getFixedDESedeKey(mKeyString);
				tranform = "DESede/ECB/PKCS5Padding";
			}
			else {
				key = getFixedDESKey(mKeyString);
				tranform = "DES/ECB/PKCS5Padding";
			}
		
			if(key == null) {
				throw new Exception("암호화 키 생성 실패");
			}
			
			//암호화 모드 설정
			int nMode = (bEncrypt == true)? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
			
			//DES 또는 DESede, ECB모드를 사용
			Cipher cipher = Cipher.getInstance(tranform);
			cipher.init(nMode, key);
			
			fis = new FileInputStream(inFile);
			fos = new FileOutputStream(outFile);
			cos = new CipherOutputStream(fos, cipher);
			
			byte[] buffer = new byte[mBuffSize];
			int length;
			while ((length = fis.read(buffer)) != -1) {
				cos.write(buffer, 0, length);
			}	
		} 
		catch (Exception e) {	
			bRtn = false;
		}
		finally {
			try {
				if (cos != null)
					cos.close();
				if (fos != null)
					fos.close();
				if (fis != null)
					fis.close();
			} 
			catch (IOException e) {
				bRtn = false;
			}
		}

		return bRtn;
	}
	
	/**
	 * <pre>
	 * Summary  : 고정 Key를 사용하여 문자열을 암호화하거나 복호화 한다.
	 * </pre>
	 * @param src	입력된 문자열
	 * @param charset	문자인코딩 (null이면 UTF8)
	 * @param bEncrypt	암호화/복호화 여부(암호화 : true)
	 * @return String
	 */
	public static String cryptStringWithFixedKey(String src, String charset, boolean bEncrypt)
	{
		String strRtn = null;
		if(src == null || src.length() == 0) {
			return null;
		}

		try {
			//키 생성 (24자이면 DESede, 아니면 DES)
			Key key = null;
			String tranform = null;
			if(mKeyString.length() == 24) {
				key 	  = getFixedDESedeKey(mKeyString);
				tranform = "DESede/ECB/PKCS5Padding";
			}
			else {
				key 	  = getFixedDESKey(mKeyString);
				tranform = "DES/ECB/PKCS5Padding";
			}
			if(key == null) {
				throw new Exception("암호화 키 생성 실패");
			}

			//charSet설정
			String mCharset = null;
			if(charset == null) {
				mCharset = "UTF8";
			}
			else {
				mCharset = charset;
			}
			
			//암호화 모드 설정
			int nMode = (bEncrypt == true)? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;

			//DES 또는 DESede, ECB모드를 사용
			Cipher cipher = Cipher.getInstance(tranform);
			cipher.init(nMode, key);
			
			if(bEncrypt) {
				byte[] stringBytes = src.getBytes(mCharset);
				byte[] raw = cipher.doFinal(stringBytes);

				strRtn = byteArrayToHexString(raw);
			}
			else {
				byte[] stringBytes = cipher.doFinal(hexToByteArray(src));
				strRtn = new String(stringBytes, mCharset);
			}
		} 
		catch (Exception e) { }

		return strRtn;
	}
	
	private static Key makekey() {
		return makekey(defaultKeyFile);
	}

	private static Key makekey(String keyFile) {
		Key key = null;
		try {
			File tempfile = new File(".", keyFile);
			KeyGenerator generator = KeyGenerator.getInstance("DES");
			generator.init(new SecureRandom());
			key = generator.generateKey();
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tempfile))) {
				out.writeObject(key);
			}
		}
		catch (NoSuchAlgorithmException e) { }
		catch (Exception e) {
			key = null; // a key that was not saved could not decrypt what it encrypts
		}
		return key;
	}

	private static Key getKey() {
		return Crypto.getKey(defaultKeyFile, false);
	}

	private static Key getKey(String keyFile, boolean bCreate) {
		Key key = null;
		try {
			File file = new File(keyFile);
			if (file.exists()) {
				try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(keyFile))) {
					key = (Key) in.readObject();
				}
			}
			else {
				if (bCreate) {
					key = makekey(keyFile);
				}
			}
		}
		catch (Exception e) {	}
		return key;
	}
	
	/**
	 * <pre>
	 * Summary  : 파일을 암호화하거나 복호화 한다.
	 * </pre>
	 * @param inFile	대상 파일명(전체 패스를 포함)
	 * @param outFile	암호화 파일명(전체 패스를 포함)
	 * @param bEncrypt	암호화/복호화 여부(암호화 : true)
	 * @return boolean
	 */
	public static boolean cryptFile(String inFile, String outFile, boolean bEncrypt)
	{
		boolean bRtn = true;
		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		CipherOutputStream cos = null;
		
		File file = new File(inFile);
		if(!file.exists()) {
			return false;
		}
		
		try {
			//키 생성
			Key key = null;
			if(bEncrypt)
				key = getKey(defaultKeyFile, true); // 키 파일이 없으면 새로 생성
			else 
				key = getKey();
			
			if(key == null) {
				throw new Exception("암호화 키 생성 실패");
			}
			
			//암호화 모드 설정
			int nMode = (bEncrypt == true)? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
			
			//DES, ECB모드를 사용
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(nMode, key);
			
			fis = new FileInputStream(inFile);
			fos = new FileOutputStream(outFile);
			cos = new CipherOutputStream(fos, cipher);
			
			byte[] buffer = new byte[mBuffSize];
			int length;
			while ((length = fis.read(buffer)) != -1) {
				cos.write(buffer, 0, length);
			}	
		} 
		catch (Exception e) {	
			bRtn = false;
		}
		finally {
			try {
				if (cos != null)
					cos.close();
				if (fos != null)
					fos.close();
				if (fis != null)
					fis.close();
			} 
			catch (IOException e) {
				bRtn = false;
			}
		}

		return bRtn;
	}
	
	/**
	 * <pre>
	 * Summary  : 문자열을 암호화하거나 복호화 한다.
	 * </pre>
	 * @param src	입력된 문자열
	 * @param charset	문자인코딩 (null이면 UTF8)
	 * @param bEncrypt	암호화/복호화 여부(암호화 : true)
	 * @return String
	 */
	public static String cryptString(String src, String charset, boolean bEncrypt)
	{
		String strRtn = null;
		if(src == null || src.length() == 0) {
			return null;
		}

		try {
			//키 생성
			Key key = null;
			if(bEncrypt)
				key = getKey(defaultKeyFile, true); // 키 파일이 없으면 새로 생성
			else 
				key = getKey();
			
			if(key == null) {
				throw new Exception("암호화 키 생성 실패");
			}
			
			//charSet설정
			String mCharset = null;
			if(charset == null) {
				mCharset = "UTF8";
			}
			else {
				mCharset = charset;
			}
			
			//암호화 모드 설정
			int nMode = (bEncrypt == true)? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
			
			//DES, ECB모드를 사용
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(nMode, key);
			
			if(bEncrypt) {
				byte[] stringBytes = src.getBytes(mCharset);
				byte[] raw = cipher.doFinal(stringBytes);

				strRtn = byteArrayToHexString(raw);
			}
			else {
				byte[] stringBytes = cipher.doFinal(hexToByteArray(src));
				strRtn = new String(stringBytes, mCharset);
			}
		} 
		catch (Exception e) { }

		return strRtn;
	}

	/**
	 * <pre>
	 * Summary  : byte형의 배열을 16진수형식의 문자열로  변환한다.
	 * </pre>
	 * @param byteArray	byte 배열
	 * 						
	 * @return String
	 */
	public static String byteArrayToHexString(byte[] byteArray)
	{
		if(byteArray == null || byteArray.length == 0)
			return null;
		
		StringBuffer sb = new StringBuffer(byteArray.length * 2);
		String temp = null;
		for (int i=0; i<byteArray.length; i++) 
		{
			temp = "0" + Integer.toHexString(0xff & byteArray[i]);
			sb.append(temp.substring(temp.length()-2));
		}
		return sb.toString();
	}
	
	/**
	 * <pre>
	 * Summary  : 16진수 문자열로 구성된 문자열을 byte배열로  변환한다.
	 * </pre>
	 * @param hexString	16진수형식의 문자열
	 * 						
	 * @return byte[]
	 */
	public static byte[] hexToByteArray(String hexString)
	{
		if(hexString == null || hexString.length() == 0)
			return null;
		
		byte[] byteArray = new byte[hexString.length()/2];
		for(int i=0;i<byteArray.length;i++)
		{
			byteArray[i] = (byte)Integer.parseInt(hexString.substring(i*2,(i+1)*2),16);
		}
		return byteArray;
	}
}
