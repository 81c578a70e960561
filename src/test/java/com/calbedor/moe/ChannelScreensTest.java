package com.calbedor.moe;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calbedor.TestSite;
import com.calbedor.moe.adapter.CommonAdapter;
import com.calbedor.persistent.Channel;
import com.calbedor.persistent.Document;
import com.calbedor.service.ChannelService;
import com.calbedor.widget.CMyRefreshListView;
import com.calbedor.widget.GuideGallery;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The channel screens: a channel page in a main tab, SingleListActivity, TabSingleDocActivity. */
@RunWith(RobolectricTestRunner.class)
public class ChannelScreensTest {
	private Application app;
	private String base;
	private WCMAppActivity main;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		base = TestSite.start(app);
		new ChannelService(app).loadChannelInfo();
	}

	/** The channel page of a main tab, once it lists its first child's items. */
	private ListBaseActivity tab(int _tab) throws Exception {
		main = AppLauncher.launch();
		main.getTabHost().setCurrentTab(_tab);
		ListBaseActivity page = (ListBaseActivity) main.getCurrentActivity();
		TestSite.waitFor(() -> first(page) != null);
		return page;
	}

	private static String first(ListBaseActivity _page) {
		Object item = _page.m_oAdapter == null ? null : _page.m_oAdapter.getItem(0);
		return item instanceof Document ? ((Document) item).getTitle()
				: item instanceof Channel ? ((Channel) item).getName() : null;
	}

	private static LinearLayout nav(Activity _page) {
		return _page.findViewById(R.id.column_title_layout);
	}

	private static String texts(LinearLayout _nav) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < _nav.getChildCount(); i++) {
			s.append(((TextView) _nav.getChildAt(i)).getText()).append('|');
		}
		return s.toString();
	}

	private static String text(Activity _a, int _id) {
		return ((TextView) _a.findViewById(_id)).getText().toString();
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	private static void touch(View _v, int _action, float _y) {
		long t = SystemClock.uptimeMillis();
		_v.dispatchTouchEvent(MotionEvent.obtain(t, t, _action, 100, _y, 0));
	}

	@Test
	public void channelTabShowsChildBarAndTappedChildLoads() throws Exception {
		ListBaseActivity page = tab(0);
		LinearLayout nav = nav(page);
		// nine children: the first three and "更多"; the first one's top pictures head its list
		assertEquals("头条|图文|热点|更多|", texts(nav));
		assertTrue(nav.getChildAt(0).isSelected());
		assertEquals(View.VISIBLE, page.m_oTopHeadLayout.getVisibility());
		assertEquals("教育部召开2027年度工作部署视频会", first(page));

		nav.getChildAt(1).performClick();
		TestSite.waitFor(() -> "乡村学校少年宫建设成效显著".equals(first(page)));
		TestSite.waitFor(() -> !page.m_oTopHeadLayout.isLayoutRequested());
		assertTrue(nav.getChildAt(1).isSelected() && !nav.getChildAt(0).isSelected());
		// the slide bar ends under the tapped tab; the emptied head takes no room in the list
		Transformation t = new Transformation();
		page.findViewById(R.id.column_slide_bar).getAnimation().getTransformation(Long.MAX_VALUE, t);
		float[] m = new float[9];
		t.getMatrix().getValues(m);
		assertEquals(nav.getChildAt(1).getLeft(), (int) m[2]);
		assertEquals(View.GONE, page.m_oTopHeadLayout.getVisibility());
		assertEquals(0, page.m_oTopHeadLayout.getHeight());
	}

	@Test
	public void moreTabListsRemainingChildrenThatOpenTheirPages() throws Exception {
		ListBaseActivity page = tab(0);
		nav(page).getChildAt(3).performClick();
		TestSite.waitFor(() -> "通知公告".equals(first(page)));
		assertEquals(6, page.m_oDataList.size());
		assertEquals("官方微博", ((Channel) page.m_oDataList.get(5)).getName());
		ListView list = ((CMyRefreshListView) page.findViewById(R.id.pulllistview)).getListView();
		assertEquals(0, list.getFooterViewsCount());
		list.performItemClick(null, 2, 0); // position 0 is the head
		Intent i = nextStarted();
		assertEquals(SingleListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(15, i.getIntExtra("ChannelId", 0));
	}

	@Test
	public void loadMoreFooterAppendsNextPageThenSaysNoMore() throws Exception {
		ListBaseActivity page = tab(0);
		nav(page).getChildAt(2).performClick();
		TestSite.waitFor(() -> "寒假安全教育提示".equals(first(page)));
		CommonAdapter adapter = (CommonAdapter) page.m_oAdapter;
		ListView list = ((CMyRefreshListView) page.findViewById(R.id.pulllistview)).getListView();
		assertEquals(20, adapter.getRealCount());
		assertEquals(1, list.getFooterViewsCount());
		// a tap beside the button, on the footer row, is no item click
		assertFalse(list.getAdapter().isEnabled(list.getAdapter().getCount() - 1));

		Button more = page.findViewById(R.id.show_more_button);
		more.performClick();
		assertEquals(app.getString(R.string.loading), more.getText().toString());
		TestSite.waitFor(() -> app.getString(R.string.get_more).equals(more.getText().toString()));
		assertEquals(25, adapter.getRealCount());
		assertEquals("教材建设与管理", ((Document) adapter.getItem(20)).getTitle());
		more.performClick();
		TestSite.waitFor(() -> app.getString(R.string.no_more_data).equals(more.getText().toString()));
		assertEquals(25, adapter.getRealCount());
	}

	@Test
	public void pullToRefreshGoesThroughItsStatesAndReloads() throws Exception {
		ListBaseActivity page = tab(0);
		CMyRefreshListView pull = page.findViewById(R.id.pulllistview);
		View header = pull.getChildAt(0);
		TextView tips = header.findViewById(R.id.pull_to_refresh_text);
		View arrow = header.findViewById(R.id.pull_to_refresh_image);
		int h = header.getHeight();
		Object shown = page.m_oAdapter;

		touch(pull, MotionEvent.ACTION_DOWN, 100);
		touch(pull, MotionEvent.ACTION_MOVE, 140); // the pull starts: from here the header follows
		touch(pull, MotionEvent.ACTION_MOVE, 150 + 2 * h);
		assertEquals(app.getString(R.string.pull_to_refresh_release_label), tips.getText().toString());
		assertSame(pull.m_oAnimation, arrow.getAnimation());
		touch(pull, MotionEvent.ACTION_MOVE, 150);
		assertEquals(app.getString(R.string.pull_to_refresh_pull_label), tips.getText().toString());
		assertSame(pull.m_oReverseAnimation, arrow.getAnimation());
		touch(pull, MotionEvent.ACTION_MOVE, 150 + 2 * h);
		touch(pull, MotionEvent.ACTION_UP, 150 + 2 * h);
		assertEquals(app.getString(R.string.pull_to_refresh_refreshing_label), tips.getText().toString());
		assertEquals(View.VISIBLE, header.findViewById(R.id.pull_to_refresh_progress).getVisibility());
		assertEquals(0, ((LinearLayout.LayoutParams) header.getLayoutParams()).topMargin);

		TestSite.waitFor(() -> page.m_oAdapter != shown);
		assertEquals("下拉可以刷新", tips.getText().toString());
		assertEquals(-h, ((LinearLayout.LayoutParams) header.getLayoutParams()).topMargin);
	}

	@Test
	public void refreshButtonReloadsTheShownTabAndEachRefreshNeedsTheNetwork() throws Exception {
		tab(3);
		// the button is the main screen's: back on the first tab it reloads that one
		main.getTabHost().setCurrentTab(0);
		ListBaseActivity page = (ListBaseActivity) main.getCurrentActivity();
		View refresh = main.findViewById(R.id.refresh);
		View progress = main.findViewById(R.id.top_progressbar);
		Object shown = page.m_oAdapter;
		refresh.performClick();
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(View.GONE, refresh.getVisibility());
		TestSite.waitFor(() -> page.m_oAdapter != shown);
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(View.VISIBLE, refresh.getVisibility());

		// offline the button and a pull only say so
		shadowOf((ConnectivityManager) app.getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		refresh.performClick();
		assertEquals("网络连接错误", ShadowToast.getTextOfLatestToast());
		CMyRefreshListView pull = page.findViewById(R.id.pulllistview);
		touch(pull, MotionEvent.ACTION_DOWN, 100);
		touch(pull, MotionEvent.ACTION_MOVE, 400);
		touch(pull, MotionEvent.ACTION_MOVE, 600);
		touch(pull, MotionEvent.ACTION_UP, 600);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(app.getString(R.string.pull_to_refresh_pull_label), text(page, R.id.pull_to_refresh_text));
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void listRowAndTopPictureOpenTheirDocuments() throws Exception {
		ListBaseActivity page = tab(0);
		((CMyRefreshListView) page.findViewById(R.id.pulllistview)).getListView().performItemClick(null, 1, 0);
		Intent i = nextStarted();
		assertEquals(DocumentDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(104, i.getIntExtra("docid", 0));
		assertEquals(11, i.getIntExtra("channelid", 0));
		GuideGallery gallery = page.findViewById(R.id.image_wall_gallery);
		gallery.performItemClick(gallery.getChildAt(0), 0, 0);
		assertEquals(101, nextStarted().getIntExtra("docid", 0));
	}

	@Test
	public void serviceTabOpensScreenTypesWithoutMovingTheBar() throws Exception {
		ListBaseActivity page = tab(3);
		LinearLayout nav = nav(page);
		assertEquals("办事指南|股市行情|机关地图|考试中心|", texts(nav));
		assertEquals("教师资格认定办理指南", first(page));
		nav.getChildAt(2).performClick();
		Intent i = nextStarted();
		assertEquals(WCMMapActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(43, i.getIntExtra("ChannelId", 0));
		assertTrue(nav.getChildAt(0).isSelected());
		assertNull(nav.getChildAt(2).getAnimation());
	}

	@Test
	public void singleListStandaloneHasHeaderAndShowsSingleDocumentInWebView() throws Exception {
		SingleListActivity page = Robolectric.buildActivity(SingleListActivity.class,
				new Intent(app, SingleListActivity.class).putExtra("ChannelId", 26)).setup().get();
		TestSite.waitFor(() -> "教育部部署做好冬季学校安全工作".equals(first(page)));
		assertEquals("教育新闻", text(page, R.id.header_title));
		Object shown = page.m_oAdapter;
		page.findViewById(R.id.refresh).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.top_progressbar).getVisibility());
		TestSite.waitFor(() -> page.m_oAdapter != shown);
		page.findViewById(R.id.logo).performClick();
		assertTrue(page.isFinishing());

		// a channel with one document shows it in the web view
		SingleListActivity one = Robolectric.buildActivity(SingleListActivity.class,
				new Intent(app, SingleListActivity.class).putExtra("ChannelId", 31)).setup().get();
		WebView web = one.findViewById(R.id.webview);
		TestSite.waitFor(() -> web.getVisibility() == View.VISIBLE);
		assertEquals(base + "/31/311.xml", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, one.findViewById(R.id.pulllistview).getVisibility());
		assertEquals(View.GONE, one.findViewById(R.id.loading_layout).getVisibility());
		assertEquals(View.GONE, one.findViewById(R.id.top_progressbar).getVisibility());
		assertEquals(View.VISIBLE, one.findViewById(R.id.refresh).getVisibility());
	}

	@Test
	public void singleListHostedInTabUsesMainHeaderAndOpensChannels() throws Exception {
		ListBaseActivity page = tab(1);
		assertTrue(page instanceof SingleListActivity);
		GridView grid = page.findViewById(R.id.gridview);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.header).getVisibility());
		assertEquals(6, grid.getAdapter().getCount());
		grid.performItemClick(null, 5, 5);
		Intent i = nextStarted();
		assertEquals(SingleListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(26, i.getIntExtra("ChannelId", 0));

		// a channel without a type opens as a plain list too
		Map params = new HashMap();
		params.put("id", "27");
		params.put("name", "无类型栏目");
		Channel bare = new Channel();
		bare.setParams(params);
		((CommonAdapter) page.m_oAdapter).addItem(bare);
		grid.performItemClick(null, 6, 6);
		i = nextStarted();
		assertEquals(SingleListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(27, i.getIntExtra("ChannelId", 0));
	}

	@Test
	public void tabSingleDocOpensEachChildsFirstDocument() throws Exception {
		TabSingleDocActivity a = Robolectric.buildActivity(TabSingleDocActivity.class,
				new Intent(app, TabSingleDocActivity.class).putExtra("ChannelId", 3)).setup().get();
		TabHost tabs = a.getTabHost();
		TestSite.waitFor(() -> tabs.getTabWidget().getTabCount() == 3 && a.getCurrentActivity() != null);
		assertEquals("专题", text(a, R.id.header_title));
		String[] names = { "工作要点", "政策解读", "答记者问" };
		for (int n = 0; n < 3; n++) {
			tabs.setCurrentTab(n);
			assertEquals(names[n], ((TextView) tabs.getTabWidget().getChildTabViewAt(n).findViewById(R.id.tab_title)).getText().toString());
			Intent i = a.getCurrentActivity().getIntent();
			int cid = 31 + n;
			assertEquals(DocumentDetailActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(cid, i.getIntExtra("channelid", 0));
			assertEquals(cid * 10 + 1, i.getIntExtra("docid", 0));
			assertEquals(base + "/" + cid + "/" + (cid * 10 + 1) + ".xml", i.getStringExtra("docurl"));
			assertFalse(i.getBooleanExtra("showotherinfo", true));
		}
		a.findViewById(R.id.logo).performClick();
		assertTrue(a.isFinishing());
	}
}
