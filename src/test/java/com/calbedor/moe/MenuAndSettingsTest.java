/*
 * Robolectric tests that drive the options menu, settings screen, about screen, update check,
 * cache clearing, SMS sharing, exit confirmation and More tab against a local stub site. Before
 * each test, setUp points the app at the site returned by TestSite.start and loads the channel
 * tree, so the main screen and channel pages have channels to build from. Results are read through
 * shadows: started intents from the application, dialog titles from ShadowAlertDialog and messages
 * from ShadowToast. Those helpers see only the latest dialog or the next intent, so each assertion
 * must follow the action it checks. Background work is awaited with TestSite.waitFor.
 */
package com.calbedor.moe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.calbedor.TestSite;
import com.calbedor.moe.manage.SysSettingHelper;
import com.calbedor.service.ChannelService;
import com.calbedor.util.FilePathHelper;
import com.calbedor.util.Tool;
import com.calbedor.util.UpdateManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Options menu, settings, about, update check, clear cache, SMS, exit and the More tab. */
@RunWith(RobolectricTestRunner.class)
public class MenuAndSettingsTest {
	/**
	 * Shared application; its preferences, cache dir and started-activity queue carry state
	 * between the steps of a test.
	 */
	private Application app;
	/**
	 * Root URL of the stub site; the settings tests expect it as the stored WCM address, and the
	 * APK link is built from it.
	 */
	private String base;

