/*
 * Gathers static helpers for files in one folder under the external storage root (Const.SdPath),
 * and for two boolean flags in a private SharedPreferences file. Reading streams a file fully into
 * a byte array through copy. Writing checks that storage is mounted, creates the folder if needed,
 * and refuses when free space minus a 1 MB reserve is not larger than the data. Deletion walks the
 * folder recursively, removing files before the subfolders that held them. Most methods print and
 * swallow exceptions, and signal failure with null, false or -1 rather than throwing.
 */
package com.calrinex.sydedor.score;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StorageTools {
	/**
	 * Name of the SharedPreferences file that holds both the isfirst and deldoc flags.
	 */
	static String musicbipath = "musicbipath.txt";

	/**
	 * Reads in 1024-byte chunks until read returns -1 and closes the stream in every case; an
	 * empty stream gives an empty array, while a read error gives null rather than a partial
	 * array.
	 */
	public static byte[] copy(InputStream in) {
		byte[] b = null;
		ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
		try {

			int len = 0;
			byte[] bb = new byte[1024];

			while ((len = in.read(bb)) != -1) {
				arrayOutputStream.write(bb, 0, len);
			}
			b = arrayOutputStream.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				arrayOutputStream.close();
				in.close();
			} catch (Exception e) {
			}
		}
		return b;
	}
	public static byte[] getByte(InputStream ins){
		return copy(ins);
	}
	/**
	 * Hands the open stream to the caller, who must close it; returns null if the file cannot be
	 * opened.
	 */
	public static FileInputStream readFileForSdpath2(String path) {
		FileInputStream fins = null;

		try {
			fins = new FileInputStream(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fins;
	}

	/**
	 * Takes an absolute path and returns the whole file, or null when it does not exist or cannot
	 * be read.
	 */
	public static byte[] readFileForSdpath(String path) {
		if (!getFileExistswithPath(path)) {
			P.debug(path+"不存在0");
			return null;
		}
		byte[] data = null;

		FileInputStream fins = null;
		try {
			try {
				fins = new FileInputStream(path);
				data = getByte(fins);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			try {
				// fins is null if the constructor threw, and the resulting exception is ignored
				// here.
				fins.close();
			} catch (Exception e2) {
			}
		}
		return data;
	}

	/**
	 * Builds the folder path without checking mount state; for example, a root of /sdcard gives
	 * /sdcard/timeoff.
	 */
	public static String getSdPath() {
		String sdroot = Environment.getExternalStorageDirectory().getAbsolutePath();

		String sdcardpath = sdroot + "/" + Const.SdPath;
		return sdcardpath;
	}
/**
 * Takes available() on a freshly opened stream as the file size, and returns -1 when the file
 * cannot be opened.
 */
public static int getFileLenght(String filename){
		
	String sdcardpath = getSdPath();
		FileInputStream fis = null;
		try {
		fis = new FileInputStream(sdcardpath+"/"+filename);
		int length = fis.available();
		fis.close();
		return length;
		} catch (Exception e) {
		e.printStackTrace();
		if (fis != null) {
			try {
				fis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return -1;
		}
	}
	/**
	 * Empties the folder but keeps the folder itself, and does nothing when storage is not
	 * mounted.
	 */
	public static void delDocment() {
		try {
			String sdStatus = Environment.getExternalStorageState();
			if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
				String sdroot = Environment.getExternalStorageDirectory()
						.getAbsolutePath();

				String sdcardpath = sdroot +  "/"+Const.SdPath;
				delAllFile(sdcardpath);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void delFolder(String folderPath) {
		try {
			delAllFile(folderPath); // 删除完里面所有内容
			File myFilePath = new File(folderPath);
			myFilePath.delete(); // 删除空文件夹
		} catch (Exception e) {
			System.out.println("删除文件夹操作出错");
			e.printStackTrace();

		}

	}

	// 删除指定文件夹下所有文件
	// param path 文件夹完整绝对路径

	private static void delAllFile(String path) {
		// A missing path or a plain file is ignored; entries are joined with File.separator unless
		// the path already ends with one.
		File file = new File(path);
		if (file.exists() && file.isDirectory()) {
			String[] tempList = file.list();
			File temp = null;
			for (int i = 0; i < tempList.length; i++) {
				if (path.endsWith(File.separator)) {
					temp = new File(path + tempList[i]);
				} else {
					temp = new File(path + File.separator + tempList[i]);
				}
				if (temp.isFile()) {
					temp.delete();
				}
				// A subfolder is emptied first because File.delete removes only empty directories;
				// delFolder empties it once more and then deletes it.
				if (temp.isDirectory()) {
					delAllFile(path + "/" + tempList[i]);// 先删除文件夹里面的文件
					delFolder(path + "/" + tempList[i]);// 再删除空文件夹
				}
			}
		}
	}

	/**
	 * Deletes one file by name from the folder; a missing file or unmounted storage is skipped
	 * silently.
	 */
	public static void delFile(String filename) {
		try {
			String sdStatus = Environment.getExternalStorageState();
			if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
				String sdroot = Environment.getExternalStorageDirectory()
						.getAbsolutePath();

				String sdcardpath = sdroot + "/"+Const.SdPath+"/" + filename;
				File f = new File(sdcardpath);
				if (f.exists()) {
					f.delete();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean getHaveSd() {
		String sdStatus = Environment.getExternalStorageState();
		if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else
			return false;
	}

	/**
	 * 创建根目录文件 游戏名文件夹
	 */
	public static void creatagameRootDoc() {
		try {
			String sdStatus = Environment.getExternalStorageState();
			if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
				String sdroot = Environment.getExternalStorageDirectory()
						.getAbsolutePath();

				String sdcardpath = sdroot +  "/"+Const.SdPath+"/";
				File file = new File(sdcardpath);
				if (!file.exists()) {
					// mkdir creates only the last level, so this depends on the storage root
					// already existing.
					file.mkdir();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Checks any absolute path and does not test mount state, unlike getFileExists, which resolves
	 * a name inside the folder.
	 */
	public static boolean getFileExistswithPath(String path){
		boolean isfilehave = false;
		try {
			File f = new File(path);
			if (f.exists()) {
				isfilehave = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isfilehave;
	}
	public static boolean getFileExists(String filename) {
		String sdStatus = Environment.getExternalStorageState();
		boolean isfilehave = false;
		try {
			if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
				String sdroot = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				
				String sdcardpath = sdroot + "/"+Const.SdPath+"/" + filename;
				File f = new File(sdcardpath);
				if (f.exists()) {
					isfilehave = true;
				}
				
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return isfilehave;
	}

	/**
	 * Writes content to filename inside the folder, replacing any earlier file, and returns true
	 * only when the bytes were written and the stream closed.
	 */
	public static boolean saveFileToSd(String filename, byte[] content) {
		boolean issaveok = false;
		try {
			String sdStatus = Environment.getExternalStorageState();
			if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
				String sdroot = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				String sdcardpath = sdroot + "/" + Const.SdPath+ "/";

				File file = new File(sdcardpath);
				if (!file.exists()) {
					file.mkdir();
				}
				// If the folder cannot be read or written, the method returns false without
				// logging.
				if (file.canRead() && file.canWrite()) {
					// keep at least 1 MB free on the card
					long protect_space = 1 * 1024 * 1024;

					// Example: with 5 MB free, subtracting the 1 MB reserve leaves 4,194,304
					// bytes, so only content shorter than that is written. A null content throws
					// here, which the outer catch turns into false.
					if (readSDCard_space() - protect_space > content.length) {
						FileOutputStream fos = new FileOutputStream(sdcardpath
								+ filename);
						try {
							fos.write(content);
						} finally {
							// Closing in finally releases the file even if write throws; that
							// exception then reaches the outer catch, and the method returns
							// false.
							fos.close();
						}
						Log.v("web",
								"writepic." + filename + " len="
										+ content.length);
						issaveok = true;
					} else {
						Log.v("web", "sdcard is full dont write pic."
								+ content.length);
					}

				}
			} else {
				Log.v("web", "none sd card " + sdStatus);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return issaveok;
	}

	/**
	 * 读取SD卡存储空间 长度 返回是b
	 */
	public static long readSDCard_space() {
		// Block size and block count are widened to long before they are multiplied, so large
		// cards do not overflow int. Returns -1 when storage is not mounted.
		String state = Environment.getExternalStorageState();
		long sdcard_space = -1;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File sdcardDir = Environment.getExternalStorageDirectory();// 取得sdcard文件路径
			StatFs sf = new StatFs(sdcardDir.getPath());
			long bSize = sf.getBlockSize();
			long availBlocks = sf.getAvailableBlocks();
			P.debug("web", "sd free space=" + (availBlocks * bSize));

			sdcard_space = availBlocks * bSize;
		}
		return sdcard_space;
	}

	public static void setFirst(Context con, boolean first) {
		try {
			SharedPreferences.Editor editor = con.getSharedPreferences(musicbipath, Context.MODE_PRIVATE)
					.edit();
			editor.putBoolean("isfirst", first);
			// commit writes synchronously, so the flag is stored before this returns.
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean getFirst(Context con) {
		boolean f = true;
		try {
			SharedPreferences prefs = con.getSharedPreferences(musicbipath, Context.MODE_PRIVATE);
			// Defaults to true when the key is unset or the read fails.
			f = prefs.getBoolean("isfirst", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return f;
	}
	public static void setDeldocment(Context con, boolean deldoc) {
		try {
			SharedPreferences.Editor editor = con.getSharedPreferences(musicbipath, Context.MODE_PRIVATE)
					.edit();
			editor.putBoolean("deldoc", deldoc);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean getDeldocment(Context con) {
		boolean f = true;
		try {
			SharedPreferences prefs = con.getSharedPreferences(musicbipath, Context.MODE_PRIVATE);
			// Like getFirst, this defaults to true when the key is unset or the read fails.
			f = prefs.getBoolean("deldoc", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return f;
	}
}
