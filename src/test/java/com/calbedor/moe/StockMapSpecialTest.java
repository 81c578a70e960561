/*
 * Robolectric tests for the stock channel, the map channels and the special-topic web tab, all
 * against the stub site from setUp. Stock tests route the quote and chart hosts through the JVM
 * HTTP proxy properties set by proxyTo. These point either at the stub's own port or at port 1,
 * which the failure test treats as unreachable, and clearProxy removes both after every test.
 * Channel screens are opened with channelIntent as the channel list opens them. Background
 * downloads are awaited with TestSite.waitFor on text, view tags or toasts. The special-topic
 * tests swap WebSpecialActivity's static WCM_URL by reflection to choose which JSON it fetches.
 */
package com.calbedor.moe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calbedor.TestSite;
import com.calbedor.cd.WebSpecialActivity;
import com.calbedor.moe.imagezoom.ImageViewZoomActivity;
import com.calbedor.moe.manage.SysSettingHelper;
import com.calbedor.persistent.Stock;
import com.calbedor.service.ChannelService;
import com.calbedor.util.FileHelper;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Stock channel (42), map channels (43 two maps, 44 one map) and the special-topic tab. */
@RunWith(RobolectricTestRunner.class)
public class StockMapSpecialTest {
	/**
	 * Shared application, used for intents, preferences and the files dir.
	 */
	private Application m_oApp;
	/**
	 * Root URL of the stub site; its port is also the proxy port for the stock hosts.
	 */
	private String m_sBase;

	@Before
	public void setUp() throws Exception {
		m_oApp = RuntimeEnvironment.getApplication();
		m_sBase = TestSite.start(m_oApp);
		new ChannelService(m_oApp).loadChannelInfo();
	}

