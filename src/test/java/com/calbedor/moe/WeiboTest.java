/*
 * Drives the share, account-binding and official-timeline screens under Robolectric against the
 * local site that TestSite starts, and checks what they show, which toasts and activities they
 * raise, and what ends up in Weibo.STATUSES and TAPI.POSTS. Weibo.STATUSES both records what the
 * share screen posts to Sina and feeds the timelines, so tests prepend their own statuses to it
 * and read the newest post at index 0. Bound accounts are faked by writing the SharedPreferences
 * file named after the service. Sign-in is played by handing a callback URL to
 * Authorize2Activity's WebViewClient. Background work is awaited through TestSite.waitFor before
 * assertions read views.
 */
package com.calbedor.moe;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbedor.TestSite;
import com.calbedor.listtype.OfficialweiboList;
import com.calbedor.moe.imagezoom.ImageViewZoomActivity;
import com.calbedor.moe.manage.ServerConfigInfoHelper;
import com.calbedor.moe.manage.SysSettingHelper;
import com.calbedor.oauth.OAuth2Util;
import com.calbedor.service.ChannelService;
import com.calbedor.util.AppConstants;
import com.calbedor.util.Tool;
import com.tencent.weibo.api.TAPI;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import sina.com.weibo.net.Weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Weibo jobs: sharing a document to Sina / QQ, binding and unbinding, the official weibo list. */
@RunWith(RobolectricTestRunner.class)
public class WeiboTest {
	/**
	 * The Robolectric application; its SharedPreferences hold the bound accounts, and its shadow
	 * is where tests look for activities started by the code under test.
	 */
	private Application m_oApp;
	/**
	 * Base URL of the local site from TestSite.start; document, picture and callback addresses are
	 * built on it so they match what the app is told to load.
	 */
	private String m_sBase;

	@Before
	public void setUp() throws Exception {
		m_oApp = RuntimeEnvironment.getApplication();
		m_sBase = TestSite.start(m_oApp);
		// The channel tree is loaded up front, so the screens opened later are built with it
		// already in place.
		new ChannelService(m_oApp).loadChannelInfo();
		// OfficialweiboList asks for sign-in on every other check; each test starts afresh.
		Field count = OfficialweiboList.class.getDeclaredField("count");
		// setAccessible lets the test write the field whatever its access, and setInt takes a null
		// target because the field is static; if the field is renamed, every test here fails in
		// setUp with NoSuchFieldException.
		count.setAccessible(true);
		count.setInt(null, 0);
	}

	// ---- sharing ----

	/** The detail screen's share dialog: the service is set, then title/abstract/url are passed. */
	private ShareActivity share(String sWeibo, String sTitle) throws Exception {
		// The current service is set before the activity is built, because setup() runs its
		// creation with whatever service is current; the Sina and QQ tests expect different titles
		// from it.
		OAuth2Util.getInstance().setCurWeibo(sWeibo);
		Intent intent = new Intent(m_oApp, ShareActivity.class);
		intent.putExtra("title", sTitle);
		// The abstract has a leading full-width space and a trailing space, and the expected
		// messages show it trimmed, as in 【title】今日要闻...link.
		intent.putExtra("abstract", "　今日要闻 ");
		intent.putExtra("url", m_sBase + "/11/101.xml");
		ShareActivity a = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		// The message box is filled in the background, so this returns only once it has text that
		// callers can read or replace.
		TestSite.waitFor(() -> text(a, R.id.edit_postmessage).length() > 0);
		return a;
	}

	/** An account bound earlier: what Authorize2Activity saved for the service. */
	private void bind(String sWeibo, String sToken, String sIdKey, String sId) {
		// Writes the account as an absolute expiry time in epoch ms, one hour ahead (now +
		// 3600000). The user id goes under the key each service uses: uid for Sina, openid for QQ.
		m_oApp.getSharedPreferences(sWeibo, Context.MODE_PRIVATE).edit()
				.putString("access_token", sToken)
				.putLong("expires_in", System.currentTimeMillis() + 3600000)
				.putString(sIdKey, sId).commit();
	}

