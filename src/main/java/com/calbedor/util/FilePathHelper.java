/*
 * Builds the app's storage paths. getProjectFilePath chooses external storage when it is mounted
 * and the system data directory otherwise, then adds the package folder. getRootFilePath appends
 * trs/wcmdata and stores the result in the static m_sRootFilePathDir. The comments, update-time
 * and temp paths each call it again, so they follow the current mount state. getLocalPath pairs
 * the channel folder from ChannelService with a file name taken from the URL.
 */
package com.calbedor.util;

import android.content.Context;
import android.os.Environment;

import com.calbedor.moe.WCMAppActivity;
import com.calbedor.service.ChannelService;

import java.io.File;

/**
 * 获取文件路径的帮助类
 */
public class FilePathHelper {
	/**
	 * Root Data file
	 */
	public static final String ANDROID_DATA_DIR = "Android/data";
	public static final String FILE_NAME_DATA = "wcmdata";
	public static final String FILE_NAME_DATA_ROOT = "trs";
	public static final String FILE_NAME_TEMP = "temp";
	public static final String UPDATE_TIME_FILE_NAME = "updatetime.properties";
	public static String TAG = "FilePathHelper";
	public static String LIST_TYPE_CONFIG = "list_type_config.xml";
	public static String COMMENT_FILE_DIR = "comments";
	public static String m_sRootFilePathDir = null;
	/**
	 * Taken from the activity class's package at class initialization, so this folder name always
	 * matches that package.
	 */
	public static final String FILE_NAME_PROJECT = WCMAppActivity.class.getPackage().getName();
	/**
	 * On Android this is "trs/wcmdata", which is joined under the project folder.
	 */
	public static final String FILE_NAME_APP = FILE_NAME_DATA_ROOT
			+ File.separator + FILE_NAME_DATA;

	/**
	 * 获取应用数据的根目录：包目录下的 trs/wcmdata，并记录到 m_sRootFilePathDir
	 * 
	 * @return
	 */
	public static String getRootFilePath() {
		String sProjectFilePath = getProjectFilePath();
		// Every call overwrites the shared field, so it holds the root computed on the most recent
		// call.
		m_sRootFilePathDir = sProjectFilePath + File.separator
				+ FILE_NAME_APP;
		return m_sRootFilePathDir;
	}

	/**
	 * 包文件保存的文件夹：SD卡已挂载时为SD卡的Android/data/包名，否则为系统data目录下的data/包名
	 * 
	 * @return
	 */
	public static String getProjectFilePath() {
		String sRoot = "";
		// For example, with external storage mounted the path is
		// <external>/Android/data/<package>; when it is not mounted the path is <data
		// dir>/data/<package>.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			sRoot = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ File.separator + ANDROID_DATA_DIR;
		} else {
			sRoot = Environment.getDataDirectory().getAbsolutePath()
					+ File.separator + "data";
		}
		return sRoot + File.separator + FILE_NAME_PROJECT;
	}

	/**
	 * 获取SD卡根目录下的演示数据目录
	 * 
	 * @return
	 */
	public static String getDemoFilePath() {
		// The demo path ignores mount state and the package folder: it is always
		// <external>/trs/wcmdata.
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + FILE_NAME_APP;
	}

	/**
	 * 获取评论文件的保存路径
	 * 
	 * @return
	 */
	public static String getCommentsPath() {
		// For example, this gives <root>/comments, where the root depends on whether storage is
		// mounted at the time of the call.
		return getRootFilePath() + File.separator + COMMENT_FILE_DIR;
	}

	/**
	 * 取得记录更新时间的文件路径
	 * 
	 * @return
	 */
	public static String getUpdateTimeFilePath() {
		return getRootFilePath() + File.separator + UPDATE_TIME_FILE_NAME;
	}

	public static String getTempFileDir(){
		String sRootPath = FilePathHelper.getRootFilePath();
		return sRootPath + File.separator + FILE_NAME_TEMP;
	}

	/**
	 * the file path in the phone
	 * @param _imageUrl
	 */
	public static String getLocalPath(String _imageUrl,int _channelId,Context _context) {
		String sFileName = FileHelper.extractFileName(_imageUrl);
		String sLocalPath = null;
		// A new ChannelService is created on each call, using the given context.
		ChannelService channelService = new ChannelService(_context);
		try {
			// If looking up the channel path throws, the trace is printed and null is returned, so
			// callers must handle a null path.
			String sChannelPath = channelService.getLocalChannelPath(_channelId);
			sLocalPath = sChannelPath + File.separator + sFileName;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return sLocalPath;
	}
}