	/**
	 * System properties are JVM-wide, so leftover proxy settings would route every later HTTP
	 * connection through the proxy.
	 */
	@After
	public void clearProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** The quote and chart hosts go through the JVM proxy to the given port. */
	private void proxyTo(int _port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(_port));
	}

	/** Opened as ListBaseActivity opens list types 9/10/12. */
	private Intent channelIntent(Class _class, int _channelId) {
		// The ChannelId extra is how these screens learn which channel to load.
		return new Intent(m_oApp, _class).putExtra("ChannelId", _channelId);
	}

	private static String text(Activity _a, int _id) {
		return ((TextView) _a.findViewById(_id)).getText().toString();
	}

	private static int color(Activity _a, int _id) {
		return ((TextView) _a.findViewById(_id)).getCurrentTextColor();
	}

	private static Object chartTag(Activity _a) {
		// The chart view's tag holds the local path of the last downloaded chart. It is null until
		// the first download finishes, which is why the tests wait on it.
		return _a.findViewById(R.id.min_chart).getTag();
	}

	// ---------------------------------------------------------------- stock

	/** The quote computed by the stub from stock/sz300229.txt: 21.88 against 21.50 is red and rising. */
	@Test
	public void stockScreenShowsQuoteAndRefreshReloads() throws Exception {
		proxyTo(URI.create(m_sBase).getPort());
		StockActivity a = Robolectric.buildActivity(StockActivity.class, channelIntent(StockActivity.class, 42)).setup().get();
		View data = a.findViewById(R.id.stock_data);
		// Quote and chart download separately, so the wait covers both.
		TestSite.waitFor(() -> text(a, R.id.current_price).length() > 0 && chartTag(a) != null);
		assertEquals("股市行情", text(a, R.id.doc_detail_channel_name));
		assertEquals("拓尔思", text(a, R.id.stock_name));
		assertEquals("2026-12-01 15:00:00", text(a, R.id.stock_datetime));
		assertEquals("21.88", text(a, R.id.current_price));
		// 21.88 − 21.50 = 0.38, and 0.38 / 21.50 ≈ 1.767%, which is shown rounded as 1.77%.
		assertEquals("0.38", text(a, R.id.change_value));
		assertEquals("1.77%", text(a, R.id.change_percentage));
		assertEquals("22.08", text(a, R.id.today_max));
		assertEquals("9473手", text(a, R.id.trade_sum));
		assertEquals("2064.91万", text(a, R.id.trade_mone));
		// Colours are compared as resolved values, not resource ids.
		int red = a.getResources().getColor(R.color.red);
		assertEquals(red, color(a, R.id.current_price));
		assertEquals(red, color(a, R.id.change_percentage));
		assertEquals(a.getResources().getColor(R.color.green), color(a, R.id.today_min));
		assertEquals(R.drawable.rise_flag, shadowOf(((android.widget.ImageView) a.findViewById(R.id.trend_flag)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, data.getVisibility());

		// Refresh hides the data panel until the reload completes and then shows the same quote
		// again.
		a.findViewById(R.id.refresh).performClick();
		assertEquals(View.GONE, data.getVisibility());
		TestSite.waitFor(() -> data.getVisibility() == View.VISIBLE);
		assertEquals("21.88", text(a, R.id.current_price));
	}

	/** Each chart button fetches its chart from the chart host; tapping the chart zooms it on white. */
	@Test
	public void chartButtonsFetchChartsAndTapZooms() throws Exception {
		proxyTo(URI.create(m_sBase).getPort());
		StockActivity a = Robolectric.buildActivity(StockActivity.class, channelIntent(StockActivity.class, 42)).setup().get();
		TestSite.waitFor(() -> chartTag(a) != null);
		// Parallel arrays: the chart button at index i must produce the chart kind at index i.
		int[] buttons = { R.id.dailay_k, R.id.weekly_k, R.id.monthly_k, R.id.min_k };
		String[] kinds = { "daily", "weekly", "monthly", "min" };
		for (int i = 0; i < buttons.length; i++) {
			a.findViewById(buttons[i]).performClick();
			// Declared inside the loop so the lambda can capture it as effectively final.
			String sName = "sz300229_" + kinds[i] + ".png";
			TestSite.waitFor(() -> chartTag(a).toString().endsWith(sName));
			// The downloaded file must match the stub's chart byte for byte.
			assertArrayEquals(Files.readAllBytes(new File("stubs/site/stock/charts/" + sName).toPath()),
					Files.readAllBytes(new File(chartTag(a).toString()).toPath()));
		}
		a.findViewById(R.id.min_chart).performClick();
		Intent zoom = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageViewZoomActivity.class.getName(), zoom.getComponent().getClassName());
		assertEquals(chartTag(a), zoom.getStringExtra("imageurl"));
		// The background extra carries the colour resource id itself.
		assertEquals(R.color.white, zoom.getIntExtra("background", 0));
	}

	/** A code the quote host does not know gives an empty quote and a bad chart; an unreachable host fails both downloads. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void stockFailuresShowTheirToasts() throws Exception {
		proxyTo(URI.create(m_sBase).getPort());
		// The controller is built without setup so stockCode can be replaced before onCreate reads
		// it.
		ActivityController<StockActivity> c = Robolectric.buildActivity(StockActivity.class, channelIntent(StockActivity.class, 42));
		ReflectionHelpers.setField(c.get(), "stockCode", "sz000000");
		c.setup();
		// its minute chart is an error page, not an image
		TestSite.waitFor(() -> ShadowToast.showedToast("网络出错，获取的股票数据不正确.")
				&& ShadowToast.showedToast("网络出错，下载走势图数据失败."));

		// Clears the recorded toasts so the second half sees only its own.
		ShadowToast.reset();
		proxyTo(1);
		StockActivity a = Robolectric.buildActivity(StockActivity.class, channelIntent(StockActivity.class, 42)).setup().get();
		TestSite.waitFor(() -> ShadowToast.showedToast("网络出错，下载股票数据失败.")
				&& ShadowToast.showedToast("网络出错，下载走势图数据失败."));
		a.findViewById(R.id.min_chart).performClick();
		// With no chart downloaded, tapping it starts nothing and shows a toast instead.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("暂无图片", ShadowToast.getTextOfLatestToast());
	}

	/** Fields 0-5, 8, 9, 30, 31 of the quote line read as GBK; fewer than 32 fields or no quotes is bad data. */
	@Test
	public void initStockRules() throws Exception {
		String sPath = new File(m_oApp.getFilesDir(), "q.txt").getPath();
		// 33 fields, all "0" except the ones checked, so the line passes the 32-field minimum.
		String[] f = new String[33];
		Arrays.fill(f, "0");
		f[0] = "股票";
		f[2] = "9.90";
		f[8] = "100";
		f[30] = "2026-12-01";
		f[31] = "10:00:00";
		FileHelper.writeFile(sPath, "var hq_str_sz1=\"" + String.join(",", f) + "\";\n", "GBK");
		Stock stock = Stock.getInstance();
		assertTrue(stock.initStock(sPath));
		assertEquals("股票", stock.getName());
		assertEquals("9.90", stock.getYesterday_close());
		assertEquals("100", stock.getTrade_sum());
		assertEquals("2026-12-01", stock.getDate());
		assertEquals("10:00:00", stock.getTime());

		// 31 fields, below the minimum, so parsing fails.
		FileHelper.writeFile(sPath, "var hq_str_sz1=\"" + String.join(",", Arrays.copyOf(f, 31)) + "\";", "GBK");
		assertFalse(stock.initStock(sPath));
		FileHelper.writeFile(sPath, "var hq_str_sz1=;", "GBK");
		assertFalse(stock.initStock(sPath));
		// Stock is a shared instance, and failed parses leave the values of the last good one.
		assertEquals("股票", stock.getName());
	}

	// ---------------------------------------------------------------- maps

	private static TabHost tabsOf(WCMMapActivity _a, int _count) throws Exception {
		TabHost tabHost = _a.getTabHost();
		// Waits for the expected tab count and for a hosted map activity before the callers
		// inspect either.
		TestSite.waitFor(() -> tabHost.getTabWidget().getTabCount() == _count && _a.getCurrentActivity() != null);
		return tabHost;
	}

	/** The hosted BaiduMapsActivity shows "title" and "纬度 lat, 经度 lng". */
	private static void assertMap(Activity _map, String _title, double _lat, double _lng) {
		assertTrue(_map instanceof BaiduMapsActivity);
		Intent i = _map.getIntent();
		assertEquals(_title, i.getStringExtra("title"));
		assertEquals(_lat, i.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(_lng, i.getDoubleExtra("longitude", 0), 1e-9);
		// The map activity's content view is read by position: its first child is the title and
		// its second the coordinates.
		ViewGroup content = (ViewGroup) ((ViewGroup) _map.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(_title, ((TextView) content.getChildAt(0)).getText().toString());
		assertEquals("纬度 " + _lat + ", 经度 " + _lng, ((TextView) content.getChildAt(1)).getText().toString());
	}

	/** Channel 43: two baidu maps (the google ones skipped), one tab each. */
	@Test
	public void mapChannelWithTwoMapsHasTwoTabs() throws Exception {
		WCMMapActivity a = Robolectric.buildActivity(WCMMapActivity.class, channelIntent(WCMMapActivity.class, 43)).setup().get();
		TabHost tabHost = tabsOf(a, 2);
		assertEquals("机关地图", text(a, R.id.header_title));
		assertEquals(View.VISIBLE, tabHost.getTabWidget().getVisibility());
		assertEquals("服务大厅", ((TextView) tabHost.getTabWidget().getChildTabViewAt(1).findViewById(R.id.tab_title)).getText().toString());
		// The first tab is current by default.
		assertMap(a.getCurrentActivity(), "教育部（西城区大木仓胡同37号）", 39.920120, 116.370120);
		tabHost.setCurrentTab(1);
		assertMap(a.getCurrentActivity(), "教育部政务服务大厅", 39.914620, 116.368530);
	}

	/** Channel 44 after 43: its own single map, shown with the tab bar hidden. */
	@Test
	public void mapChannelWithOneMapHidesTabBar() throws Exception {
		// Opening 43 first shows that 44 builds its own map list instead of reusing 43's.
		tabsOf(Robolectric.buildActivity(WCMMapActivity.class, channelIntent(WCMMapActivity.class, 43)).setup().get(), 2);
		WCMMapActivity a = Robolectric.buildActivity(WCMMapActivity.class, channelIntent(WCMMapActivity.class, 44)).setup().get();
		TabHost tabHost = tabsOf(a, 1);
		// With one map, only the tab bar is hidden; the host and its content stay visible.
		assertEquals(View.GONE, tabHost.getTabWidget().getVisibility());
		assertEquals(View.VISIBLE, tabHost.getVisibility());
		assertTrue(tabHost.getTabContentView().getChildAt(0).isShown());
		assertMap(a.getCurrentActivity(), "教育部教育考试院（海淀区志新东路9号）", 40.006350, 116.336020);
	}

	/** Offline with no cached map.xml: no maps, its toast. */
	@Test
	public void mapChannelWithoutMapsShowsToast() throws Exception {
		// Offline with nothing cached, no map data is available, so no tab is built.
		SysSettingHelper.saveOffline(m_oApp, "1");
		WCMMapActivity a = Robolectric.buildActivity(WCMMapActivity.class, channelIntent(WCMMapActivity.class, 43)).setup().get();
		TestSite.waitFor(() -> ShadowToast.showedToast("没有得到任何地图信息"));
		assertEquals(0, a.getTabHost().getTabWidget().getTabCount());
	}

	// ---------------------------------------------------------------- special topic

	/** Hosted as the main-screen tab of channel 2147438296: loads the JSON's versionCode page; back goes back, then asks to exit. */
	@Test
	public void specialTopicLoadsPageAndBackAsksToExit() throws Exception {
		// Points the activity at the stub's JSON; the page it names is what the WebView should
		// load.
		ReflectionHelpers.setStaticField(WebSpecialActivity.class, "WCM_URL", m_sBase + "/special/special.json");
		Intent intent = new Intent(m_oApp, WebSpecialActivity.class).putExtra("ChannelId", 2147438296).putExtra("HostPage", true);
		ActivityController<WebSpecialActivity> c = Robolectric.buildActivity(WebSpecialActivity.class, intent).setup();
		WebSpecialActivity a = c.get();
		WebView web = (WebView) a.findViewById(R.id.webview);
		TestSite.waitFor(() -> (m_sBase + "/special/index.html").equals(shadowOf(web).getLastLoadedUrl()));
		assertEquals(View.GONE, a.findViewById(R.id.loading_view).getVisibility());

		// Calls the client hook directly, as a tap on a link would. After pause and resume, the
		// WebView shows the tapped page, not the index.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m_sBase + "/special/topic1.html");
		c.pause().resume();
		assertEquals(m_sBase + "/special/topic1.html", shadowOf(web).getLastLoadedUrl());
		// While the WebView can go back, back navigates inside it and no dialog is shown.
		shadowOf(web).setCanGoBack(true);
		a.onBackPressed();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Once history is exhausted, back asks to exit.
		shadowOf(web).setCanGoBack(false);
		a.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(a.getString(R.string.exit_alertdialog_title), shadowOf(dialog).getTitle().toString());
	}

	/** A failed fetch hides the spinner and says so; the next resume fetches again. */
	@Test
	public void specialTopicFetchFailureShowsToastAndResumeRetries() throws Exception {
		// A JSON the stub does not serve makes the fetch fail.
		ReflectionHelpers.setStaticField(WebSpecialActivity.class, "WCM_URL", m_sBase + "/special/none.json");
		ActivityController<WebSpecialActivity> c = Robolectric.buildActivity(WebSpecialActivity.class,
				new Intent(m_oApp, WebSpecialActivity.class)).setup();
		View loading = c.get().findViewById(R.id.loading_view);
		TestSite.waitFor(() -> ShadowToast.showedToast("网络连接错误"));
		assertEquals(View.GONE, loading.getVisibility());
		// After the URL is corrected, the next resume fetches again and loads the page.
		ReflectionHelpers.setStaticField(WebSpecialActivity.class, "WCM_URL", m_sBase + "/special/special.json");
		c.pause().resume();
		WebView web = (WebView) c.get().findViewById(R.id.webview);
		TestSite.waitFor(() -> (m_sBase + "/special/index.html").equals(shadowOf(web).getLastLoadedUrl()));
	}
}