	/** A bound account's label is refreshed once its screen name is fetched. */
	private static void awaitAccount(ShareActivity a) throws Exception {
		// Ends as soon as the label differs from the unbound text, so it does not wait for any
		// particular name.
		TestSite.waitFor(() -> !text(a, R.id.account_info).equals("未绑定到微博帐号"));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) throws Exception {
		// performClick calls the listener directly, so a toast raised synchronously by it is
		// visible as soon as this returns, as the refusal tests assume.
		a.findViewById(id).performClick();
		TestSite.waitFor(() -> true);
	}

	@Test
	public void shareToSinaBoundPostsTextWithShortLinkAndFinishes() throws Exception {
		bind("sina", "sina-tok-1", "uid", "3000000001");
		ShareActivity a = share("sina", "教育部召开会议");
		awaitAccount(a);
		assertEquals("分享到新浪微博", text(a, R.id.share_wb_title));
		String sText = text(a, R.id.edit_postmessage);
		// Expected shape: the title in 【】, the trimmed abstract, "...", then a t.cn short link
		// with a word-character code in place of the document URL.
		assertTrue(sText, sText.matches("【教育部召开会议】今日要闻\\.\\.\\.http://t\\.cn/\\w+"));
		// The remaining-count label reads 还可以输入 while the text is within the limit.
		assertEquals("还可以输入", text(a, R.id.leave_size3));

		click(a, R.id.do_postmicroblog_button);
		TestSite.waitFor(() -> a.isFinishing());
		assertEquals("微博分享成功", ShadowToast.getTextOfLatestToast());
		// The newest status is taken from the head of the list, the same order officialPosts
		// relies on when it prepends.
		JSONObject oPosted = Weibo.STATUSES.get(0);
		assertEquals(sText, oPosted.getString("text"));
		// The status is tied to the uid written by bind(), so the stored token reached the posting
		// call.
		assertEquals("3000000001", oPosted.getJSONObject("user").getString("idstr"));
	}