	/**
	 * Runs before each test. The channel tree must be loaded before any main screen or channel
	 * page is built, and the clear-cache test expects the channels file in the cache dir to
	 * survive clearing.
	 */
	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		base = TestSite.start(app);
		new ChannelService(app).loadChannelInfo();
	}

	/** The app's versionCode as the package manager reports it (the site's update.xml says 2). */
	private void setVersionCode(int _code) {
		// Writes into the package manager shadow's mutable PackageInfo, so the update code reads
		// this value as the installed version. With 2 the stub offers nothing newer and the check
		// reports the current version; without this call the update test gets an offer.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = _code;
	}

	private WCMAppActivity startMain() throws Exception {
		// setup() runs create, start and resume, but tabs are filled asynchronously; the wait
		// needs both a tab and a hosted child activity before the tests touch either.
		WCMAppActivity main = Robolectric.buildActivity(WCMAppActivity.class).setup().get();
		TestSite.waitFor(() -> main.getTabHost().getTabWidget().getTabCount() > 0 && main.getCurrentActivity() != null);
		return main;
	}

	private Intent nextStarted() {
		// Each call consumes one recorded intent, so calls must pair one-to-one with the actions
		// that start activities, or later assertions read the wrong intent.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Clicks a button of the latest dialog and runs what the click posts. */
	private static void click(int _button) {
		// Only the latest dialog is reachable, so this must follow the action that showed the
		// intended dialog; idling the main looper then runs whatever the click posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String latestDialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void optionsMenuItemsDoTheirCases() throws Exception {
		setVersionCode(2);
		WCMAppActivity main = startMain();
		// Each menu id must start exactly one activity here, or every later nextStarted() check
		// shifts by one.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.setting));
		assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.about));
		assertEquals(AboutActivity.class.getName(), nextStarted().getComponent().getClassName());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.search));
		assertEquals(SearchActivity.class.getName(), nextStarted().getComponent().getClassName());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.sendmsg));
		Intent sms = nextStarted();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		// The SMS body is a link; smsCarriesTheApkLink checks its exact value.
		assertTrue(sms.getStringExtra("sms_body").startsWith("http://"));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.check_update));
		// The update check answers in the background, and with version 2 it reports the current
		// version instead of offering a download.
		TestSite.waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.cleal_cache));
		// The cache dialog is only shown, never confirmed, so nothing is deleted before the exit
		// dialog replaces it as the latest one.
		assertEquals("确定要清除缓存吗", latestDialogTitle());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
		assertEquals("确定要退出吗？", latestDialogTitle());
		// The hosted channel page handles its own cases and hands the others to the main screen.
		Activity page = main.getCurrentActivity();
		// The first tab hosts a channel list page, which handles about and search itself.
		assertTrue(page instanceof ListBaseActivity);
		page.onOptionsItemSelected(new RoboMenuItem(R.id.about));
		assertEquals(AboutActivity.class.getName(), nextStarted().getComponent().getClassName());
		page.onOptionsItemSelected(new RoboMenuItem(R.id.search));
		assertEquals(SearchActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void settingsShowAndSaveChangedValues() throws Exception {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		EditText address = setting.findViewById(R.id.wcm_address);
		CheckBox offline = setting.findViewById(R.id.unonline_check);
		CheckBox autoPush = setting.findViewById(R.id.autosend_check);
		// Defaults as set up by TestSite: the stub address shown, offline off, auto push on.
		assertEquals(base, address.getText().toString());
		assertTrue(address.isShown());
		assertFalse(offline.isChecked());
		assertTrue(autoPush.isChecked());
		offline.setChecked(true);
		autoPush.setChecked(false);
		// Save stores all three values and then finishes the screen; the asserts below read them
		// back through SysSettingHelper.
		setting.findViewById(R.id.saveButton).performClick();
		assertTrue(setting.isFinishing());
		assertTrue(SysSettingHelper.isOffline(app));
		assertFalse(SysSettingHelper.isAutoPush(app));
		assertEquals(base, SysSettingHelper.getWCMAddress(app));
		// Offline, the channel tree comes from the cache only: without it nothing is fetched.
		new File(app.getCacheDir(), ChannelService.CHANNELS_FILE_NAME).delete();
		// fail() throws AssertionError, which is not an Exception, so the empty catch below only
		// accepts failures raised by loadChannelInfo.
		try {
			new ChannelService(app).loadChannelInfo();
			fail("fetched the channel tree while offline");
		} catch (Exception expected) {
		}
	}

	@Test
	public void settingsResetThenSaveRefusesEmptyAddress() throws Exception {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.resetButton).performClick();
		// Reset empties the address field; saving then must refuse with a toast, keep the screen
		// open and leave the stored address unchanged.
		assertEquals("", ((EditText) setting.findViewById(R.id.wcm_address)).getText().toString());
		setting.findViewById(R.id.saveButton).performClick();
		assertEquals("wcm地址不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(setting.isFinishing());
		assertEquals(base, SysSettingHelper.getWCMAddress(app));
	}

	@Test
	public void settingsChangedAddressAsksSavesClearsDataAndExits() throws Exception {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The root file dir already holds files from setUp; the test checks that a confirmed
		// address change empties it.
		File root = new File(FilePathHelper.getRootFilePath());
		assertTrue(root.list().length > 0);
		// Seeds the push stamp so the change can be shown to wipe it.
		app.getSharedPreferences(PushService.PUSH, 0).edit().putString("lpt", "1").commit();
		((EditText) setting.findViewById(R.id.wcm_address)).setText(" " + base + "/ ");
		// The typed text differs from the stored address, so saving asks first instead of storing.
		// " base/ " is trimmed to "base/", with the trailing slash kept, as the later assert
		// shows.
		setting.findViewById(R.id.saveButton).performClick();
		assertEquals("修改设置", latestDialogTitle());
		// Nothing is stored until the dialog is confirmed.
		assertEquals(base, SysSettingHelper.getWCMAddress(app));
		click(AlertDialog.BUTTON_POSITIVE);
		// Clearing runs before the screen finishes, so finishing is the signal that the data was
		// deleted.
		TestSite.waitFor(() -> setting.isFinishing());
		assertEquals(base + "/", SysSettingHelper.getWCMAddress(app));
		assertEquals(0, root.list().length);
		assertNull(app.getSharedPreferences(PushService.PUSH, 0).getString("lpt", null));
		assertEquals("删除历史数据成功，正在关闭应用。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutShowsNameVersionCompanyAndCopyright() throws Exception {
		Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		StringBuilder text = new StringBuilder();
		// The expected string lists every TextView of the layout in tree order, each followed by
		// '|'.
		collectText(about.getWindow().getDecorView(), text);
		assertEquals("教育新闻|版本：1.0|主办：教育部新闻办公室　技术支持：教育部信息中心|版权所有 © 2026 教育新闻客户端|",
				text.toString());
	}

	/**
	 * Depth-first walk that appends each TextView's text plus '|'. Subclasses such as Button and
	 * EditText count as TextViews and their children are not visited; other non-group views add
	 * nothing.
	 */
	private static void collectText(android.view.View _view, StringBuilder _out) {
		if (_view instanceof TextView) {
			_out.append(((TextView) _view).getText()).append('|');
		} else if (_view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) _view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectText(group.getChildAt(i), _out);
			}
		}
	}

	@Test
	public void updateCheckOffersNewerApkAndReportsCurrentOnlyFromMenu() throws Exception {
		Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// With the default version below the stub's 2, the check finds a newer APK and shows the
		// offer dialog.
		new UpdateManager(activity).checkUpdate(1);
		TestSite.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("发现新版本", latestDialogTitle());
		// Accepting opens the APK URL with ACTION_VIEW, which hands the download to a browser.
		click(AlertDialog.BUTTON_POSITIVE);
		Intent download = nextStarted();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(base + "/app.apk", download.getDataString());

		setVersionCode(2);
		// Now current: the call with 1 must stay silent, and only the call with 2 may report it,
		// so exactly one toast is expected.
		new UpdateManager(activity).checkUpdate(1);
		new UpdateManager(activity).checkUpdate(2);
		TestSite.waitFor(() -> ShadowToast.shownToastCount() == 1);
		// Gives the silent check time to post anything late; a second toast would raise the count
		// to 2.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
		// The offer dialog from the first half was closed by its positive button and no new dialog
		// replaced it.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void moreTabHostsTheMoreScreen() throws Exception {
		WCMAppActivity main = startMain();
		TabWidget tabs = main.getTabHost().getTabWidget();
		// Five channel tabs plus More at index 5.
		assertEquals(6, tabs.getTabCount());
		assertEquals("更多", ((TextView) tabs.getChildTabViewAt(5).findViewById(R.id.tab_title)).getText().toString());
		main.getTabHost().setCurrentTab(5);
		Activity more = main.getCurrentActivity();
		assertTrue(more instanceof MoreActivity);
		ListView list = more.findViewById(R.id.list);
		// Five entries, by the clicks in these tests: 0 settings, 1 clear cache, 2 about, 3 SMS, 4
		// exit.
		assertEquals(5, list.getAdapter().getCount());
		// A null view is passed; the item listener works from the position.
		list.performItemClick(null, 0, 0);
		assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());
		list.performItemClick(null, 2, 2);
		assertEquals(AboutActivity.class.getName(), nextStarted().getComponent().getClassName());
		list.performItemClick(null, 4, 4);
		assertEquals("确定要退出吗？", latestDialogTitle());
	}

	@Test
	public void clearCacheAfterConfirming() throws Exception {
		Activity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		// A stray cache file and a WebView database are seeded to show both are removed.
		File cached = new File(app.getCacheDir(), "page.tmp");
		cached.createNewFile();
		app.openOrCreateDatabase("webview.db", 0, null).close();
		File root = new File(FilePathHelper.getRootFilePath());
		assertTrue(root.list().length > 0);
		((ListView) more.findViewById(R.id.list)).performItemClick(null, 1, 1);
		assertEquals("确定要清除缓存吗", latestDialogTitle());
		// Showing the dialog deletes nothing; only the positive button does.
		assertTrue(root.list().length > 0);
		click(AlertDialog.BUTTON_POSITIVE);
		TestSite.waitFor(() -> "清除缓存成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, root.list().length);
		assertFalse(cached.exists());
		// The cached channel tree is kept, so the app can still build its tabs after clearing.
		assertTrue(new File(app.getCacheDir(), ChannelService.CHANNELS_FILE_NAME).exists());
		assertFalse(app.getDatabasePath("webview.db").exists());
	}

	@Test
	public void smsCarriesTheApkLink() throws Exception {
		Activity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		((ListView) more.findViewById(R.id.list)).performItemClick(null, 3, 3);
		Intent sms = nextStarted();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(base + "/app.apk", sms.getStringExtra("sms_body"));
		// Tool.sendMsg produces the same SMS link as the More entry.
		Tool.sendMsg(more);
		assertEquals(base + "/app.apk", nextStarted().getStringExtra("sms_body"));
	}

	@Test
	public void exitFinishesEveryScreen() throws Exception {
		WCMAppActivity main = startMain();
		Activity page = main.getCurrentActivity();
		// Built outside the tab host, to show that exit also finishes screens it does not host.
		Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Back on the hosted page asks before exiting instead of finishing.
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("确定要退出吗？", latestDialogTitle());
		// Cancelling leaves every screen running; only confirming an exit, here reached from the
		// menu, finishes them all.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing() || page.isFinishing() || setting.isFinishing());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing() && page.isFinishing() && setting.isFinishing());
	}
}
