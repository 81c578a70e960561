package com.calbedor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件操作工具方法
 */
public class FileHelper {

	/**
	 * @return true when the path is not null and the file or folder exists
	 */
	public static boolean fileExists(String _path) {
		return _path != null && new File(_path).exists();
	}

	/**
	 * Writes the text to the file in the given charset, replacing it; missing parent folders are created.
	 */
	public static void writeFile(String _path, String _content, String _charset) throws Exception {
		File file = new File(_path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(_content.getBytes(_charset));
		} finally {
			out.close();
		}
	}

	/**
	 * Reads the whole file as text in the given charset.
	 */
	public static String readFile(String _path, String _charset) throws Exception {
		InputStream in = new FileInputStream(_path);
		try {
			byte[] data = new byte[(int) new File(_path).length()];
			int nRead = 0;
			while (nRead < data.length) {
				int n = in.read(data, nRead, data.length - nRead);
				if (n < 0) {
					break;
				}
				nRead += n;
			}
			return new String(data, 0, nRead, _charset);
		} finally {
			in.close();
		}
	}

	/**
	 * Deletes one file.
	 * @return true when it was deleted
	 */
	public static boolean deleteFile(String _path) {
		return _path != null && new File(_path).delete();
	}

	/**
	 * Deletes a folder with everything in it (or a single file).
	 */
	public static void deleteDir(File _dir) {
		File[] files = _dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				deleteDir(files[i]);
			}
		}
		_dir.delete();
	}

	/**
	 * Creates the folder, with its missing parents when _withParents is true.
	 */
	public static void makeDir(String _path, boolean _withParents) {
		File dir = new File(_path);
		if (_withParents) {
			dir.mkdirs();
		} else {
			dir.mkdir();
		}
	}

	/**
	 * @return the part after the last '/', e.g. "http://a/b/c.jpg" gives "c.jpg"
	 */
	public static String extractFileName(String _path) {
		return extractFileName(_path, "/");
	}

	/**
	 * @return the part after the last separator (the whole path when there is none)
	 */
	public static String extractFileName(String _path, String _separator) {
		int nPos = _path.lastIndexOf(_separator);
		return nPos < 0 ? _path : _path.substring(nPos + _separator.length());
	}

	/**
	 * @return the part before the last '/' ("" when there is none)
	 */
	public static String extractFilePath(String _path) {
		int nPos = _path.lastIndexOf('/');
		return nPos < 0 ? "" : _path.substring(0, nPos);
	}

	/**
	 * @return the extension without the dot, "" when there is none
	 */
	public static String extractFileExt(String _fileName) {
		int nPos = _fileName.lastIndexOf('.');
		return nPos < 0 ? "" : _fileName.substring(nPos + 1);
	}
}
