package com.calbedor.moe;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbedor.app.TRSActivity;
import com.calbedor.moe.manage.ServerConfigInfoHelper;
import com.calbedor.util.AppConstants;
import com.calbedor.util.StringHelper;

/**
 * 关于：application name, version, and the company and copyright text of cs.xml
 */
public class AboutActivity extends TRSActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		// The padding is 20 dp converted to pixels, so a screen density of 1.5 gives 30 px.
		int nPadding = (int) (20 * getResources().getDisplayMetrics().density);
		layout.setPadding(nPadding, nPadding, nPadding, nPadding);

		String sAppName = getConfig(AppConstants.APP_NAME);
		// getConfig returns null when the config cannot be read, so a missing or empty name falls
		// back to the label in the manifest.
		if (StringHelper.isEmpty(sAppName)) {
			sAppName = getApplicationInfo().loadLabel(getPackageManager()).toString();
		}
		TextView nameView = addText(layout, sAppName);
		nameView.setTextSize(22);

		// When the package info lookup throws, the version line is left out and the rest of the
		// screen is still shown.
		try {
			addText(layout, "版本：" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String sCompany = getConfig(AppConstants.COMPANY_INFO);
		if (!StringHelper.isEmpty(sCompany)) {
			addText(layout, sCompany);
		}
		String sCopyright = getConfig(AppConstants.COPYRIGHT);
		if (!StringHelper.isEmpty(sCopyright)) {
			addText(layout, sCopyright);
		}
		setContentView(layout);
		ActivityManager.getInstance().addActivity(this);
	}

	private TextView addText(LinearLayout _layout, String _text) {
		TextView textView = new TextView(this);
		textView.setText(_text);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		// These paddings are raw pixels and are not scaled by density.
		textView.setPadding(0, 10, 0, 10);
		_layout.addView(textView);
		return textView;
	}

	/** @return the cs.xml value, or null when it cannot be read */
	private String getConfig(String _name) {
		try {
			return ServerConfigInfoHelper.getConfigInfo(this, _name);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
