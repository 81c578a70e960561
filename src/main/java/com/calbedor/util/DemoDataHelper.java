/*
 * Removes two leftover data directories from the root of external storage and can stream an
 * InputStream into a file there. Both operations report failures by throwing Exception.
 */
package com.calbedor.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/***
 * 清理SD卡中旧版本的演示数据目录，并提供把数据流复制到SD卡文件的功能
 * 
 */
public class DemoDataHelper {

	public static void initDemoData(Context _context) throws Exception {
		String sSdcardFile = Environment.getExternalStorageDirectory().getAbsolutePath();
		//旧版本
		String sOldDemodataPath = sSdcardFile + File.separator + "trs";

		CMyLog.i("###", "old path:" + sOldDemodataPath);

		// The existence check means a missing old directory is skipped instead of passed to
		// deleteDir.
		if (FileHelper.fileExists(sOldDemodataPath)) {
			FileHelper.deleteDir(new File(sOldDemodataPath));
		}
	
		String sOldDemoDataPath2 = sSdcardFile + File.separator + "wjb";
		if (FileHelper.fileExists(sOldDemoDataPath2)) {
			FileHelper.deleteDir(new File(sOldDemoDataPath2));
		}

	}

	private static void copyDemoDataToSdcard(InputStream inputStream,
			String _sTargetFilePath) throws Exception {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(_sTargetFilePath));
			byte[] buf = new byte[4096];
			int readLength = 0;
			// read returns -1 at the end of the stream, which ends the loop. Each pass writes only
			// the readLength bytes actually filled.
			while ((readLength = inputStream.read(buf, 0, buf.length)) > 0) {
				fos.write(buf, 0, readLength);
			}
			fos.flush();
		} catch (Exception e) {
			// The original exception is kept as the cause, so the stack trace still shows the
			// underlying I/O error.
			throw new Exception("复制文件出现异常！" + e.getMessage(), e);
		} finally {
			// Each close is wrapped on its own, so a failing close neither skips the other one nor
			// hides an exception already thrown.
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e2) {
			}
			try {
				// The caller's input stream is closed here too, so the caller must not read from
				// it after this call.
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
