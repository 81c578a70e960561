/*
 * Shows and saves the app settings: a server address field that is visible only in test mode, an
 * offline-mode switch and an auto-push switch. If the address is unchanged, saving writes only the
 * switches that changed and closes the screen. If the address changed, the user must confirm. A
 * background thread then stores the address, saves the switches, clears cached data and shared
 * preferences, and signals handler, which closes the progress dialog and exits the app. Cancelling
 * the confirmation closes the screen without saving anything.
 */
package com.calbedor.moe;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.calbedor.app.TRSActivity;
import com.calbedor.moe.manage.SysSettingHelper;
import com.calbedor.service.DocumentService;
import com.calbedor.util.AppConstants;
import com.calbedor.util.StringHelper;
import com.calbedor.util.Tool;

public class SettingActivity extends TRSActivity {
	private EditText wcmAddress;
	private CheckBox offlineCheckBox;
	private CheckBox autopushCheckBox;
	private ImageButton returnButton;
	private ImageButton saveButton;
	private ImageButton resetButton;
	private ProgressDialog progressDialog;
	/**
	 * Any message dismisses the progress dialog and exits the app, so it must be sent only after
	 * the data has been cleared.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			Toast.makeText(getApplicationContext(), "删除历史数据成功，正在关闭应用。", Toast.LENGTH_LONG).show();
			Tool.exitWithoutDialog(SettingActivity.this);
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_layout); // 这里跟自定义的xml文件关联
		setViews();
		setSettings();
		setOnClickListeners();
		ActivityManager.getInstance().addActivity(this);
	}

	private void setViews() {
		// 获取界面元素
		returnButton = (ImageButton) findViewById(R.id.return_btn);
		saveButton = (ImageButton) findViewById(R.id.saveButton);
		resetButton = (ImageButton) findViewById(R.id.resetButton);
		wcmAddress = (EditText) findViewById(R.id.wcm_address);
		// isValid still checks this field when it is hidden, using the stored address that
		// setSettings loads into it.
		wcmAddress.setVisibility(AppConstants.IS_TEST_MODE ? View.VISIBLE : View.GONE);
		offlineCheckBox = (CheckBox) findViewById(R.id.unonline_check);
		autopushCheckBox = (CheckBox) findViewById(R.id.autosend_check);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在删除本地缓存数据");
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
	}

	private void setSettings() {
		// 显示设置项
		String sWCMAddress = SysSettingHelper.getWCMAddress(getApplicationContext());
		wcmAddress.setText(sWCMAddress);

		boolean bOffLine = SysSettingHelper.isOffline(getApplicationContext());
		offlineCheckBox.setChecked(bOffLine);

		boolean bAutoPush = SysSettingHelper.isAutoPush(getApplicationContext());
		autopushCheckBox.setChecked(bAutoPush);
	}

	private void setOnClickListeners() {
		// 返回按键
		returnButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SettingActivity.this.finish();
			}
		});

		// 存储按键
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Validation runs first; an empty address shows a toast and nothing is saved.
				if (isValid()) {
					if (wcmAddressIsNeedSave()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
						builder.setTitle("修改设置");
						builder.setMessage("确认要修改WCM地址吗？修改后会清除掉本地数据.");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								progressDialog.show();
								new SaveSettingAndDeleteDataThread().start();
							}
						});
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Cancelling also discards any switch changes, because save() is
								// never called on this path.
								SettingActivity.this.finish();
							}
						});
						builder.show();
					}else{
						save();
						finish();
					}
				}
			}
		});

		// 重置按键
		resetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reset only empties the field; the next save is then rejected by isValid.
				wcmAddress.setText("");
			}
		});
	}

	/**
	 * Each switch is written as "1" or "0", and only when it differs from the stored value.
	 */
	private void save() {
		if (offLineIsNeedSave()) {
			SysSettingHelper.saveOffline(getApplicationContext(), (offlineCheckBox.isChecked() ? "1" : "0"));
		}
		if (autoPushIsNeedSave()) {
			SysSettingHelper.saveAutoPush(getApplicationContext(), (autopushCheckBox.isChecked() ? "1" : "0"));
		}
	}

	private boolean isValid() {
		boolean bResult = false;

		// This check uses the untrimmed text, while the comparison and the save use the trimmed
		// value.
		if (StringHelper.isEmpty(wcmAddress.getText().toString())) {
			Toast.makeText(getApplicationContext(), "wcm地址不能为空", Toast.LENGTH_SHORT).show();
			wcmAddress.requestFocus();
		} else {
			bResult = true;
		}

		return bResult;
	}

	/**
	 * wcm地址是否需要保存
	 * 
	 * @return 是否需要保存的标志
	 */
	private boolean wcmAddressIsNeedSave() {
		String sOld = SysSettingHelper.getWCMAddress(getApplicationContext());
		String sNew = wcmAddress.getText().toString().trim();

		// For example, a stored "abc" and a typed " abc " count as unchanged, so no confirmation
		// is shown.
		return !sOld.equals(sNew);
	}

	/**
	 * 离线模式是否需要保存
	 * 
	 * @return 是否需要保存的标志
	 */
	private boolean offLineIsNeedSave() {
		boolean bOld = SysSettingHelper.isOffline(getApplicationContext());
		boolean bNew = offlineCheckBox.isChecked();

		return (bOld != bNew);
	}

	/**
	 * 判断自动推送是否需要保存
	 * 
	 * @return 是否需要保存
	 */
	private boolean autoPushIsNeedSave() {
		boolean bOld = SysSettingHelper.isAutoPush(getApplicationContext());
		boolean bNew = autopushCheckBox.isChecked();

		return (bOld != bNew);
	}

	/**
	 * Waits one second and ignores any interruption. It then saves the address and the switches,
	 * clears cached data and preferences, and only then messages handler. It reads the field and
	 * checkboxes from this background thread.
	 */
	private class SaveSettingAndDeleteDataThread extends Thread {
		@Override
		public void run() {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			SysSettingHelper.saveWCMAddress(getApplicationContext(), wcmAddress.getText().toString().trim());
			save();
			new DocumentService(SettingActivity.this).clearCacheData(AppConstants.CLEAR_CACHE_ALL_MODE);
			Tool.clearSharedPreferences(SettingActivity.this);
			handler.sendEmptyMessage(0);
		}
	}
}
