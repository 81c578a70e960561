/*
 * Keeps one shared list of the activities that register themselves; exit() finishes each one that
 * is not already finishing and then empties the list.
 */
package com.calbedor.moe;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录打开过的页面，退出程序时逐一关闭
 */
public class ActivityManager {
	private static ActivityManager m_oInstance = new ActivityManager();

	/**
	 * Within this class only exit() removes entries, so every registered activity stays referenced
	 * until then.
	 */
	private List m_oActivityList = new ArrayList();

	public static ActivityManager getInstance() {
		return m_oInstance;
	}

	public void addActivity(Activity _activity) {
		m_oActivityList.add(_activity);
	}

	/**
	 * 退出程序：关闭每个记录的页面
	 */
	public void exit() {
		for (int i = 0; i < m_oActivityList.size(); i++) {
			Activity activity = (Activity) m_oActivityList.get(i);
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		m_oActivityList.clear();
	}
}