	@Test
	public void shareToSinaFailureShowsTheReason() throws Exception {
		bind("sina", "sina-tok-3", "uid", "3000000003");
		ShareActivity first = share("sina", "重复分享");
		awaitAccount(first);
		// The first post must finish before the second screen opens, so the repeated text arrives
		// after an identical one is already stored.
		click(first, R.id.do_postmicroblog_button);
		TestSite.waitFor(() -> first.isFinishing());

		// the same document again: the service refuses repeated content (error 20019)
		ShareActivity again = share("sina", "重复分享");
		click(again, R.id.do_postmicroblog_button);
		TestSite.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("微博分享失败"));
		assertEquals("微博分享失败,原因：重复发送相同内容", ShadowToast.getTextOfLatestToast());
		// On failure the screen is expected to stay open with the text in place.
		assertFalse(again.isFinishing());
	}

	@Test
	public void emptyOrOverLimitTextIsRefused() throws Exception {
		bind("sina", "sina-tok-4", "uid", "3000000004");
		ShareActivity a = share("sina", "字数");
		// Count taken before both attempts; neither refused attempt may add a status.
		int nPosted = Weibo.STATUSES.size();
		TextView edit = (TextView) a.findViewById(R.id.edit_postmessage);

		// Whitespace alone counts as empty.
		edit.setText("  ");
		click(a, R.id.do_postmicroblog_button);
		assertEquals("说点什么吧", ShadowToast.getTextOfLatestToast());

		// two single-byte characters count as one: 300 letters are 150, 10 over the 140 limit
		edit.setText(new String(new char[300]).replace('\0', 'a'));
		// The labels change while typing, from 还可以输入 with the remaining count to 已超出 with the
		// excess.
		assertEquals("已超出", text(a, R.id.leave_size3));
		assertEquals("10", text(a, R.id.leave_size2));
		click(a, R.id.do_postmicroblog_button);
		assertEquals("已超出10字", ShadowToast.getTextOfLatestToast());
		assertEquals(nPosted, Weibo.STATUSES.size());
		assertFalse(a.isFinishing());
	}

	@Test
	public void shareToQqBoundPostsAndFinishes() throws Exception {
		bind("qq", "qq-tok-1", "openid", "qq-open-1");
		ShareActivity a = share("qq", "腾讯分享");
		awaitAccount(a);
		assertEquals("分享到腾讯微博", text(a, R.id.share_wb_title));
		String sText = text(a, R.id.edit_postmessage);
		// only Sina shortens links
		assertEquals("【腾讯分享】今日要闻..." + m_sBase + "/11/101.xml", sText);

		click(a, R.id.do_postmicroblog_button);
		TestSite.waitFor(() -> a.isFinishing());
		assertEquals("微博分享成功", ShadowToast.getTextOfLatestToast());
		// The QQ post carries the openid stored by bind(), QQ's counterpart of Sina's uid.
		assertEquals(sText, TAPI.POSTS.get(0).getString("text"));
		assertEquals("qq-open-1", TAPI.POSTS.get(0).getString("openid"));
	}

	// ---- binding ----

	/** Plays the service's sign-in page redirecting to the callback address. */
	private Authorize2Activity authorize(Intent intent, String sRedirectParams) {
		Authorize2Activity auth = Robolectric.buildActivity(Authorize2Activity.class, intent).setup().get();
		// The screen's content view is the sign-in WebView. Its first loaded URL must be the Sina
		// authorize endpoint, with the local callback URI-encoded as redirect_uri.
		WebView web = (WebView) shadowOf(auth).getContentView();
		String sCallback = m_sBase + "/weibo/callback";
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith(
				"https://api.weibo.com/oauth2/authorize?client_id=1234567890&redirect_uri="
						+ android.net.Uri.encode(sCallback)));
		// Hands over the callback as if the page had redirected to it. True means the client
		// handled it instead of the WebView loading it. Callers pass a fragment such as
		// "#access_token=...&expires_in=3600&uid=..." for success, or a query "?error=..." for a
		// refusal.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, sCallback + sRedirectParams));
		assertTrue(auth.isFinishing());
		return auth;
	}

	@Test
	public void unboundShareLogsInThroughAuthorizeAndBinds() throws Exception {
		ShareActivity a = share("sina", "绑定");
		assertEquals("未绑定到微博帐号", text(a, R.id.account_info));
		// Posting with no account gives a sign-in prompt and does not start sign-in by itself.
		click(a, R.id.do_postmicroblog_button);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

		click(a, R.id.login_logout_btn);
		// The login button starts Authorize2Activity for a result with request code 1; the same
		// intent is later passed to receiveResult to deliver the answer.
		ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Authorize2Activity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(1, login.requestCode);

		Authorize2Activity auth = authorize(login.intent, "#access_token=sina-tok-2&expires_in=3600&uid=3000000002");
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		SharedPreferences sina = m_oApp.getSharedPreferences("sina", Context.MODE_PRIVATE);
		assertEquals("sina-tok-2", sina.getString("access_token", ""));
		assertEquals("3000000002", sina.getString("uid", ""));
		// The redirect's expires_in=3600 is in seconds and is stored as now + 3,600,000 ms, so it
		// must exceed now + 3,500,000, which leaves 100 s for the test to run.
		assertTrue(sina.getLong("expires_in", 0) > System.currentTimeMillis() + 3500000);

		// Robolectric does not return results on its own; receiveResult hands RESULT_OK to the
		// share screen, which is then expected to show the bind toast and label the account with
		// the new uid.
		shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK, null);
		assertEquals("绑定帐号成功！", ShadowToast.getTextOfLatestToast());
		TestSite.waitFor(() -> text(a, R.id.account_info).equals("3000000002"));
		click(a, R.id.do_postmicroblog_button);
		TestSite.waitFor(() -> a.isFinishing());
		assertEquals("3000000002", Weibo.STATUSES.get(0).getJSONObject("user").getString("idstr"));
	}

	@Test
	public void refusedSignInReturnsCanceledAndStaysUnbound() throws Exception {
		ShareActivity a = share("sina", "拒绝授权");
		click(a, R.id.login_logout_btn);
		ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
		Authorize2Activity auth = authorize(login.intent, "?error=access_denied&error_code=21330");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
		shadowOf(a).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		// After a cancelled sign-in the label is expected to read 未绑定微博帐号, which differs from the
		// 未绑定到微博帐号 shown on opening.
		assertEquals("未绑定微博帐号", text(a, R.id.account_info));
		assertEquals("", m_oApp.getSharedPreferences("sina", Context.MODE_PRIVATE).getString("access_token", ""));
	}

	@Test
	public void logoutForgetsTheAccount() throws Exception {
		bind("sina", "sina-tok-5", "uid", "3000000005");
		// A stored name is shown as the label at once, so this test needs no awaitAccount.
		m_oApp.getSharedPreferences("sina", Context.MODE_PRIVATE).edit().putString("name", "教育部").commit();
		ShareActivity a = share("sina", "注销");
		assertEquals("教育部", text(a, R.id.account_info));

		click(a, R.id.login_logout_btn);
		// With an account bound, the same button logs out. The service's whole preferences file is
		// expected to be emptied, not just the token.
		assertEquals("未绑定到微博帐号", text(a, R.id.account_info));
		assertTrue(m_oApp.getSharedPreferences("sina", Context.MODE_PRIVATE).getAll().isEmpty());
		click(a, R.id.do_postmicroblog_button);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
	}

	// ---- official weibo ----

	private JSONObject status(String sText, String sPic, JSONObject oRetweet) throws Exception {
		JSONObject oUser = new JSONObject().put("idstr", "1000000001").put("screen_name", "教育部发布")
				.put("profile_image_url", m_sBase + "/1/c1.png");
		// Each status gets a unique id from System.nanoTime, and a created_at 130000 ms (2 min 10
		// s) in the past, written in the English pattern shown. The list is expected to show it as
		// 2分钟前.
		JSONObject o = new JSONObject().put("id", System.nanoTime()).put("text", sText).put("user", oUser)
				.put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US)
						.format(new Date(System.currentTimeMillis() - 130000)));
		if (sPic != null) {
			// With a picture, the same URL serves as thumbnail, medium and original size.
			o.put("thumbnail_pic", sPic).put("bmiddle_pic", sPic).put("original_pic", sPic);
		}
		// A forward nests the original status under retweeted_status; the list shows it as screen
		// name, colon, text.
		return oRetweet == null ? o : o.put("retweeted_status", oRetweet);
	}

	/** What the official account (cs.xml wouid) posted on the service: a picture, then a forward. */
	private void officialPosts() throws Exception {
		// Both inserts go to index 0, so the picture status ends up first and the forward second;
		// the list's own monitor is held, as in the one-status test that clears it.
		synchronized (Weibo.STATUSES) {
			Weibo.STATUSES.add(0, status("转发", null, status("原文", null, null)));
			Weibo.STATUSES.add(0, status("会议现场", m_sBase + "/11/101a.png", null));
		}
	}

	/** The rows the list shows, as its adapter draws them. */
	private static View row(ListView list, int nPosition) {
		// Adapter positions include header rows, so the header count is added; a null convertView
		// makes getView build a fresh row.
		return list.getAdapter().getView(list.getHeaderViewsCount() + nPosition, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void officialWeiboScreenShowsTheTimeline() throws Exception {
		officialPosts();
		// A bare Activity is enough as the caller of Tool.officialWeibo.
		Activity more = Robolectric.setupActivity(Activity.class);
		Tool.officialWeibo(more);
		Intent started = shadowOf(m_oApp).getNextStartedActivity();
		assertEquals(WeiboActivity.class.getName(), started.getComponent().getClassName());

		WeiboActivity a = Robolectric.buildActivity(WeiboActivity.class, started).setup().get();
		ListView list = (ListView) shadowOf(a).getContentView();
		// Waits for at least two rows, the two prepended statuses coming first.
		TestSite.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
		View first = row(list, 0);
		assertEquals("教育部发布", text(first, R.id.screen_name));
		assertEquals("2分钟前", text(first, R.id.create_at));
		assertEquals("会议现场", text(first, R.id.weibo_text));
		assertEquals(View.VISIBLE, first.findViewById(R.id.weibo_pic_holder).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.retweet_holder).getVisibility());
		View second = row(list, 1);
		assertEquals(View.GONE, second.findViewById(R.id.weibo_pic_holder).getVisibility());
		assertEquals("教育部发布:原文", text(second, R.id.retweet_text));
		// the server's token is valid: no sign-in
		assertNull(shadowOf(m_oApp).getNextStartedActivity());
	}

	@Test
	public void officialWeiboDetailScreenOpensWithThePostViews() throws Exception {
		Activity a = Robolectric.buildActivity(OfficialWeiboDetailActivity.class).setup().get();
		assertTrue(a.findViewById(R.id.weibo_text) instanceof TextView);
	}

	@Test
	public void officialWeiboOfflineOnlyShowsToast() throws Exception {
		SysSettingHelper.saveOffline(m_oApp, "1");
		Tool.officialWeibo(Robolectric.setupActivity(Activity.class));
		// Offline, only a toast appears and no screen is started.
		assertEquals("应用处于离线模式，或者目前网络不可用", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(m_oApp).getNextStartedActivity());
	}

	/** The official weibo channel (type 11) as the channel list opens it. */
	private ActivityController<SingleListActivity> channel() {
		Intent intent = new Intent(m_oApp, SingleListActivity.class);
		intent.putExtra("ChannelId", 19);
		// setup() runs create, start and resume, so loading has begun when the controller is
		// returned; the controller is returned so a test can pause and resume it.
		return Robolectric.buildActivity(SingleListActivity.class, intent).setup();
	}

	@Test
	public void officialWeiboChannelPictureTapOpensZoom() throws Exception {
		officialPosts();
		SingleListActivity a = channel().get();
		// The adapter field is read directly and is null until loading has produced it.
		TestSite.waitFor(() -> a.m_oAdapter != null && a.m_oAdapter.getCount() >= 2);
		View first = row(a.m_oItemlist, 0);
		assertEquals("会议现场", text(first, R.id.weibo_text));
		// Tapping the picture is expected to open the zoom screen with the image URL and channel
		// id 19 as extras.
		first.findViewById(R.id.weibo_pic).performClick();
		Intent zoom = shadowOf(m_oApp).getNextStartedActivity();
		assertEquals(ImageViewZoomActivity.class.getName(), zoom.getComponent().getClassName());
		assertEquals(m_sBase + "/11/101a.png", zoom.getStringExtra("imageurl"));
		assertEquals(19, zoom.getIntExtra("channelid", 0));
	}

	@Test
	public void officialWeiboChannelWithOneStatusListsIt() throws Exception {
		synchronized (Weibo.STATUSES) {
			// Clearing first leaves exactly one status, so the adapter count can be checked as
			// exactly 1.
			Weibo.STATUSES.clear();
			Weibo.STATUSES.add(status("会议现场", null, null));
		}
		SingleListActivity a = channel().get();
		TestSite.waitFor(() -> a.m_oAdapter != null);
		assertEquals(1, a.m_oAdapter.getCount());
		assertEquals("会议现场", text(row(a.m_oItemlist, 0), R.id.weibo_text));
	}

	@Test
	public void officialWeiboChannelWithoutValidTokenAsksSinaSignInThenLoads() throws Exception {
		officialPosts();
		// Loads the server config first so the map is filled, then overwrites WEXP with a past
		// time so the server's token counts as expired.
		ServerConfigInfoHelper.getConfigInfo(m_oApp, AppConstants.EXPIRE);
		ServerConfigInfoHelper.m_oConfigInfo.put("WEXP", "2000-01-01 00:00:00");
		try {
			// the last share went to QQ; the official account is a Sina account
			OAuth2Util.getInstance().setCurWeibo("qq");
			ActivityController<SingleListActivity> c = channel();
			SingleListActivity a = c.get();
			TestSite.waitFor(() -> a.m_oAdapter != null);
			// Without a valid token nothing is listed and Sina sign-in is started.
			assertEquals(0, a.m_oAdapter.getCount());
			Intent signIn = shadowOf(m_oApp).getNextStartedActivity();
			assertEquals(Authorize2Activity.class.getName(), signIn.getComponent().getClassName());

			authorize(signIn, "#access_token=sina-tok-6&expires_in=3600&uid=3000000006");
			// After sign-in the test makes the list load again by pausing and resuming the screen.
			c.pause().resume();
			TestSite.waitFor(() -> a.m_oAdapter.getCount() >= 2);
			assertEquals("会议现场", text(row(a.m_oItemlist, 0), R.id.weibo_text));
		} finally {
			// Clearing the static config map in finally keeps the overwritten WEXP out of later
			// tests.
			ServerConfigInfoHelper.m_oConfigInfo.clear();
		}
	}
}
