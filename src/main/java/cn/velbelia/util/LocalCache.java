/*
 * Static helpers for a cache on external storage under velbelia/: product images saved as numbered
 * JPEG files, and one raw json string per kind in download/<kind>/jsonContent. check4Update
 * decides from that file's age whether the kind must be fetched again. saveJson writes the file,
 * ReadJsonFile reads it back and removeCacheFile deletes it, and all four build the same path from
 * kind. downloadImages fetches each image with getImageStream and stores it through saveFile.
 */
package cn.velbelia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import cn.velbelia.object.Product;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Local file cache methods.
 */
public class LocalCache {

	private static final String TAG = "uploadImage";

	/**
	 * Files are named by list index, e.g. the third product becomes "2.jpg". An image that can't
	 * be had is left out. The first IOException stops the remaining downloads.
	 */
	public static void downloadImages(List<Product> productList, String dirName) {
		try {
			for (int i = 0; i < productList.size(); i++) {
				Product m_pro = productList.get(i);
				Log.d("url" + i, m_pro.getUrl());
				String imgUrl = m_pro.getImgUrl();
				InputStream in = getImageStream(imgUrl);
				Bitmap tmpbitmap = BitmapFactory
						.decodeStream(in);
				MiscUtil.close(in);
				Log.d(TAG, "set image ...");
				// The name uses the list index even when earlier images were left out, so if
				// product 1 has no image the directory holds 0.jpg and 2.jpg.
				String picname = String.valueOf(i) + ".jpg";
				Log.d("picname" + i, picname);
				if (tmpbitmap != null)
					saveFile(tmpbitmap, dirName, picname);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only a 200 response yields a stream; any other status, such as 404, gives null. A 5-second
	 * connect timeout is set, but no read timeout.
	 */
	public static InputStream getImageStream(String path) throws IOException {
		URL url = new URL(path);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setConnectTimeout(5 * 1000);
		con.setRequestMethod("GET");
		// getResponseCode sends the request and throws IOException when the connection fails,
		// which ends downloadImages' loop.
		if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
			return con.getInputStream();
		}
		return null;
	}

	/**
	 * @param bm
	 * @param dirName
	 * @param fileName
	 * @throws IOException
	 * @return Absolute Path of saved file
	 */
	public static String saveFile(Bitmap bm, String dirName, String fileName)
			throws IOException {
		// mkdir creates only the last level, so <external storage>/velbelia must already exist. An
		// existing file of the same name is overwritten.
		String dirpath = Environment.getExternalStorageDirectory() + "/velbelia/"
				+ dirName;
		File dirFile = new File(dirpath);
		if (!dirFile.exists()) {
			// The result of mkdir is ignored; if it fails, opening the file below throws
			// FileNotFoundException.
			dirFile.mkdir();
		}
		File myCaptureFile = new File(dirpath + "/" + fileName);
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myCaptureFile));
		// JPEG at quality 80; any alpha in the bitmap is lost.
		bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		bos.flush();
		bos.close();

		return myCaptureFile.getAbsolutePath();
	}
	
