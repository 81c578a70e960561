/*
 * Robolectric tests for the search screen and for PushService against the stub site. The search
 * tests type a query, press the button and wait for the background result to arrive as a toast or
 * as a SearchAdapter on the list. The push tests build the service, whose polling thread runs by
 * itself. They steer it through the modification time of the stub's notify.xml and the "lpt" stamp
 * in the PUSH preferences, and they use lpt.txt under the root file path as a sign that a pass has
 * run. tearDown stops that thread so it cannot outlive its test.
 */
package com.calbedor.moe;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calbedor.TestSite;
import com.calbedor.moe.adapter.SearchAdapter;
import com.calbedor.moe.manage.SysSettingHelper;
import com.calbedor.persistent.Document;
import com.calbedor.service.ChannelService;
import com.calbedor.util.FilePathHelper;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search (menu search) and push notifications (PushService, started with the app). */
@RunWith(RobolectricTestRunner.class)
public class SearchAndPushTest {
	private Application app;
	private String base;
	/**
	 * Set only by the push tests; it stays null elsewhere, so tearDown skips them.
	 */
	private PushService push;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		base = TestSite.start(app);
		new ChannelService(app).loadChannelInfo();
	}

	/** The service polls for as long as the process lives: end its thread with the test. */
	@After
	@SuppressWarnings("deprecation")
	public void tearDown() {
		if (push != null) {
			((Thread) ReflectionHelpers.getField(push, "mythread")).stop();
		}
	}

	private static void search(Activity _search, String _value) {
		((EditText) _search.findViewById(R.id.search_value)).setText(_value);
		// The result arrives asynchronously; callers wait on the toast or the adapter.
		_search.findViewById(R.id.search_btn).performClick();
	}

	@Test
	public void searchRefusesEmptyQueryAndReportsNoMatch() throws Exception {
		Activity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// An empty query is refused at once, without a request, so no wait is needed.
		search(activity, "");
		assertEquals("检索内容不能为空", ShadowToast.getTextOfLatestToast());
		search(activity, "没有这个词");
		TestSite.waitFor(() -> "没有找到任何相关信息".equals(ShadowToast.getTextOfLatestToast()));
		// A query with no match leaves the list without an adapter.
		assertEquals(null, ((ListView) activity.findViewById(R.id.searchList)).getAdapter());
	}

	@Test
	public void searchResultOpensDocumentByItsUrl() throws Exception {
		Activity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.searchList);
		search(activity, "工作会议");
		TestSite.waitFor(() -> list.getAdapter() != null);
		assertTrue(list.getAdapter() instanceof SearchAdapter);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("全国教育工作会议在京召开", ((TextView) row.findViewById(R.id.doc_title)).getText().toString());
		assertEquals("2026-12-01 09:30", ((TextView) row.findViewById(R.id.doc_release_time)).getText().toString());
		// An .xml result opens the native detail screen with its doc id, channel id and URL.
		list.performItemClick(row, 0, 0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(DocumentDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(101, open.getIntExtra("docid", 0));
		assertEquals(11, open.getIntExtra("channelid", 0));
		assertEquals(base + "/11/101.xml", open.getStringExtra("docurl"));

		search(activity, "发布会");
		// The adapter already exists from the first search, so the wait is on the new first item.
		TestSite.waitFor(() -> ((Document) list.getAdapter().getItem(0)).getId() == 107);
		list.performItemClick(null, 0, 0);
		open = shadowOf(activity).getNextStartedActivity();
		// An .html result opens in the WebView screen instead.
		assertEquals(DocWebViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(base + "/11/107.html", open.getStringExtra("docurl"));

		// a .xml result without its channel id is refused
		Document doc = (Document) list.getAdapter().getItem(0);
		// The adapter's Document is changed in place: an .xml URL with no cid must be refused
		// rather than opened.
		doc.getParams().put("url", base + "/11/101.xml");
		doc.getParams().remove("cid");
		list.performItemClick(null, 0, 0);
		assertEquals("打开失败，文档所属栏目不明。", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void pushStartedWithTheAppPostsNotificationOpeningTheDocument() throws Exception {
		// A stamp of now: notify.xml changed within 24 hours.
		new File("stubs/site/notify.xml").setLastModified(System.currentTimeMillis());
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Robolectric only records started services; the test builds the service itself from the
		// same intent.
		Intent service = shadowOf(splash).getNextStartedService();
		assertEquals(PushService.class.getName(), service.getComponent().getClassName());
		push = Robolectric.buildService(PushService.class, service).create().get();
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		TestSite.waitFor(() -> notifications.size() > 0);
		Notification notification = notifications.getAllNotifications().get(0);
		assertEquals("全国教育工作会议在京召开", notification.tickerText.toString());
		// The PendingIntent shadow exposes the intent the notification opens when tapped.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(DocumentDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(101, open.getIntExtra("docid", 0));
		assertEquals(11, open.getIntExtra("channelid", 0));
		assertEquals(base + "/11/101.xml", open.getStringExtra("docurl"));
		// The ispush flag marks the detail screen as opened from a notification.
		assertTrue(open.getBooleanExtra("ispush", false));
	}

	@Test
	public void noPushWhenAutoPushOffOrStampAlreadySeen() throws Exception {
		File notify = new File("stubs/site/notify.xml");
		notify.setLastModified(System.currentTimeMillis());
		File lpt = new File(FilePathHelper.getRootFilePath(), "lpt.txt");
		// With auto push off, a pass must neither notify nor write lpt.txt.
		SysSettingHelper.saveAutoPush(app, "0");
		push = Robolectric.buildService(PushService.class).create().get();
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The first pass comes after one sleep of getPushSleepTime (10 s).
		Thread.sleep(SysSettingHelper.getPushSleepTime(app) + 2000);
		assertFalse(lpt.exists());
		// Auto push on, but the server's stamp is the one already notified.
		app.getSharedPreferences(PushService.PUSH, 0).edit().putString("lpt", String.valueOf(notify.lastModified())).commit();
		SysSettingHelper.saveAutoPush(app, "1");
		// lpt.txt appearing shows a pass with auto push on has run; the short sleep lets any
		// notification post before the count is checked.
		TestSite.waitFor(() -> lpt.exists());
		Thread.sleep(500);
		assertEquals(0, notifications.size());
	}
}
