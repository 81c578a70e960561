package com.calbedor.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.calbedor.moe.manage.ServerConfigInfoHelper;
import com.calbedor.moe.manage.SysSettingHelper;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 检查更新：reads the update file named by cs.xml (updateurl), compares its version with the
 * app's versionCode and offers the apk when it is newer.
 */
public class UpdateManager {
	private static final int MSG_NEW_VERSION = 1;
	private static final int MSG_LATEST = 2;
	private static final int MSG_FAILED = 3;

	private Context m_oContext;
	/** 1 = automatic check at start (silent unless newer), 2 = asked from the menu */
	private int m_nMode;
	private String m_sApkUrl;
	private String m_sVersionName;

	private Handler m_oHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NEW_VERSION:
				showUpdateDialog();
				break;
			case MSG_LATEST:
				showToast("当前已是最新版本");
				break;
			case MSG_FAILED:
				showToast("检查更新失败");
				break;
			}
		}
	};

	public UpdateManager(Context _context) {
		m_oContext = _context;
	}

	/**
	 * Checks for a new version in the background.
	 * @param _mode 1 = automatic (only a newer version is shown), 2 = manual (every result is shown)
	 */
	public void checkUpdate(int _mode) {
		m_nMode = _mode;
		if (SysSettingHelper.isOffline(m_oContext) || !Tool.checkNetWork(m_oContext)) {
			showToast("应用处于离线模式，或者网络不可用。");
			return;
		}
		new Thread() {
			@Override
			public void run() {
				int nWhat;
				try {
					// One check at a time: every check downloads to the same temp file.
					synchronized (UpdateManager.class) {
						nWhat = isNewVersion() ? MSG_NEW_VERSION : MSG_LATEST;
					}
				} catch (Exception e) {
					e.printStackTrace();
					nWhat = MSG_FAILED;
				}
				m_oHandler.sendEmptyMessage(nWhat);
			}
		}.start();
	}

	/**
	 * Downloads and parses the update file: &lt;update&gt;&lt;version&gt;N&lt;/version&gt;&lt;name/&gt;&lt;url/&gt;&lt;/update&gt;.
	 * @return true when its version is above the app's versionCode
	 */
	private boolean isNewVersion() throws Exception {
		String sUpdateUrl = ServerConfigInfoHelper.getConfigInfo(m_oContext, AppConstants.UPDATEURL);
		String sLocalPath = FilePathHelper.getTempFileDir() + File.separator + "update.xml";
		if (!HttpClient.post(sUpdateUrl, sLocalPath)) {
			throw new Exception("cannot download " + sUpdateUrl);
		}
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(sLocalPath)).getDocumentElement();
		FileHelper.deleteFile(sLocalPath);
		int nVersion = Integer.parseInt(getChildText(root, "version").trim());
		m_sVersionName = getChildText(root, "name");
		m_sApkUrl = ServerConfigInfoHelper.getConfigInfo(m_oContext, AppConstants.APKURL);
		if (StringHelper.isEmpty(m_sApkUrl)) {
			m_sApkUrl = getChildText(root, "url").trim();
		}
		int nCurVersion = m_oContext.getPackageManager()
				.getPackageInfo(m_oContext.getPackageName(), 0).versionCode;
		return nVersion > nCurVersion;
	}

	private static String getChildText(Element _root, String _name) {
		Node node = _root.getElementsByTagName(_name).item(0);
		return XMLHelper.validate(node) ? XMLHelper.getElementValue((Element) node) : "";
	}

	private void showUpdateDialog() {
		String sMessage = "有新版本可以下载，是否立即更新？";
		if (!StringHelper.isEmpty(m_sVersionName)) {
			sMessage = "新版本：" + m_sVersionName + "\n" + sMessage;
		}
		new AlertDialog.Builder(m_oContext).setTitle("发现新版本").setMessage(sMessage)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						m_oContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m_sApkUrl)));
					}
				}).setNegativeButton("以后再说", null).show();
	}

	/** Results other than a new version are shown only for a manual check (mode 2). */
	private void showToast(String _text) {
		if (m_nMode == 2) {
			Toast.makeText(m_oContext, _text, Toast.LENGTH_SHORT).show();
		}
	}
}