	/**
	 * Returns true, meaning fetch again, unless external storage is mounted and the kind's
	 * jsonContent file is younger than its timeout: 5 minutes for "mls" and "mgj", 10 for "look".
	 * Any other kind, null or empty, gives true. E.g. a "mls" file written 4 minutes ago: 240000 <
	 * 300000, so false.
	 */
	public static boolean check4Update(String kind) {
		boolean needsUpdate = true;
		String fileName = "";
		String dirName = "";
		/* 检查SD Card */
		String sdStatus = Environment.getExternalStorageState();
		if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) // 检测sd是否可用
		{
			return needsUpdate;
		}
		if (kind != null && !kind.equals("")) {
			/* 检查jsoncontent */
			if (kind.equals("mls")) { // 检查美丽说缓存
				dirName = Environment.getExternalStorageDirectory()
						+ "/velbelia/download/mls";
				fileName = dirName + "/jsonContent";
				File file = new File(fileName);
				if (file.exists() && file.isFile()) {
					long expiredTime = System.currentTimeMillis()
							- file.lastModified();
					// Integer division truncates, so an age of 359999 ms is logged as 5min.
					Log.d(TAG, file.getAbsolutePath() + " expiredTime:"+ expiredTime/1000/60 + "min");
					if (expiredTime < LocalCache.CONFIG_CACHE_SHORT_TIMEOUT)
						return false;
				}
			} else if (kind.equals("look")) { // 检查逛街缓存
				dirName = Environment.getExternalStorageDirectory()
						+ "/velbelia/download/look";
				fileName = dirName + "/jsonContent";
				File file = new File(fileName);
				if (file.exists() && file.isFile()) {
					long expiredTime = System.currentTimeMillis()
							- file.lastModified();
					Log.d(TAG, file.getAbsolutePath() + " expiredTime:"+ expiredTime/1000/60 + "min");
					if (expiredTime < LocalCache.CONFIG_CACHE_MEDIUM_TIMEOUT)
						return false;
				}
			} else if (kind.equals("mgj")) { // 检查蘑菇街缓存
				dirName = Environment.getExternalStorageDirectory()
						+ "/velbelia/download/mgj";
				fileName = dirName + "/jsonContent";
				File file = new File(fileName);
				if (file.exists() && file.isFile()) {
					long expiredTime = System.currentTimeMillis()
							- file.lastModified();
					Log.d(TAG, file.getAbsolutePath() + " expiredTime:"+ expiredTime/1000/60 + "min");
					if (expiredTime < LocalCache.CONFIG_CACHE_SHORT_TIMEOUT)
						return false;
				}
			}
		}
		return needsUpdate;
	}
	
	  /* 缓存过期时间
	   * 美丽说  300*1000    SHORT
	   * 蘑菇街  300*1000    SHORT
	   * 逛街    600*1000    MEDIUM
	   **/
	public static final int CONFIG_CACHE_MAX_TIMEOUT = 1000 * 60 * 60 * 24;
	/**
	 * All values are milliseconds in int; the largest, one day, is 86,400,000 and fits.
	 */
	public static final int CONFIG_CACHE_ML_TIMEOUT = 1000 * 60 * 60;
	public static final int CONFIG_CACHE_MEDIUM_TIMEOUT = 1000 * 60 * 10;
	public static final int CONFIG_CACHE_SHORT_TIMEOUT = 1000 * 60* 5;
	public static final int CONFIG_CACHE_TEST_TIMEOUT = 1000 * 30;
	
	
	/**
	 * Returns 1 when jsonContent existed and delete was called. Returns 0 when the file was absent
	 * or the directory could not be made. A missing directory is created as a side effect.
	 */
	public static int removeCacheFile(String kind) {
		String fileName = "";
		String dirName = "";
		int removeFlag = 0;
		/* 外部存储 */
		dirName = Environment.getExternalStorageDirectory() + "/velbelia/download/"
				+ kind;
		File jsonStorageDir = new File(dirName); // 缓存目录
		
		if (!jsonStorageDir.exists()) {
			// mkdirs creates every missing level, unlike the mkdir in saveFile.
			if (!jsonStorageDir.mkdirs()) { // 目录不存在则创建
				Log.d("velbelia", "failed to create directory");
				return removeFlag;
			}
		}
		fileName = jsonStorageDir.getPath() + "/jsonContent";
		File jsonFile = new File(fileName);
		if (jsonFile.exists()) {
			jsonFile.delete(); 	// 删除该缓存
			removeFlag = 1;
		}
		return removeFlag;
	}

	/**
	 * Overwrites <external storage>/velbelia/download/<kind>/jsonContent. If the directory can't be
	 * created, the write fails and the exception is only printed.
	 */
	public static void saveJson(String saveJson, String kind) {
		String dirName = "";
		String fileName = "";
		
		/* 外部存储 */
		dirName = Environment.getExternalStorageDirectory() + "/velbelia/download/"
				+ kind;
		System.out.println("in  save Json method path is:"+dirName);
		File jsonStorageDir = new File(dirName); // 缓存目录
		if (!jsonStorageDir.exists()) {
			if (!jsonStorageDir.mkdirs()) { // 目录不存在则创建
				Log.d("velbelia", "failed to create directory");
			}
		}
		fileName = jsonStorageDir.getPath() + "/jsonContent";
		File jsonFile = new File(fileName);
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(jsonFile));
			bw.write(saveJson); // 写缓存
			bw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lines are joined without separators, so a file with the lines {"a": and 1} comes back as
	 * {"a":1}. A missing or unreadable file gives an empty string, or whatever was read before the
	 * error.
	 */
	public static String ReadJsonFile(String kind) {
		String jsonContent = "";
		String fileName = "";
	
		/* 读外部存储 */
		fileName = Environment.getExternalStorageDirectory() + "/velbelia/download/"
				+ kind + "/jsonContent";

		File jsonFile = new File(fileName);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(jsonFile));
			String tempString = null;
			// 按行读取缓存的json文件
			while ((tempString = reader.readLine()) != null) {
				jsonContent += tempString;
			}
			// Closing here and again in finally does no harm, since a second close on a
			// BufferedReader does nothing.
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
				}
			}
		}

		return jsonContent;
	}
	

}
